/*
 * Drives the Settings screen of a started app through Robolectric: each test starts the room,
 * opens Settings from its settings object and works the screen's rows and popups as a user would.
 * The helpers open the screen from the intent the room starts, type into the newest popup field
 * and press a button found by its text, and read a row's text as a String. The account tests talk
 * to the in-process KeyboardServer both through the app and directly through post, then check the
 * accounts it stores. The tests without an account first press Back to close the log-in popup the
 * room opens, and waits for server answers go through until with a condition on the screen.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.obvibex.keyboard.AccountsTest.all;
import static org.obvibex.keyboard.AccountsTest.shown;
import static org.obvibex.keyboard.AccountsTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import app.ads.MultipartUtility;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.server.KeyboardServer;

/** Preferences, feedback, the rename, the e-mail change and Pro. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Requires the room to start Settings on the click: nextStarted returns that intent, and setup
     * runs the new activity through create, start and resume so its views exist before any lookup.
     */
    static ActivityController<Settings> open(Room room) throws Exception {
        room.findViewById(R.id.RoomSettings).performClick();
        return Robolectric.buildActivity(Settings.class, AppRun.nextStarted(room)).setup();
    }

    /** Types into the newest popup's field and confirms it with its button. */
    static void answer(Settings s, String text, String button) {
        // Fields are collected in view-tree order, so the last one belongs to the popup added most
        // recently; with no field on screen the index is -1 and get throws.
        List<EditText> edits = all(s.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        edits.get(edits.size() - 1).setText(text);
        shown(s, button).performClick();
    }

    /** The account row's rename: the new name, then the confirmation. */
    static void rename(Settings s, String name) {
        s.findViewById(R.id.UsernameLayout).performClick();
        answer(s, name, s.getString(R.string.OK));
        // The first OK hands the name to a confirmation popup; this second OK answers that
        // confirmation.
        shown(s, s.getString(R.string.OK)).performClick();
    }

    /**
     * Throws ClassCastException if the id is not a TextView; converting to String lets
     * assertEquals compare styled text with a plain String.
     */
    static String text(Settings s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void preferencesChangedOnTheScreenAreReadBackAfterARestart() throws Exception {
        Room room = AppRun.start();
        // Without an account the room opens a log-in popup over itself; Back closes it so the
        // settings object can be clicked.
        room.onBackPressed();
        ActivityController<Settings> screen = open(room);
        Settings s = screen.get();
        // Loop mode starts off, so a checked box after the restart can only come from this click.
        assertFalse(((CheckBox) s.findViewById(R.id.loopmode)).isChecked());
        s.findViewById(R.id.loopmode).performClick();
        ((ViewGroup) s.findViewById(R.id.NoteNamesText).getParent()).getChildAt(3).performClick();
        assertEquals(s.getString(R.string.DoReMi), text(s, R.id.NoteNamesText));
        ((ViewGroup) s.findViewById(R.id.FinetuneText).getParent()).getChildAt(3).performClick();
        // The fine-tune text is kept as shown rather than built, so after the restart the display
        // is compared with the display; the same click raised the value from 0 to 1.
        String tune = text(s, R.id.FinetuneText);
        assertTrue(Keyboard.settings.isLoopMode());
        assertEquals(1, Instruments.getFineTune());
        // Runs the screen through pause, stop and destroy, so whatever Settings writes in those
        // callbacks is written before the restart.
        screen.pause().stop().destroy();

        // Values at their defaults, as in a new process, which reads them from storage.
        Keyboard.settings.setLoopMode(false);
        Keyboard.settings.setMode(Keyboard.NoteLabelMode.ALL);
        Instruments.setFineTune(0);
        // The screen opened on the restarted room must show the stored values, since the in-memory
        // ones were just reset.
        s = open(AccountsTest.restart()).get();
        assertTrue(((CheckBox) s.findViewById(R.id.loopmode)).isChecked());
        assertEquals(s.getString(R.string.DoReMi), text(s, R.id.NoteNamesText));
        assertEquals(tune, text(s, R.id.FinetuneText));
    }

    @Test
    public void aRenameToAFreeNameShowsInTheAccountRowAndATakenNameIsRefused() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = AppRun.start();
        AccountsTest.createAccount(room, "secret1");
        // The account's id is read from the cache timestamp setting; it is the key under which
        // server.accounts.users holds this account, checked at the end.
        long id = Keyboard.settings.getCacheTimestamp();
        String taken = AccountsTest.newName();
        // A second account, made straight on the server, owns taken: for an unused name freeuser
        // answers 0, the name and a free id, so item 2 is that id.
        List<String> offer = post("freeuser", "n", taken);
        // The password hash is built with the app's own LoginDialog function from that id, as the
        // server compares it with the stored npw on later requests.
        post("createaccount", "n", taken, "id", offer.get(2), "npw", LoginDialog.hashPasswordWithId(Long.parseLong(offer.get(2)), "other1"), "h", "");
        Settings s = open(room).get();
        assertEquals(Keyboard.settings.getUsername(), text(s, R.id.UsernameText));

        String free = AccountsTest.newName();
        rename(s, free);
        until(() -> shown(s, s.getString(R.string.RenameSuccessful)) != null);
        assertEquals(free, text(s, R.id.UsernameText));
        // The server matches names ignoring case, so the upper-case form of the other account's
        // name still counts as taken and renameuser answers -1.
        rename(s, taken.toUpperCase());
        until(() -> shown(s, s.getString(R.string.ErrorUsernameExists)) != null);
        // After the refusal the name is unchanged on the screen, in the settings and on the
        // server.
        assertEquals(free, text(s, R.id.UsernameText));
        assertEquals(free, Keyboard.settings.getUsername());
        assertEquals(free, server.accounts.users.get(id).name);
    }

    @Test
    public void theEmailRowShowsTheDevicesAccountMailsAResetThereAndStoresANewAddress() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = AppRun.start();
        String name = AccountsTest.createAccount(room, "secret1");
        String device = name + "@old.example";
        // A Google account on the device supplies the address the e-mail row shows, since the new
        // server account has an empty address.
        shadowOf(AccountManager.get(room)).addAccount(new Account(device, "com.google"));
        Settings s = open(room).get();
        assertEquals(device, text(s, R.id.EmailText));
        s.findViewById(R.id.ChangeUsername).performClick();
        shown(s, "Send me recovery mail").performClick();
        until(() -> AccountsTest.has(s, "Email has been sent to " + device + ". "));
        // The server records name|address for each reset request; a non-empty rac wins over the
        // stored address, so this entry shows the app sent the device address.
        assertTrue(server.accounts.resetMails.contains(name + "|" + device));

        // A change: an empty field is refused, a new address is stored.
        int asked = server.seen.size();
        s.findViewById(R.id.EmailLayout).performClick();
        answer(s, "", s.getString(R.string.OK));
        assertNotNull(shown(s, s.getString(R.string.InvalidEmail)));
        // List.copyOf takes a snapshot before streaming; the empty field is refused on the device,
        // so no renameuser request follows the mark.
        assertFalse(List.copyOf(server.seen).stream().skip(asked).anyMatch(r -> r.startsWith("renameuser ")));

        s.findViewById(R.id.EmailLayout).performClick();
        // Padded with spaces: both the row and the server end up with the address without them.
        answer(s, " " + name + "@new.example ", s.getString(R.string.OK));
        until(() -> shown(s, s.getString(R.string.EmailRenameSuccessfull)) != null);
        assertEquals(name + "@new.example", text(s, R.id.EmailText));
        assertEquals(name + "@new.example", server.accounts.byName(name).email);
    }

    @Test
    public void anEmailChangeAnsweredWithAnErrorPageShowsTheRenameError() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = AppRun.start();
        String name = AccountsTest.createAccount(room, "secret1");
        Settings s = open(room).get();
        String before = text(s, R.id.EmailText);
        // AppRun.answer swaps the renameuser handler for one that returns an HTML error page, and
        // returns the previous handler.
        KeyboardServer.Handler own = AppRun.answer("renameuser", h -> r -> List.of("<html>", "<body>Internal Server Error</body></html>"));
        try {
            s.findViewById(R.id.EmailLayout).performClick();
            answer(s, name + "@new.example", s.getString(R.string.OK));
            until(() -> shown(s, s.getString(R.string.ErrorRenaming1)) != null);
        } finally {
            // Puts the previous handler back even when the wait fails, so the error page does not
            // answer later requests.
            server.on("renameuser", own);
        }
        // The row keeps the old address after the error.
        assertEquals(before, text(s, R.id.EmailText));
    }

    @Test
    public void feedbackOfEightWordsStartsAnEmailIntentWithTheAppsSubject() throws Exception {
        Room room = AppRun.start();
        room.onBackPressed();
        Settings s = open(room).get();
        shown(s, "Feedback").performClick();
        // A two-word text is refused with a message whose OK is pressed next; the nine-word text
        // then goes through.
        answer(s, "too short", "Send email \u2709");
        shown(s, s.getString(R.string.OK)).performClick();
        answer(s, "the app should keep my songs in a list", "Send email \u2709");

        // The mail goes out through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Request for Music Keyboard 11.75", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("the app should keep my songs in a list", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"info@feedback.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The selector's mailto: data limits the choice to mail apps, while the SEND intent itself
        // carries the subject, body and recipient.
        assertEquals("mailto:", mail.getSelector().getDataString());
    }

    @Test
    public void aboutProOpensTheProVersionsStorePageInThisFreeBuild() throws Exception {
        Room room = AppRun.start();
        room.onBackPressed();
        Settings s = open(room).get();
        // In this free build the Pro text is visible, and About Pro opens the store page of the
        // org.obvibex.keyboard package.
        assertEquals(View.VISIBLE, s.findViewById(R.id.ProVersionText).getVisibility());
        s.findViewById(R.id.AboutPro).performClick();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.obvibex.keyboard", store.getDataString());
    }

    /**
     * fields holds name and value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
     * The request is sent through the app's MultipartUtility to the endpoint built from the name,
     * so the server handler registered under that name answers, and finish returns its reply
     * lines.
     */
    private static List<String> post(String endpoint, String... fields) throws Exception {
        MultipartUtility m = new MultipartUtility("https://musickeys.example/keyboard/" + endpoint + "153326123.php", "UTF-8");
        for (int i = 0; i < fields.length; i += 2) m.addFormField(fields[i], fields[i + 1]);
        return m.finish();
    }
}
