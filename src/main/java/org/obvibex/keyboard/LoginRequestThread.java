/*
 * Sends one login request on its own thread and hands the reply to LoginResponseTask on the UI
 * thread, unless the dialog was cancelled while it waited. The fields carry the typed name and
 * password, the status label and help link to update, the overlay to remove and the success
 * callback; LoginResponseTask reads them through its thread reference. A failed request shows a
 * no-internet or generic error on the status label and re-enables the log in button.
 */
package org.obvibex.keyboard;

import static app.popup.AppUtils.encodeAccountName;
import static app.popup.AppUtils.log;
import static org.obvibex.keyboard.LoginDialog.cancelled;
import static org.obvibex.keyboard.LoginDialog.hashPassword;
import static org.obvibex.keyboard.LoginDialog.hashPasswordWithId;
import static org.obvibex.keyboard.LoginDialog.lastId;
import static org.obvibex.keyboard.LoginDialog.loginButton;

import app.popup.CountryHelper;

import app.ads.MultipartUtility;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.obvibex.keyboardfree.R;

class LoginRequestThread extends Thread {
    final Activity activity;
    final String username, password;
    final TextView statusView, helpLink;
    final View dialog;

    final Runnable onOK;

    LoginRequestThread(final Activity activity, String username, String password, final TextView statusView, final TextView helpLink, View dialog, Runnable onOK) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.statusView = statusView;
        this.helpLink = helpLink;
        this.dialog = dialog;
        this.onOK = onOK;
    }

    @Override
    public void run() {
        try {
            MultipartUtility multipart = new MultipartUtility("https://musickeys.example/keyboard/login153326123.php", "UTF-8");
            multipart.addHeaderField("User-Agent", "Music Keyboard");
            final Keyboard.KeyboardSettings settings = Keyboard.settings;
            multipart.addFormField("user", settings.getDeviceSerial());
            multipart.addFormField("ver", "306");
            multipart.addFormField("lang", CountryHelper.detectCountry(activity));
            multipart.addFormField("extra", Build.FINGERPRINT + "*" + Build.HARDWARE + "*" + settings.getDeviceSerial() + "*" + settings.getScreenWidth() + "x" + settings.getScreenHeight());
            multipart.addFormField("h", encodeAccountName(activity, settings.getAccountId()));
            multipart.addFormField("ns", "" + settings.getKeyPresses());
            multipart.addFormField("n", "" + username);
            // Sends two hashes of one password: pw salted with the lowercased name, and npw salted
            // with the lastId from the name lookup, read when this line runs.
            multipart.addFormField("pw", "" + hashPassword(username, password));
            multipart.addFormField("npw", "" + hashPasswordWithId(lastId, password));
            multipart.addFormField("thelast", "x");

            List<String> response = multipart.finish();
            log("Login: Thread: Response: " + response.toString());
            // Drops a reply for a dismissed dialog; dismissDialog sets cancelled, and
            // showUsernameDialog clears it.
            if (cancelled) {
                log("Login: Canceled!");
                return;
            }
            activity.runOnUiThread(new LoginResponseTask(this, response));

        } catch (IOException ex) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again on the UI thread, since a cancel may happen before this runs.
                    if (cancelled) {
                        log("Canceled!");
                        return;
                    }
                    statusView.setVisibility(View.VISIBLE);
                    // String.valueOf turns a null message into "null", so the prefix test cannot
                    // throw. A message starting with "Unable to resolve" is shown as no internet.
                    if (String.valueOf(ex.getMessage()).startsWith("Unable to resolve")) {
                        statusView.setText(Keyboard.settings.getResourceString(R.string.LoginNoInternet));
                    } else {
                        statusView.setText("IO " + Keyboard.settings.getResourceString(R.string.LogInErrorLoggingIn));
                        log("Server Error 3");
                    }
                    log(ex.getMessage());
                    statusView.setTextColor(Color.rgb(100, 0, 0));
                    // Re-enabled so the user can retry; onLogInClicked disabled it before starting
                    // this thread.
                    loginButton.setEnabled(true);
                    loginButton.setTextColor(Color.rgb(0, 0, 0));
                }
            });
        }
    }
}
