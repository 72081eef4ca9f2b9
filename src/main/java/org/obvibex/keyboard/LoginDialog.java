/*
 * Runs the username screen shown over the current activity: one overlay with a name field, a
 * password row, log in, create account and cancel buttons, and links for help and a forgotten
 * password. Every edit of the name starts a background lookup whose reply decides which button is
 * enabled and stores the normalized name and lastId. The password row appears only after one of
 * the two buttons is pressed once. Account creation, login and reset requests each run on their
 * own thread and post results back through runOnUiThread. State lives in static fields shared with
 * CreateAccountResponse, LoginRequestThread and LoginResponseTask, so opening a second dialog
 * replaces the button and queue references of the first.
 */
package org.obvibex.keyboard;

import static app.popup.AppUtils.encodeAccountName;
import static app.popup.AppUtils.log;
import static app.popup.AppUtils.requestPermissions;
import static app.popup.AppUtils.sha1Hash;

import app.popup.AppUtils;
import app.popup.CountryHelper;
import app.popup.PopupDialog;

import app.ads.MultipartUtility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.obvibex.keyboardfree.R;

public class LoginDialog {
   /**
    * Name as normalized by the server in a free-name reply. It is cleared when each lookup starts
    * and is sent as the account name by onCreateAccountClicked.
    */
   static String username = "";
   /**
    * Set anew by each showUsernameDialog and shared with the response and thread classes, which
    * re-enable them.
    */
   static Button loginButton, createAccountButton;
   /**
    * Set by dismissDialog and cleared when the dialog opens. LoginRequestThread checks it to drop
    * a reply that arrives after cancel.
    */
   static boolean cancelled = false;
   /**
    * True after the log in button reveals the password row, and false after create account does or
    * the name changes. updatePasswordHint uses it to pick the hint text and which of the two
    * buttons to enable.
    */
   private static boolean loggingIn = false;
   /**
    * Name the dialog was opened with. A lookup that finds this name as existing, compared ignoring
    * case, hides the already-exists warning.
    */
   private static String initialUsername = "";
   /**
    * Id from the latest lookup reply (the third line for a free name, the first line for an
    * existing one), or a newer one from a create reply. It salts the npw hash and is sent with
    * account creation.
    */
   static long lastId = 0;
   /**
    * Set from the fourth line of a refused login reply; decides which prompt
    * showResetPasswordPrompt shows.
    */
   static boolean sameGoogleAccount = false;
   /**
    * Closes this dialog through dismissDialog. It is added to dialogQueue on open and removed on
    * cancel and on a successful login or account creation.
    */
   static Runnable usernameDialogRunnable;
   /**
    * Queue passed in by the caller and handed to every PopupDialog shown here.
    */
   static ArrayList<Runnable> dialogQueue;
   /**
    * Salts with the fixed prefix plus the name lowercased under Locale.ENGLISH, so "Ann" and "ANN"
    * give one hash and the device language does not change the case folding. If sha1Hash throws,
    * the error is reported through sendAsync and the password comes back unhashed.
    */
   public static String hashPassword(String username, String password) {
      try {
         password = sha1Hash("PASSWORD_SALT_PLACEHOLDER"+username.toLowerCase(Locale.ENGLISH), password);
      } catch (Exception e) {
         Keyboard.settings.sendAsync("e", "Could not hash password: "+e.getMessage());
      }
      return password;
   }
   /**
    * Works like hashPassword but is salted with a numeric id. With lastId 57 the salt ends in
    * "57", so a changed lastId changes the hash.
    */
   public static String hashPasswordWithId(long chatId, String password) {
      try {
         password = sha1Hash("PASSWORD_SALT_PLACEHOLDER"+chatId, password);
      } catch (Exception e) {
         Keyboard.settings.sendAsync("e", "Could not hash password: "+e.getMessage());
      }
      return password;
   }


