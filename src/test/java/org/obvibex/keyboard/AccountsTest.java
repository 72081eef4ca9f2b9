/*
 * Drives the account flows through the real Loading, Room and Chat activities under Robolectric,
 * against the local server that AppRun.server() returns, whose accounts and request log (seen) the
 * tests read and change directly. The static helpers find views by walking the window's view tree,
 * poll conditions while the looper runs, and chain the steps of a log-in dialog. All of them read
 * the dialog's buttons through the static fields of LoginDialog, so a dialog must be open before
 * field() or a button click is used. A login counts as stored once
 * Keyboard.settings.getCacheTimestamp() holds the account id, and 0 there means logged out.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import stubs.server.Accounts;
import stubs.server.KeyboardServer;

/** Log in or create an account (LoginDialog), the password reset, the user name fetch and the password repair at the start. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** A name no earlier test of this JVM gave the stand-in (at most 18 characters). */
    static String newName() {
        // The remainder is below 10^12, so at most twelve digits follow "Pl"; for example, a
        // nanoTime of 98765432101234567 gives "Pl432101234567".
        return "Pl" + System.nanoTime() % 1_000_000_000_000L;
    }

    /** Runs the looper while the app's threads work, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // This makes at most 400 rounds of 50 ms of real time, about 20 seconds, and stops as soon
        // as the condition holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) AppRun.settle(50);
        // The condition is read once more so that one which became true in the last round still
        // passes; one that never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * This is a depth-first, pre-order walk that adds every view of the type to out and returns
     * that same list, so callers can pass a fresh list inline.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** The newest shown view with this text (a popup's button or message), or null. */
    static TextView shown(Activity a, String text) {
        TextView found = null;
        // Each match overwrites found, so the last match in tree order wins.
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (t.getText().toString().equals(text)) found = t;
        return found;
    }

    /** The name (0) and password (1) fields of the open login dialog. */
    static EditText field(int i) {
        // This climbs three parents from the log-in button to the dialog's container and takes its
        // EditTexts in tree order.
        return all((View) LoginDialog.loginButton.getParent().getParent().getParent(), EditText.class, new ArrayList<>()).get(i);
    }

    /**
     * Answers the room's storage prompt as this Android version's system does when the user allows
     * it: a permission the manifest caps below this version, or storage for an app that targets 33
     * on, is refused.
     */
    static void allowStorage(Room room) throws Exception {
        // getNextStartedActivity also takes the request's intent off the queue, so a later
        // nextStarted sees only the activity started after it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(room).getNextStartedActivity().getAction()); // its dialog
        ShadowActivity.PermissionsRequest asked = shadowOf(room).getLastRequestedPermission();
        assertEquals(RoomManager.INSTANCE.getPermissionRequestCode(), asked.requestCode);
        // These are the permissions the app's manifest declares.
        List<String> declared = List.of(room.getPackageManager().getPackageInfo(room.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        int[] answer = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answer.length; i++) {
            String p = asked.requestedPermissions[i];
            // A permission is granted only if it is declared and the app targets an SDK below 33
            // (TIRAMISU); a declared permission with a target of 33 is denied.
            boolean granted = declared.contains(p) && room.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU;
            // Granting it on the application makes later permission checks by the app see it as
            // granted.
            if (granted) shadowOf(room.getApplication()).grantPermissions(p);
            answer[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The answer goes straight to the room's handler, with the request code it asked with.
        room.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answer);
        // The room must stay open whether the storage was granted or denied.
        assertFalse(room.isFinishing());
    }

    /** Creates an account in the login dialog the room shows at start, allowing its storage prompt; returns its name. */
    static String createAccount(Room room, String password) throws Exception {
        String name = newName();
        field(0).setText(name);
        // This waits for the server's answer that the name is free, shown as the name, a space and
        // the LoginIsFree text.
        until(() -> shown(room, name + " " + room.getString(R.string.LoginIsFree)) != null);
        // The first click only raises the storage prompt, asking for READ then WRITE in that
        // order; the clicks after the answer and after the password go to the same button.
        LoginDialog.createAccountButton.performClick();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(shadowOf(room).getLastRequestedPermission().requestedPermissions));
        allowStorage(room);
        LoginDialog.createAccountButton.performClick();
        field(1).setText(password);
        LoginDialog.createAccountButton.performClick();
        // The account is made once the timestamp is no longer 0; the first test shows that it then
        // equals the new user's id.
        until(() -> Keyboard.settings.getCacheTimestamp() != 0);
        return name;
    }

    /** Logged out (as after a refused repair), the chat's friends list offers the login dialog. */
    static Chat loginFromChat(Room room) throws Exception {
        // Clearing the login makes the chat offer the log-in dialog.
        Keyboard.settings.resetLogin("");
        room.findViewById(R.id.RoomChat).performClick();
        // Clicking the chat button starts Chat, and nextStarted waits until that intent exists.
        Chat chat = Robolectric.buildActivity(Chat.class, AppRun.nextStarted(room)).setup().get();
        shown(chat, "\u2709").performClick();
        shown(chat, chat.getString(R.string.LogIn)).performClick();
        return chat;
    }

    /**
     * Unlike shown, this matches part of a text, for messages that carry more words around the
     * part.
     */
    static boolean has(Activity a, String part) {
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (t.getText().toString().contains(part)) return true;
        return false;
    }

    @Test
    public void createsAnAccountThenLogsInWithItAfterAWrongPassword() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = AppRun.start();
        String name = createAccount(room, "secret1");
        Accounts.User user = server.accounts.byName(name);
        // The stored timestamp is the server's id of the account.
        assertEquals(user.id, Keyboard.settings.getCacheTimestamp());
        assertEquals(name, Keyboard.settings.getUsername());
        assertEquals("secret1", Keyboard.settings.getPassword());
        assertNull(shown(room, room.getString(R.string.EnterUsername)));
        // With no close runnables left, the log-in dialog has closed.
        assertTrue(RoomManager.INSTANCE.getCloseRunnables().isEmpty());

        Chat chat = loginFromChat(room);
        // The lowercase name is still answered as taken: Log In is enabled and Create is not.
        field(0).setText(name.toLowerCase());
        until(() -> LoginDialog.loginButton.isEnabled());
        assertTrue(has(chat, name + " " + chat.getString(R.string.LoginAlreadyExists)));
        assertFalse(LoginDialog.createAccountButton.isEnabled());
        // The first click leads to the password field; the second click sends the password.
        LoginDialog.loginButton.performClick();
        field(1).setText("secret2");
        LoginDialog.loginButton.performClick();
        until(() -> shown(chat, chat.getString(R.string.LoginWrongPassword)) != null);
        // A wrong password leaves the device logged out.
        assertEquals(0, Keyboard.settings.getCacheTimestamp());

        field(1).setText("secret1");
        LoginDialog.loginButton.performClick();
        until(() -> Keyboard.settings.getCacheTimestamp() == user.id);
        assertEquals("secret1", Keyboard.settings.getPassword());
        assertNull(shown(chat, chat.getString(R.string.EnterUsername)));
    }

    @Test
    public void aLogInInTheRoomShowsTheAccountsLevelAtOnce() throws Exception {
        // The stored hash is built from the id and the password, so logging in with "secret1" as
        // account 7101 matches it.
        Accounts.User u = new Accounts.User(7101, newName(), LoginDialog.hashPasswordWithId(7101, "secret1"));
        u.levelPoints = 520;
        // This is synchronized on accounts because the server's threads read it.
        synchronized (AppRun.server().accounts) {
            AppRun.server().accounts.users.put(u.id, u);
        }
        Room room = AppRun.start();
        // Before any log-in, the room shows level 1.
        assertEquals("1", RoomManager.INSTANCE.levelText.getText().toString());
        field(0).setText(u.name);
        until(() -> LoginDialog.loginButton.isEnabled());
        LoginDialog.loginButton.performClick();
        field(1).setText("secret1");
        LoginDialog.loginButton.performClick();
        until(() -> Keyboard.settings.getCacheTimestamp() == u.id);
        // This waits until the level has been refreshed from the account's 520 points.
        until(() -> !RoomManager.INSTANCE.levelText.getText().toString().equals("1"));
        assertEquals(520, Keyboard.instance.getLevelPoints());
        // The level is compared with the app's own level computation rather than a fixed number.
        assertEquals("" + Achievements.AchievementHelper.getLevel(), RoomManager.INSTANCE.levelText.getText().toString());
    }

    /** Starts the app again as a new process would: its Application created, nothing initialised. */
    static Room restart() throws Exception {
        // onCreate runs again on the same Application object.
        RuntimeEnvironment.getApplication().onCreate();
        // With initDone reset, AppRun.start runs the app's initialisation again as at a first
        // launch.
        KeyboardState.initDone = false;
        return AppRun.start();
    }

    @Test
    public void aRestartFetchesTheUserNameAndDropsALoginTheServerRefuses() throws Exception {
        KeyboardServer server = AppRun.server();
        String name = createAccount(AppRun.start(), "secret1");
        Accounts.User user = server.accounts.byName(name);
        // The server now holds the new name, which the restart must fetch.
        user.name = "Re" + name; // renamed on another device
        restart();
        until(() -> Keyboard.settings.getUsername().equals("Re" + name));
        // The log is copied before it is searched because the server's threads append to it.
        until(() -> List.copyOf(server.seen).stream().anyMatch(r -> r.startsWith("repairpassword ") && r.contains("cid=" + user.id)));
        // The extra time lets any reply to the repair arrive before the password is checked.
        AppRun.settle(300);
        assertEquals("secret1", Keyboard.settings.getPassword());

        // A new password hash on the server makes the next restart's repair be refused.
        user.npw = LoginDialog.hashPasswordWithId(user.id, "secret2"); // reset by the mail link
        restart();
        until(() -> Keyboard.settings.getCacheTimestamp() == 0);
        // A refused repair clears both the id and the stored password.
        assertEquals("", Keyboard.settings.getPassword());
    }

    @Test
    public void tooShortOrEmptyNamesAskNothingOfTheServer() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = AppRun.start();
        // Only requests made after this count are checked.
        int asked = server.seen.size();
        field(0).setText("ab");
        field(0).setText("");
        AppRun.settle(300);
        // With the name empty, the message is a space followed by the LoginIsTooShort text.
        assertNotNull(shown(room, " " + room.getString(R.string.LoginIsTooShort)));
        assertFalse(LoginDialog.createAccountButton.isEnabled());
        assertFalse(LoginDialog.loginButton.isEnabled());
        // The subList view is read while locked, because server threads may append to seen.
        synchronized (server.seen) {
            assertFalse(server.seen.subList(asked, server.seen.size()).stream().anyMatch(s -> s.startsWith("freeuser ")));
        }
    }

    @Test
    public void aLateAnswerForANameTypedOverLeavesTheLogInOffered() throws Exception {
        KeyboardServer server = AppRun.server();
        String free = newName(), taken = newName();
        // The second name is made to exist on the server, so it is taken.
        ChatTest.account(taken);
        Room room = AppRun.start();
        CountDownLatch answered = new CountDownLatch(1);
        // The wrapper passes other names straight to the server's own handler and delays only the
        // first name's answer by one second.
        KeyboardServer.Handler own = AppRun.answer("freeuser", h -> r -> {
            if (!r.get("n").equals(free)) return h.handle(r);
            Thread.sleep(1000); // a slow network: the answer for the earlier name comes last
            answered.countDown();
            return h.handle(r);
        });
        try {
            field(0).setText(free);
            // The second name's answer comes first, and the first name's late answer follows it.
            field(0).setText(taken);
            until(() -> LoginDialog.loginButton.isEnabled());
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            // This lets the app process the late answer before the checks.
            AppRun.settle(500);
        } finally {
            // The server's own handler is put back even if the test fails, so later tests get the
            // normal answers.
            server.on("freeuser", own);
        }
        // The late answer for the first name did not switch the dialog back to creating an
        // account.
        assertTrue(LoginDialog.loginButton.isEnabled());
        assertFalse(LoginDialog.createAccountButton.isEnabled());
        assertTrue(has(room, taken + " " + room.getString(R.string.LoginAlreadyExists)));
    }

    @Test
    public void passwordResetMailsAKnownAddressAndRefusesAnUnknownOne() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = AppRun.start();
        String name = createAccount(room, "secret1");
        String address = name + "@mail.example";
        // Only this address is known to the account.
        server.accounts.byName(name).email = address; // the address the account gave earlier
        Chat chat = loginFromChat(room);
        // The second attempt uses an address the server does not know.
        for (String typed : new String[] {address, "x" + address}) {
            shown(chat, chat.getString(R.string.ForgotPassword)).performClick();
            // The reset dialog's field is the last EditText in the window's tree.
            List<EditText> edits = all(chat.getWindow().getDecorView(), EditText.class, new ArrayList<>());
            edits.get(edits.size() - 1).setText(typed);
            shown(chat, "Reset Password").performClick();
        }
        until(() -> has(chat, "Email has been sent to " + address + ". "));
        until(() -> has(chat, "Error sending request email: No account with this name or address"));
        // The server records each mail sent as the name, a bar, then the address.
        assertTrue(server.accounts.resetMails.contains(name + "|" + address));
        assertFalse(server.accounts.resetMails.contains(name + "|x" + address));
    }
}
