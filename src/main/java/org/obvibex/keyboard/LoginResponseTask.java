/*
 * Handles a login reply on the UI thread. An empty reply shows a generic error. A first line of
 * "0" is a refused login whose later lines carry a wrong-password flag, a message and a
 * same-account flag. Any other first line is treated as the chat id. In that case achievements are
 * downloaded first, and then either loginSuccess stores the login and closes the dialog or
 * showServerError reports the failure.
 */
package org.obvibex.keyboard;

import static app.popup.AppUtils.log;
import static org.obvibex.keyboard.LoginDialog.sameGoogleAccount;
import static org.obvibex.keyboard.LoginDialog.loginButton;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.obvibex.keyboardfree.R;

class LoginResponseTask implements Runnable {
    /**
     * Source of the typed name and password, the views and the success callback.
     */
    final LoginRequestThread thread;

    final List<String> response;

    LoginResponseTask(LoginRequestThread thread, List<String> response) {
        this.thread = thread;
        this.response = response;
    }

    /**
     * Stores the login, removes the login dialog from the activity
     * and runs the provided Runnable.
     *
     * In the background, update the friends.
     *
     */
    private void loginSuccess(Activity activity, List<String> response, String username, String password, View dialog, Runnable onOK) {

        // Posted with runOnUiThread, so the views are touched on the UI thread whichever thread
        // the achievements callback runs on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Keyboard.KeyboardSettings settings = Keyboard.settings;
                // The first line must fit an int, or Integer.valueOf throws.
                settings.setChatId(Integer.valueOf(response.get(0)));
                settings.setUsername(username);
                // Stores the password as typed; hashing happens only per request.
                settings.setPassword(password);
                settings.saveSettings("", false); //save setting here

                log("Logging in NOW!");
                ViewGroup decorView = activity.findViewById(android.R.id.content);
                ViewGroup rootView = (ViewGroup) decorView.getChildAt(0);
                rootView.removeView(dialog);
                LoginDialog.dialogQueue.remove(LoginDialog.usernameDialogRunnable);
                if (onOK != null) {
                    onOK.run();
                }
                // Friends are refreshed on a new thread after onOK has run; failures are only
                // logged.
                new Thread(() -> updateFriends()).start();
            }

            /**
             * Update the friends.
             */
            private void updateFriends() {
                try {
                    log("Login: Update Friends!!");
                    Chat.Companion.refreshFriends(true, true);

                } catch (Exception e) {
                    log("Login: Exception updating Friends and Abos And Ignore New Messages: "+" "+ e.toString());
                }
            }
        });
    }

    /**
     * Shows the login error and enables the login button again.
     */
    private void showServerError(Activity activity, TextView statusView) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This path keeps the status label's current visibility and color and changes only
                // its text.
                statusView.setText(Keyboard.settings.getResourceString(R.string.LogInErrorLoggingIn));
                log("Server Error 2");
                loginButton.setEnabled(true);
                loginButton.setTextColor(Color.rgb(0, 0, 0));
            }
        });
    }

    @Override
    public void run() {
        // A reply with no lines at all gets the generic error, and the log in button is enabled
        // again for a retry.
        if (response.size() < 1) {
            thread.statusView.setVisibility(View.VISIBLE);
            thread.statusView.setText(Keyboard.settings.getResourceString(R.string.LogInErrorLoggingIn));
            log("Server Error 1");
            thread.statusView.setTextColor(Color.rgb(100, 0, 0));
            loginButton.setEnabled(true);
            loginButton.setTextColor(Color.rgb(0, 0, 0));
        } else if (response.get(0).equals("0")) {
            // server login error
            thread.statusView.setVisibility(View.VISIBLE);
            thread.statusView.setTextColor(Color.rgb(100, 0, 0));
            loginButton.setEnabled(true);
            loginButton.setTextColor(Color.rgb(0, 0, 0));
            // For example, ["0","1","text","1"] shows the wrong-password string instead of the
            // third line, shows the help link and sets sameGoogleAccount, so the help link then
            // offers a reset mail.
            thread.statusView.setText(response.get(2));
            sameGoogleAccount = "1".equals(response.get(3));
            if (response.get(1).equals("1")) {
                thread.statusView.setText(Keyboard.settings.getResourceString(R.string.LoginWrongPassword));
                thread.helpLink.setVisibility(View.VISIBLE);
            }
        } else {
            // wOOT! We logged in!
            // get the achievements of that user.
            Achievements.AchievementHelper.downloadAchievements(
                    ()->loginSuccess(thread.activity, response, thread.username, thread.password, thread.dialog, thread.onOK),
                    ()->showServerError(thread.activity, thread.statusView),
                    Integer.valueOf(response.get(0)),
                    thread.username, thread.password);

            // Logged once downloadAchievements returns. Its first callback leads to loginSuccess
            // and its second to showServerError; the chat id passed to it is the first line parsed
            // as an int.
            log("Login: Login finished.");
        }
    }
}