   /**
    * Builds the overlay in the activity's root layout and wires its controls. Both action buttons
    * start disabled and the password row hidden until a name lookup answers. queue becomes
    * dialogQueue and gets usernameDialogRunnable so other code can close this dialog. With a
    * non-empty nInitialUsername, the log in flow is started at once and a lookup for that name
    * runs at the end.
    */
   public static void showUsernameDialog(final Activity activity, final Runnable onSuccess, final Runnable onCancel, String nInitialUsername, ArrayList<Runnable> queue) {
      initialUsername = nInitialUsername;

      log("Asking for username");
      cancelled = false;
      final Keyboard.KeyboardSettings settings = Keyboard.settings;
      final LinearLayout passwordRow = settings.createHorizontalLayout(activity);
      final RelativeLayout dialogLayout = new RelativeLayout(activity);
      dialogQueue = queue;
      usernameDialogRunnable = new Runnable() {
         @Override
         public void run() {
            dismissDialog(activity, dialogLayout, onCancel);
         }
      };
      dialogQueue.add(usernameDialogRunnable);
      // Clickable, so taps on the dimmed area are consumed by the overlay and do not reach the
      // views beneath it.
      dialogLayout.setClickable(true);
      dialogLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      dialogLayout.setBackgroundColor(Color.argb(150, 50, 50, 50));

      ViewGroup decorView = activity.findViewById(android.R.id.content);
      // The overlay goes into the first child of the content view, the same view that
      // dismissDialog, CreateAccountResponse and LoginResponseTask remove it from.
      ViewGroup rootView = (ViewGroup) decorView.getChildAt(0);
      rootView.addView(dialogLayout);

      // Create a LinearLayout for the dialog
      // This is the small box
      LinearLayout dialogLinearLayout = new LinearLayout(activity);
      dialogLinearLayout.setGravity(Gravity.CENTER);
      dialogLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT);
      int buttonmargin = 5;
      lp.setMargins(settings.dpToPxInt(buttonmargin), settings.dpToPxDouble(buttonmargin), settings.dpToPxInt(buttonmargin), settings.dpToPxInt(buttonmargin));

      dialogLinearLayout.setLayoutParams(lp);
      dialogLinearLayout.setBackgroundColor(Color.argb(200, 220, 220, 220));
      dialogLinearLayout.setPadding(settings.dpToPx(20), settings.dpToPx(20), settings.dpToPx(20), settings.dpToPx(20));

      dialogLayout.addView(dialogLinearLayout);

      LinearLayout textLayout = new LinearLayout(activity);
      textLayout.setOrientation(LinearLayout.VERTICAL);
      textLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      dialogLinearLayout.addView(textLayout);

      // Text messages
      TextView text = settings.createTitleView(activity, settings.getResourceString(R.string.EnterUsername), 25);
      textLayout.addView(text);

      final LinearLayout nameLayout = settings.createHorizontalLayout(activity);
      TextView l1 = settings.createLabel(activity, settings.getResourceString(R.string.Name) + ":         ");
      l1.setPadding(0,settings.dpToPx(10),0,0);
      nameLayout.addView(l1);
      nameLayout.setPadding(0,settings.dpToPx(10),0,settings.dpToPx(10));

      // Name field
      final EditText nameText = new EditText(activity);
      nameText.setSingleLine();
      // Caps names at 18 characters as typed; the lookup trims afterwards.
      nameText.setFilters(new InputFilter [] {new InputFilter.LengthFilter(18)});
      RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      final TextView nameHint = settings.createLabel(activity, "Hi");
      nameHint.setPadding(settings.dpToPx(10),0,0,0);
      nameHint.setText("");
      nameText.setLayoutParams(llp);
      // Set before the watcher is attached below, so the prefill itself starts no lookup; the
      // explicit call at the end of this method does that.
      nameText.setText(initialUsername);

      LinearLayout nameTextLayout = new LinearLayout(activity);
      nameTextLayout.setOrientation(LinearLayout.VERTICAL);
      nameTextLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      nameTextLayout.addView(nameText);
      nameTextLayout.addView(nameHint);
      nameLayout.addView(nameTextLayout);

      textLayout.addView(nameLayout);
      // password row
      passwordRow.setPadding(0,settings.dpToPx(5),0,settings.dpToPx(5));
      TextView l2 = settings.createLabel(activity, settings.getResourceString(R.string.Password) + ":   ");
      l2.setPadding(0,settings.dpToPx(10),0,0);
      passwordRow.addView(l2);

      // Password field
      final EditText passwordText = new EditText(activity);
      passwordText.setSingleLine();
      // The password variation masks the typed characters.
      passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

      LinearLayout passwordLayout = new LinearLayout(activity);
      passwordLayout.setOrientation(LinearLayout.VERTICAL);
      passwordLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

