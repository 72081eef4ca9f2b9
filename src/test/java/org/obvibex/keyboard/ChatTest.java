package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.ads.MultipartUtility;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.KeyboardServer;

/** J44-J48: friends, private messages, ignore, empty messages and profiles between two accounts. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static final String PW = "secret1";

    /** Makes an account on the server as the app's sign-up does (freeuser, then createaccount); returns its chat id. */
    static long account(String name) throws Exception {
        long id = Long.parseLong(post("freeuser", 0, "n", name).get(2));
        post("createaccount", 0, "n", name, "id", "" + id, "npw", LoginDialog.hashPasswordWithId(id, PW), "h", "", "user", "d" + id);
        return id;
    }

    static String name(String base) {
        return base + (int) (Math.random() * 1_000_000);
    }

    /** A request of the other account (cid), sent straight to the server. */
    static List<String> post(String endpoint, long cid, String... fields) throws Exception {
        MultipartUtility m = new MultipartUtility("https://server.example/keyboard/" + endpoint + "153326123.php", "UTF-8");
        if (cid > 0) {
            m.addFormField("cid", "" + cid);
            m.addFormField("npw", LoginDialog.hashPasswordWithId(cid, PW));
        }
        m.addFormField("ver", "306");
        for (int i = 0; i < fields.length; i += 2) m.addFormField(fields[i], fields[i + 1]);
        return m.finish();
    }

    /** The app now speaks for this account (as a log-in leaves it). */
    static void logIn(long id, String name) {
        Keyboard.instance.setTimeoutA(id);
        Keyboard.instance.setUserName2(name);
        Keyboard.instance.setCurrentFolder(PW);
    }

    /** The room's chat figures open the chat; its first load has arrived. */
    static Chat openChat(Room room) throws Exception {
        room.findViewById(R.id.RoomChat).performClick();
        Chat chat = Robolectric.buildActivity(Chat.class, AppRun.nextStarted(room)).setup().get();
        AppRun.settle(1500);
        return chat;
    }

    /** The last shown text view whose text starts with prefix, or null. */
    static TextView find(Activity a, String prefix) {
        return find(a.getWindow().getDecorView(), prefix, TextView.class);
    }

    static <T extends TextView> T find(View v, String prefix, Class<T> type) {
        T found = null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), prefix, type);
                if (t != null) found = t;
            }
        } else if (type.isInstance(v) && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) {
            found = type.cast(v);
        }
        return found;
    }

    static <T extends TextView> T find(Activity a, String prefix, Class<T> type) {
        return find(a.getWindow().getDecorView(), prefix, type);
    }

    static void click(Activity a, String prefix) throws Exception {
        TextView t = find(a, prefix);
        assertNotNull("no view " + prefix, t);
        t.performClick();
        AppRun.settle(1200);
    }

    /** The chat header's envelope: the friends list. */
    static void friends(Chat chat) throws Exception {
        ((ViewGroup) chat.findViewById(R.id.ChatHeader)).getChildAt(1).performClick();
        AppRun.run(100);
    }

    static Room startRoom() throws Exception {
        AppRun.server();
        Room room = AppRun.start();
        room.onBackPressed();
        return room;
    }

    @Test
    public void friendRequestAcceptedThenBothListsShowItUntilDeleted() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long a = account(an), b = account(bn);
        post("chatsend", b, "name", bn, "room", "xx", "cid2", "0", "type", "text", "msg", "Anyone here?");

        // Ann taps Bob's name in the world chat, then "Add friend" on his profile card.
        logIn(a, an);
        Chat chat = openChat(room);
        click(chat, bn + "   ");
        click(chat, "➕ Add friend");
        click(chat, "✉ Send request");
        assertNotNull(find(chat, chat.getString(R.string.FriendRequestSuccess)));

        logIn(b, bn);
        chat = openChat(room);
        friends(chat);
        assertNotNull(find(chat, an));
        click(chat, "✔ Accept");
        assertNull(find(chat, "✔ Accept"));
        assertNotNull(find(chat, an));

        logIn(a, an);
        chat = openChat(room);
        friends(chat);
        find(chat, bn).performLongClick();
        click(chat, "Remove");
        assertNotNull(find(chat, chat.getString(R.string.FriendDeleteSuccess)));
        assertEquals("[0, , , 0, 0, , 0, 0]", post("friendlist", b).toString());
    }

    @Test
    public void aPrivateMessageReachesTheFriend() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long a = account(an), b = account(bn);
        post("friendrequest", b, "cid2", "" + a, "name", bn, "name2", an, "msg", "Hi");
        post("friendaccept", a, "cid2", "" + b);

        logIn(a, an);
        Chat chat = openChat(room);
        friends(chat);
        click(chat, bn);
        EditText input = chat.findViewById(R.id.ChatInput);
        input.setText("See you at the concert");
        click(chat, "➤");
        assertEquals("", input.getText().toString());

        logIn(b, bn);
        chat = openChat(room);
        friends(chat);
        click(chat, "✉ (1) " + an + ": See you at the concert");
        assertNotNull(find(chat, "See you at the concert"));
        assertNotNull(find(chat, "✉ " + an));
    }

    @Test
    public void anIgnoredUsersMessagesHideUntilUnignored() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long a = account(an), b = account(bn);
        String spam = "Buy cheap gold " + b;
        post("chatsend", b, "name", bn, "room", "xx", "cid2", "0", "type", "text", "msg", spam);

        logIn(a, an);
        Chat chat = openChat(room);
        ((View) find(chat, bn + "   ").getParent()).performLongClick();
        AppRun.run(100);
        click(chat, "Ignore");
        assertNull(find(chat, spam));

        click(chat, "⚙");
        click(chat, "Unignore");
        assertNotNull(find(chat, spam));
    }

    @Test
    public void anEmptyMessageCannotBeSent() throws Exception {
        Room room = startRoom();
        String an = name("Ann");
        logIn(account(an), an);
        Chat chat = openChat(room);
        View send = chat.findViewById(R.id.ChatSend);
        EditText input = chat.findViewById(R.id.ChatInput);
        assertFalse(send.isEnabled());
        input.setText("   ");
        assertTrue(send.isEnabled());
        KeyboardServer server = AppRun.server();
        int before = server.seen.size();
        send.performClick();
        AppRun.settle(1000);
        for (String s : List.copyOf(server.seen).stream().skip(before).toList()) assertFalse(s, s.startsWith("chatsend"));
    }

    @Test
    public void anUploadedProfileShowsOnTheOtherAccount() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long a = account(an), b = account(bn);

        logIn(a, an);
        Chat chat = openChat(room);
        click(chat, "⚙");
        click(chat, "✎ Edit my profile");
        find(chat, "", EditText.class).setText("I play jazz piano");
        click(chat, "✔ Save");
        assertNotNull(find(chat, "Profile successfully updated!"));
        ((EditText) chat.findViewById(R.id.ChatInput)).setText("Hello all");
        click(chat, "➤");

        logIn(b, bn);
        chat = openChat(room);
        click(chat, an + "   ");
        assertNotNull(find(chat, "I play jazz piano"));
    }
}
