/*
 * Handles one account-creation reply on the UI thread. A positive first line is the new chat id:
 * the name, password and id are saved, the dialog overlay is removed and unregistered, and onOk
 * runs. Otherwise the second line is a server id. If it is above LoginDialog.lastId, lastId takes
 * it and CreateAccountThread repeats the request; if not, error 5 is shown. Unparseable or missing
 * lines show the first line, if any, as an error.
 */
package org.obvibex.keyboard;

import static app.popup.AppUtils.log;
import static org.obvibex.keyboard.LoginDialog.createAccountButton;
import static org.obvibex.keyboard.LoginDialog.lastId;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

class CreateAccountResponse implements Runnable {
    /**
     * Reply lines from createAccount. npw is the password as typed, which createAccount hashes
     * anew on each retry.
     */
    final List<String> response;
    final String npw, username;
    final Activity activity;
    final View dialog;
    final Runnable onOk;
    final TextView passwordHint;

    CreateAccountResponse(List<String> response, String npw, Activity activity, View dialog, Runnable onOk, TextView passwordHint, String username) {
        this.response = response;
        this.npw = npw;
        this.activity = activity;
        this.dialog = dialog;
        this.onOk = onOk;
        this.passwordHint = passwordHint;
        this.username = username;
    }

    public void run() {
        // onCreateAccountClicked disabled the button; it is enabled first so every error path
        // leaves it usable.
        createAccountButton.setEnabled(true);
        createAccountButton.setTextColor(Color.rgb(0, 0, 0));
        try {
            long chatId = Long.parseLong(response.get(0));
            if (chatId > 0) {
                log("Logging in: ID we got was " + chatId);
                final Keyboard.KeyboardSettings settings = Keyboard.settings;
                // SUCCESS!
                settings.setChatId(chatId);
                log("Logged in successfully with chat id " + settings.getCacheTimestamp());
                settings.setUsername(username);
                settings.setPassword(npw);
                settings.saveSettings("", false); //save setting here
                ViewGroup decorView = activity.findViewById(android.R.id.content);
                ViewGroup rootView = (ViewGroup) decorView.getChildAt(0);
                // Removes the overlay from the same root child that showUsernameDialog added it
                // to.
                rootView.removeView(dialog);
                LoginDialog.dialogQueue.remove(LoginDialog.usernameDialogRunnable);
                log("Running the OK runnable!");
                if (onOk != null) {
                    onOk.run();
                }
            } else {
                // ERROR
                long nlastId = Long.parseLong(response.get(1));
                // Retries only while the server id grows. With lastId 41, a reply "0","57" sets
                // lastId to 57 and resends; a later "0","57" or "0","41" stops with error 5.
                if (nlastId <= lastId) {
                    passwordHint.setVisibility(View.VISIBLE);
                    passwordHint.setText("Error 5 creating account. Try again later.");
                    passwordHint.setTextColor(Color.BLACK);
                    createAccountButton.setEnabled(true);
                    createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                } else {
                    // The server reported a newer last id: retry the account creation with it.
                    lastId = nlastId;
                    (new CreateAccountThread(this)).start();
                }
            }
        } catch (Exception ex) {
            log("Logging in: Error 1 creating account: " + ex.toString());
            passwordHint.setVisibility(View.VISIBLE);
            passwordHint.setText("Error creating account:" + (response.isEmpty() ? "" : response.get(0)));
            passwordHint.setTextColor(Color.BLACK);
            createAccountButton.setEnabled(true);
            createAccountButton.setTextColor(Color.rgb(0, 0, 0));
        }
    }
}