      passwordLayout.addView(passwordText);
      final TextView passwordHint = settings.createLabel(activity, "Hi");
      passwordHint.setPadding(settings.dpToPx(10),0,0,0);
      nameHint.setText("");
      passwordLayout.addView(passwordHint);
      // Hidden help link. LoginResponseTask shows it after a wrong-password reply, and
      // updatePasswordHint hides it on the next password edit.
      final TextView helpLink = settings.createLabel(activity, "<u>"+settings.getResourceString(R.string.INeedHelp)+"</u>");
      passwordHint.setTextColor(Color.rgb(0,0,255));
      helpLink.setPadding(settings.dpToPx(10),settings.dpToPx(5),0,settings.dpToPx(5));
      helpLink.setClickable(true);
      helpLink.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Passes the name field's text as it stands when tapped.
            showResetPasswordPrompt(activity, nameText.getText().toString());
          }
      });
      helpLink.setVisibility(View.GONE);
      passwordLayout.addView(helpLink);

      passwordRow.addView(passwordLayout);
      // Hidden until the first press of log in or create account; each name edit hides it again.
      passwordRow.setVisibility(View.GONE);
      textLayout.addView(passwordRow);

      // Buttons
      HorizontalScrollView scroller = new HorizontalScrollView(activity);
      LinearLayout buttonLayout = settings.createHorizontalLayout(activity);
      buttonLayout.setGravity(Gravity.CENTER);

      loginButton = new Button(activity);
      loginButton.setText(settings.getResourceString(R.string.LogIn));
      loginButton.setTextColor(Color.rgb(0, 0, 0));
      loginButton.setTypeface(settings.getStandardFont());
      loginButton.setPadding(settings.dpToPx(30), settings.dpToPx(6), settings.dpToPx(30), 0);
      loginButton.setSingleLine(true);
      loginButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // false marks a user press, so the plain enter-password hint is shown.
            onLogInClicked(passwordRow, passwordText, nameHint, nameText, passwordHint, helpLink, onSuccess, activity, dialogLayout, text, false);
         }
      });
      // Stays disabled until a lookup reply or a long enough password enables it.
      loginButton.setEnabled(false);
      loginButton.setTextColor(Color.rgb(130, 130, 130));

      buttonLayout.addView(loginButton);
      // initial
      createAccountButton = new Button(activity);
      createAccountButton.setText(settings.getResourceString(R.string.CreateAccount));
      createAccountButton.setTextColor(Color.rgb(0, 0, 0));
      createAccountButton.setTypeface(settings.getStandardFont());
      createAccountButton.setPadding(settings.dpToPx(30), settings.dpToPx(6), settings.dpToPx(30), 0);
      createAccountButton.setSingleLine(true);
      createAccountButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onCreateAccountClicked(activity, passwordRow, nameHint, passwordHint, passwordText, onSuccess, dialogLayout, text);
         }
      });
      createAccountButton.setEnabled(false);
      createAccountButton.setTextColor(Color.rgb(130, 130, 130));

      buttonLayout.addView(createAccountButton);

      // Button "exit"
      Button exitDialogButton = new Button(activity);
      exitDialogButton.setText(settings.getResourceString(R.string.Cancel));
      exitDialogButton.setTextColor(Color.rgb(0, 0, 0));
      exitDialogButton.setTypeface(settings.getStandardFont());
      exitDialogButton.setPadding(settings.dpToPx(30), settings.dpToPx(6), settings.dpToPx(30), settings.dpToPx(0));
      exitDialogButton.setSingleLine(true);
      exitDialogButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismissDialog(activity, dialogLayout, onCancel);
         }
      });
      buttonLayout.addView(exitDialogButton);

      TextWatcher t = new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void afterTextChanged(Editable s) {
            // Each edit runs a lookup on a new thread. Replies for text that has since changed are
            // dropped in checkUsernameAvailability.
            checkUsernameAvailability(nameText, activity, passwordRow, nameHint, text);
         }
      };
      nameText.addTextChangedListener(t);

      t = new TextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }
         @Override
         public void afterTextChanged(Editable s) {
            // Runs on every password edit; this is what re-enables the button that was disabled
            // when the row was revealed.
            updatePasswordHint(s, passwordHint, helpLink);
         }
      };
      passwordText.addTextChangedListener(t);

      if (!initialUsername.equals("")) {
         // true selects the re-enter hint. This reveals the password row and sets loggingIn, but
         // the lookup at the end of the method hides the row again and clears loggingIn. The row
         // returns when the user presses log in after the reply enables it.
         onLogInClicked(passwordRow, passwordText, nameHint, nameText, passwordHint, helpLink, onSuccess, activity, dialogLayout, text, true);
      }

      scroller.addView(buttonLayout);
      textLayout.addView(scroller);

      // Button: I forgot my password
      LinearLayout forgetButtonLayout = settings.createHorizontalLayout(activity);
      forgetButtonLayout.setGravity(Gravity.END);
      forgetButtonLayout.setPadding(0,settings.dpToPx(12),0,0);
      TextView forgotButton = settings.createTitleView(activity, "", 12);
      // Html.fromHtml renders the underline tag.
      forgotButton.setText(Html.fromHtml("<u>"+settings.getResourceString(R.string.ForgotPassword)+"</u>"));
      forgotButton.setTextColor(Color.rgb(100,0,0));
      forgotButton.setClickable(true);
      forgotButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showForgotPasswordDialog(activity);
         }
      });
      forgetButtonLayout.addView(forgotButton);
      textLayout.addView(forgetButtonLayout);

      if (initialUsername.length() > 0) {
         checkUsernameAvailability(nameText, activity, passwordRow, nameHint, text);
      }
   }

   /**
    * Shared by the cancel button and the queued usernameDialogRunnable. Setting cancelled first
    * lets a login thread still waiting for its reply drop it. onCancel runs only after the overlay
    * is gone and unregistered.
    */
   private static void dismissDialog(Activity activity, View dialogLayout, Runnable onCancel) {
      log("Cancel clicked!");
      cancelled = true;
      ViewGroup decorView = activity.findViewById(android.R.id.content);
      ViewGroup rootView = (ViewGroup) decorView.getChildAt(0);
      rootView.removeView(dialogLayout);
      dialogQueue.remove(usernameDialogRunnable);
      if (onCancel != null) {
         onCancel.run();
      }
   }
   /**
    * Two presses create an account. The first reveals an empty password row in create mode; the
    * second sends the name from the last free-name reply with the typed password. If
    * requestPermissions returns false, nothing changes. The button is disabled on each press, and
    * the password watcher or CreateAccountResponse enables it again.
    */
   private static void onCreateAccountClicked(Activity activity, LinearLayout passwordRow, TextView nameHint, TextView passwordHint, final EditText passwordText, Runnable onSuccess, View dialogLayout, TextView text) {
      if (!requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         return;
      }
      log("CreateAccount clicked!");
      createAccountButton.setEnabled(false);
      createAccountButton.setTextColor(Color.rgb(130, 130, 130));

      if (passwordRow.getVisibility() == View.GONE) {
         log("Showing password layout");
         passwordRow.setVisibility(View.VISIBLE);
         passwordRow.requestFocus();
         // Create mode, so updatePasswordHint enables create account rather than log in once the
         // password has 6 characters.
         loggingIn = false;
         nameHint.setVisibility(View.GONE);
         passwordHint.setText(R.string.LoginChoosePassword);
         passwordText.setText("");
         text.setText(R.string.CreateAccount);
      } else {
         passwordHint.setText("Creating account...");
         passwordHint.setTextColor(Color.BLACK);
         // Uses username, not the field text: it is the server's normalized name from the
         // free-name reply. Both values are captured on the UI thread before the thread starts.
         final String n = username;
         final String npw = passwordText.getText().toString();
         new Thread() {
            @Override
            public void run() {
               createAccount(activity, n, npw, onSuccess, passwordHint, dialogLayout);
            }
         }.start();
      }
   }

   /**
    * Called from new threads, because multipart.finish() waits for the server reply. The reply
    * lines go to CreateAccountResponse on the UI thread, together with the unhashed password and
    * the name, so a retry can resend them. An IOException posts error 2 and re-enables the button.
    */
   static void createAccount(final Activity activity, String n, String npw, Runnable onSuccess, TextView passwordHint, View dialogLayout) {
      try {
         log("Thread: Creating Account...");
         MultipartUtility multipart = new MultipartUtility("https://musickeys.example/keyboard/createaccount153326123.php", "UTF-8");
         multipart.addHeaderField("User-Agent", "Music Keyboard");
         final Keyboard.KeyboardSettings settings = Keyboard.settings;
         multipart.addFormField("user", settings.getDeviceSerial());
         // Joins build fingerprint, hardware, serial and screen size with '*', so the value ends
         // like "*1080x1920".
         multipart.addFormField("extra", Build.FINGERPRINT + "*" + Build.HARDWARE + "*" + settings.getDeviceSerial() + "*" + settings.getScreenWidth() + "x" + settings.getScreenHeight());
         multipart.addFormField("h", encodeAccountName(activity, settings.getAccountId()));
         multipart.addFormField("ver", "306");
         multipart.addFormField("lang", CountryHelper.detectCountry(activity));
         multipart.addFormField("ns", "" + settings.getKeyPresses());
         multipart.addFormField("n", ""+n);
         multipart.addFormField("g", ""+settings.getGold());
         // The hash is salted with lastId and lastId is sent alongside it. A retry after
         // CreateAccountResponse raises lastId therefore sends a new hash and id together.
         multipart.addFormField("npw", hashPasswordWithId(lastId, npw));
         multipart.addFormField("id", ""+lastId);
         log("Logging in: Creating account with id "+lastId);

         List<String> response = multipart.finish();

         activity.runOnUiThread(new CreateAccountResponse(response, npw, activity, dialogLayout, onSuccess, passwordHint, n));
       } catch (IOException ex) {
          final Runnable run = new Runnable() {
              public void run() {
                  log("Logging in: Error 2 creating account: "+ex.toString());
                  passwordHint.setVisibility(View.VISIBLE);
                  passwordHint.setText("Error 2 creating account. Try again later.");
                  passwordHint.setTextColor(Color.BLACK);
                  createAccountButton.setEnabled(true);
                  createAccountButton.setTextColor(Color.rgb(0, 0, 0));
              }

          };
          activity.runOnUiThread(run);
       }
   }

   /**
    * Offers a reset mail only when the last refused login set sameGoogleAccount. Otherwise it
    * tells the user the name was created on a different Google account, and names the device's
    * account when getAccountName returns one. A confirmed reset sends the name with an empty
    * recovery email.
    */
   private static void showResetPasswordPrompt(Context context, final String username) {
       if (sameGoogleAccount) {
           new PopupDialog(context, dialogQueue, "<b>Reset Password</b>\nDo you want to reset your password?"+ " An email with a confirmation link will be sent to <b>" + AppUtils.getAccountName(context, Keyboard.settings.getAccountId()) + "</b> !\n", "Reset it", new Runnable() {
               @Override
               public void run() {
                   sendPasswordReset(context, username, "");
               }
           }, Keyboard.settings.getResourceString(R.string.Cancel), new Runnable() {
               @Override
               public void run() {

               }
           });
       } else {
           String accountName = AppUtils.getAccountName(context, Keyboard.settings.getAccountId());
           if (!accountName.equals("")) {
               new PopupDialog(context, dialogQueue, "<b>Wrong username</b>\nThis username has been created on a different google account, so it is likely not your username. \n\n(Your account is "+accountName+")", "Thanks.", new Runnable() {
                   @Override
                   public void run() {

                   }
               });
           } else {
               new PopupDialog(context, dialogQueue, "<b>Wrong username</b>\nThis username has been created on a different google account, so it is likely not your username.", "Thanks.", new Runnable() {
                   @Override
                   public void run() {

                   }
               });
           }
           }
   }
   /**
    * The email field is prefilled with the device account name and added to the popup's textLayout
    * after the popup is built. Its text is read only when Reset Password is pressed, so edits
    * count. The reset is sent with an empty name.
    */
   private static void showForgotPasswordDialog(Context context) {
                final EditText emailText = new EditText(context);
                emailText.setSingleLine();
               PopupDialog dialog = new PopupDialog(context, dialogQueue, "<b>Forgot Password?</b>\nPlease enter the recovery email address of your account. You will get a mail to help you reset your password to this address!\n", "Reset Password", new Runnable() {
                   @Override
                   public void run() {
                       sendPasswordReset(context, "", emailText.getText().toString());
                   }
               }, Keyboard.settings.getResourceString(R.string.Cancel), new Runnable() {
                   @Override
                   public void run() {

                   }
               });

               emailText.setFilters(new InputFilter [] {new InputFilter.LengthFilter(300)});
               emailText.setText(AppUtils.getAccountName(context, Keyboard.settings.getAccountId()));

                dialog.textLayout.addView(emailText);
   }


   /**
    * Two presses log in. The first reveals an empty password row in log in mode and disables the
    * button until the password watcher sees 6 characters. The second starts a LoginRequestThread
    * with the field contents. fromInternet picks the re-enter hint instead of the plain one.
    */
   private static void onLogInClicked(LinearLayout passwordRow, EditText passwordText, TextView nameHint, TextView nameText, TextView passwordHint, TextView helpLink, Runnable onSuccess, Activity activity, View dialogLayout, TextView text, boolean fromInternet) {
      log("Log in clicked!");
      if (passwordRow.getVisibility() == View.GONE) {
         passwordRow.setVisibility(View.VISIBLE);
         passwordRow.requestFocus();
         loggingIn = true;
         log("Set Logging in to true");
         nameHint.setText("");
         nameHint.setVisibility(View.GONE);
         helpLink.setVisibility(View.GONE);
         passwordText.setText("");
         if (fromInternet) {
            passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginReEnterPassword));
         } else {
            passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginEnterPassword));
         }
         text.setText(Keyboard.settings.getResourceString(R.string.LogIn));
         loginButton.setEnabled(false);
         loginButton.setTextColor(Color.rgb(130,130,130));
      } else {
         passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginLoggingIn));
         loginButton.setEnabled(false);
         loginButton.setTextColor(Color.rgb(100, 100, 100));
         final String password = passwordText.getText().toString();
         // Reads the name as typed, without the trimming the lookup applies.
         final String nUsername = nameText.getText().toString();
         LoginRequestThread requestThread = new LoginRequestThread(activity, nUsername, password, passwordHint, helpLink, dialogLayout, onSuccess);
         requestThread.start();
      }
   }

   // The name as it is looked up: trimmed, each run of blanks inside as one space.
   private static String trimmedName(EditText nameText) {
      // For example, "  Ann   Lee " gives "Ann Lee".
      return nameText.getText().toString().trim().replaceAll("\\s+", " ");
   }

   /**
    * Resets the dialog to name entry on every call: password row hidden, loggingIn false, title
    * back to the name prompt. A trimmed name under 3 characters, such as " ab " giving "ab",
    * disables both buttons and sends nothing. Otherwise a thread asks the server and posts the
    * reply to the UI thread, which needs context to be an Activity for the cast.
    */
   private static void checkUsernameAvailability(EditText nameText, final Context context, LinearLayout passwordRow, final TextView nameHint, TextView text) {
      passwordRow.setVisibility(View.GONE);
      final Keyboard.KeyboardSettings settings = Keyboard.settings;
      text.setText(settings.getResourceString(R.string.LoginEnterName));
      loggingIn = false;
      log("Setting logginin to false in nametext.");
      final String usernameTrimmed = trimmedName(nameText);
      if (usernameTrimmed.length() < 3) {
         nameHint.setText(nameText.getText().toString() + " " + settings.getResourceString(R.string.LoginIsTooShort));
         nameHint.setTextColor(Color.rgb(100, 0, 0));
         createAccountButton.setEnabled(false);
         createAccountButton.setTextColor(Color.rgb(130, 130, 130));
         loginButton.setEnabled(false);
         loginButton.setTextColor(Color.rgb(130, 130, 130));
      } else {

         nameHint.setText(settings.getResourceString(R.string.LoginCheckAvailability));
         nameHint.setTextColor(Color.BLACK);
         // Cleared so it holds a name only after a free-name reply arrives.
         username = "";
         new Thread() {
            @Override
            public void run() {
               try {
                  log("Thread: Checking for username...");
                  MultipartUtility multipart = new MultipartUtility("https://musickeys.example/keyboard/freeuser153326123.php", "UTF-8");
                  multipart.addHeaderField("User-Agent", "Music Keyboard");
                  multipart.addFormField("user", settings.getDeviceSerial());
                  multipart.addFormField("ver", "306");
                  multipart.addFormField("lang", CountryHelper.detectCountry(context));
                  multipart.addFormField("ns", "" + settings.getKeyPresses());
                  multipart.addFormField("n", ""+usernameTrimmed);

                  final List<String> response = multipart.finish();

                  log("Logging in: Response: " + response.toString());

                  ((Activity) context).runOnUiThread(new Runnable() {
                     public void run() {
                        // An answer for a name typed over since is stale: the newer lookup answers.
                        if (!usernameTrimmed.equals(trimmedName(nameText))) return;
                        try {
                           // A reply of "0", name, id means the name is free; a positive first
                           // line means it exists with that id; anything else is an error. Fewer
                           // than two lines is a lookup error.
                           if (response.size() < 2) {
                              nameHint.setVisibility(View.VISIBLE);
                              nameHint.setText(settings.getResourceString(R.string.LoginErrorFindingUsername));
                              nameHint.setTextColor(Color.BLACK);
                           } else if (response.get(0).equals("0")) {
                              // For example, ["0","Ann","57"] stores username "Ann" and lastId 57
                              // and enables only create account. Integer.valueOf limits the id to
                              // int range; a missing third line or a non-number throws into the
                              // catch below.
                              username = response.get(1);
                              lastId = Integer.valueOf(response.get(2));
                              log("Logging in: lastid new user was "+lastId);
                              nameHint.setVisibility(View.VISIBLE);
                              nameHint.setText(username + " " + settings.getResourceString(R.string.LoginIsFree));
                              nameHint.setTextColor(Color.rgb(0, 100, 0));
                              loginButton.setEnabled(false);
                              loginButton.setTextColor(Color.rgb(130, 130, 130));
                              createAccountButton.setEnabled(true);
                              createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                           } else if (Integer.parseInt(response.get(0)) > 0) {
                              String response2 = response.get(1);
                              lastId = Integer.valueOf(response.get(0));
                              log("Logging in: lastid old user was "+lastId);
                              // The warning is skipped when the found name is the one the dialog
                              // opened with, compared ignoring case.
                              if (!initialUsername.toLowerCase().equals(response2.toLowerCase())) {
                                 nameHint.setVisibility(View.VISIBLE);
                                 nameHint.setText(response2 + " " + settings.getResourceString(R.string.LoginAlreadyExists));
                                 nameHint.setTextColor(Color.rgb(100, 0, 0));
                              } else {
                                 nameHint.setVisibility(View.GONE);
                              }
                              createAccountButton.setEnabled(false);
                              createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                              loginButton.setEnabled(true);
                              loginButton.setTextColor(Color.rgb(0, 0, 0));
                           } else {
                              // ERROR
                              nameHint.setVisibility(View.VISIBLE);
                              nameHint.setText(settings.getResourceString(R.string.LoginErrorFindingUsername)+" "+response.get(0));
                              nameHint.setTextColor(Color.BLACK);
                              createAccountButton.setEnabled(false);
                              createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                              loginButton.setEnabled(false);
                              loginButton.setTextColor(Color.rgb(130, 130, 130));
                           }
                        } catch (Exception ex) {
                           // Any parse or index failure lands here: it is reported, and both
                           // buttons are disabled.
                           nameHint.setText("IO "+settings.getResourceString(R.string.LoginErrorFindingUsername));
                           Keyboard.settings.sendAsync("e", "Error 1 loggin in: "+ex.toString()+" on response "+response);
                           log(ex.toString());
                           createAccountButton.setEnabled(false);
                           createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                           loginButton.setEnabled(false);
                           loginButton.setTextColor(Color.rgb(130, 130, 130));
                        }
                     }
                  });
               } catch (Exception ex) {
                  ((Activity) context).runOnUiThread(new Runnable() {
                     public void run() {
                        // The failure is dropped the same way when the name has changed since this
                        // lookup started.
                        if (!usernameTrimmed.equals(trimmedName(nameText))) return;
                        Keyboard.settings.sendAsync("e", "Error 2 loggin in: "+ex.toString());
                        nameHint.setText("IO "+settings.getResourceString(R.string.LoginErrorFindingUsername));
                        log(ex.toString());
                        createAccountButton.setEnabled(false);
                        createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                        loginButton.setEnabled(false);
                        loginButton.setTextColor(Color.rgb(130, 130, 130));
                     }
                  });
               }
            }
         }.start();
      }
   }

   /**
    * The hint and buttons follow the password length and loggingIn. Six or more characters, e.g.
    * "abc123", enables the button of the current mode. One to five, e.g. "abc12", shows too short
    * and disables both. Empty shows the enter or choose prompt and disables both. The help link
    * hides on every edit.
    */
   private static void updatePasswordHint(Editable s, TextView passwordHint, TextView helpLink) {
      helpLink.setVisibility(View.GONE);
      if (s.toString().length() >= 6) {
         if (loggingIn) {
            passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginEnterPassword));
            passwordHint.setTextColor(Color.rgb(0, 0, 0));
         } else {
            passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginPasswordOK));
            passwordHint.setTextColor(Color.rgb(0,100,0));
         }
         log("Logging in is "+loggingIn);
         if (loggingIn) {
            loginButton.setEnabled(true);
            loginButton.setTextColor(Color.rgb(0,0,0));
            createAccountButton.setEnabled(false);
            createAccountButton.setTextColor(Color.rgb(130, 130, 130));
         } else {
            createAccountButton.setEnabled(true);
            createAccountButton.setTextColor(Color.rgb(0,0,0));
            loginButton.setEnabled(false);
            loginButton.setTextColor(Color.rgb(130, 130, 130));
         }
      } else if (s.toString().length() > 0) {
         passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginPasswordTooShort));
         passwordHint.setTextColor(Color.rgb(100,0,0));
         loginButton.setEnabled(false);
         loginButton.setTextColor(Color.rgb(130,130,130));
         createAccountButton.setEnabled(false);
         createAccountButton.setTextColor(Color.rgb(130, 130, 130));
      } else {
         if (loggingIn) {
            passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginEnterPassword));
            passwordHint.setTextColor(Color.rgb(0,0,0));
         } else {
            passwordHint.setText(Keyboard.settings.getResourceString(R.string.LoginChoosePassword));
            passwordHint.setTextColor(Color.rgb(0,0,0));
         }
         loginButton.setEnabled(false);
         loginButton.setTextColor(Color.rgb(130,130,130));
         createAccountButton.setEnabled(false);
         createAccountButton.setTextColor(Color.rgb(130, 130, 130));
      }
   }

   /**
    * Callers pass either a name (from the reset prompt) or a recovery email (from the forgot
    * dialog), with the other empty. Each outcome is shown in a popup on the UI thread, which needs
    * context to be an Activity. Fewer than two lines is error 1, "ok" reports the mail as sent, a
    * negative number shows the second line, a non-number is error 2, and a failed request is error
    * 3. A first line of zero or a positive number shows nothing.
    */
   static void sendPasswordReset(final Context context, final String name, final String recoveryEmail) {
       new Thread() {
           @Override
           public void run() {
               try {
                   log("Thread: Sending Password Reset Email...");
                   MultipartUtility multipart = new MultipartUtility("https://musickeys.example/keyboard/passwordreset153326123.php", "UTF-8");
                   multipart.addHeaderField("User-Agent", "Music Keyboard");
                   final Keyboard.KeyboardSettings settings = Keyboard.settings;
                   multipart.addFormField("user", settings.getDeviceSerial());
                   multipart.addFormField("ver", "306");
                   multipart.addFormField("lang", CountryHelper.detectCountry(context));
                   multipart.addFormField("ns", "" + settings.getKeyPresses());
                   multipart.addFormField("n", ""+name);
                   multipart.addFormField("h", ""+encodeAccountName(context, settings.getAccountId()));
                   multipart.addFormField("cid", ""+settings.getCacheTimestamp());
                   multipart.addFormField("rac", ""+recoveryEmail);

                   final List<String> response = multipart.finish();

                   Activity activity = (Activity)context;
                   activity.runOnUiThread(new Runnable() {
                       public void run() {
                           try {
                               if (response.size() < 2) {
                                   new PopupDialog(context, dialogQueue, "Error 1 sending request email. Please try again later.", settings.getResourceString(R.string.OK));
                               } else if (response.get(0).equals("ok")) {
                                   new PopupDialog(context, dialogQueue, "Email has been sent to "+recoveryEmail+". Please check your inbox and spamfolder and follow the instructions!", settings.getResourceString(R.string.OK));
                                   // SUCCESS! OK
                               } else if (Integer.parseInt(response.get(0)) < 0) {
                                   new PopupDialog(context, dialogQueue, "Error sending request email: " + response.get(1), settings.getResourceString(R.string.OK));
                               }
                           } catch (Exception ex) {
                               log("Logging in: Send request mail error: " + ex.toString());
                               new PopupDialog(context, dialogQueue, "Error 2 sending request email. Please try again later.", settings.getResourceString(R.string.OK));
                           }
                       }
                   });
               } catch (Exception ex) {
                   Activity activity = (Activity)context;
                   activity.runOnUiThread(new Runnable() {
                       public void run() {
                           new PopupDialog(context, dialogQueue, "Error 3 sending request email. Please try again later.", Keyboard.settings.getResourceString(R.string.OK));
                       }
                   });
               }
           }
       }.start();
   }


}
