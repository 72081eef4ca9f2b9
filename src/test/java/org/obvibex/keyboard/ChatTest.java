package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.ads.MultipartUtility;
import app.popup.AppUtils;
import app.popup.SoundManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.KeyboardServer;
import stubs.storage.ExternalStorageProvider;

/** Friends, private messages, ignore, profiles, shared songs, voice and pictures between two accounts. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static final String PW = "secret1";

    /** Makes an account on the server as the app's sign-up does (freeuser, then createaccount); returns its chat id. */
    static long account(String name) throws Exception {
        // freeuser answers with lines, and the third is the new id. createaccount then claims that
        // id with the hashed password.
        long id = Long.parseLong(post("freeuser", 0, "n", name).get(2));
        post("createaccount", 0, "n", name, "id", "" + id, "npw", LoginDialog.hashPasswordWithId(id, PW), "h", "", "user", "d" + id);
        return id;
    }

    static String name(String base) {
        // A random suffix of up to six digits keeps names apart across tests that share one
        // server.
        return base + (int) (Math.random() * 1_000_000);
    }

    /** A request of the other account (cid), sent straight to the server. */
    static List<String> post(String endpoint, long cid, String... fields) throws Exception {
        MultipartUtility m = new MultipartUtility("https://server.example/keyboard/" + endpoint + "153326123.php", "UTF-8");
        // With cid 0 the request carries no credentials. Otherwise the id and the hash of PW sign
        // it, as the app signs its own.
        if (cid > 0) {
            m.addFormField("cid", "" + cid);
            m.addFormField("npw", LoginDialog.hashPasswordWithId(cid, PW));
        }
        m.addFormField("ver", "306");
        // Fields come as name and value pairs; an odd count throws at the last name.
        for (int i = 0; i < fields.length; i += 2) m.addFormField(fields[i], fields[i + 1]);
        return m.finish();
    }

    /** The app now speaks for this account (as a log-in leaves it). */
    static void logIn(long id, String name) {
        Keyboard.instance.setChatId(id);
        Keyboard.instance.setUsername(name);
        Keyboard.instance.setPassword(PW);
    }

    /** The room's chat figures open the chat; its first load has arrived. */
    static Chat openChat(Room room) throws Exception {
        room.findViewById(R.id.RoomChat).performClick();
        // The chat is built from the intent the room started, so it gets that intent's extras.
        Chat chat = Robolectric.buildActivity(Chat.class, AppRun.nextStarted(room)).setup().get();
        AppRun.settle(1500);
        return chat;
    }

    /** The last shown text view whose text starts with prefix, or null. */
    static TextView find(Activity a, String prefix) {
        return find(a.getWindow().getDecorView(), prefix, TextView.class);
    }

    /**
     * Only non-group views are tested, and the last shown match in tree order is kept, so the
     * newest message wins. An empty prefix matches any shown view of the type.
     */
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

    /** The account from asks to be the friend of the account to, straight on the server. */
    static void friendRequest(long from, String fromName, long to, String toName) throws Exception {
        post("friendrequest", from, "cid2", "" + to, "name", fromName, "name2", toName, "msg", "Hi");
    }

    /** Two accounts that are friends: {a, b}. */
    static long[] friendsAB(String an, String bn) throws Exception {
        long a = account(an), b = account(bn);
        // Bob asks and Ann accepts, so the accept is sent as a with cid2 b.
        friendRequest(b, bn, a, an);
        post("friendaccept", a, "cid2", "" + b);
        return new long[] {a, b};
    }

    /** Logs in as id and opens, from the friends list, the entry that starts with entry. */
    static Chat privateChat(Room room, long id, String name, String entry) throws Exception {
        logIn(id, name);
        Chat chat = openChat(room);
        friends(chat);
        click(chat, entry);
        return chat;
    }

    /** Runs the app until c holds, for at most about 5 s of real time. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // The bound is wall-clock time, apart from the shadow clock the settles move. The
        // condition is checked once more after the loop, so the final state decides.
        for (long end = System.currentTimeMillis() + 5000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) AppRun.settle(40);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void friendRequestAcceptedThenBothListsShowItUntilDeleted() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long a = account(an), b = account(bn);
        // A message to room "xx" with cid2 0 shows in the world chat, where Ann finds Bob's name.
        post("chatsend", b, "name", bn, "room", "xx", "cid2", "0", "type", "text", "msg", "Anyone here?");

        // Ann taps Bob's name in the world chat, then "Add friend" on his profile card.
        logIn(a, an);
        Chat chat = openChat(room);
        // Names in the chat show followed by three spaces.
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
        // Bob's friend list on the server no longer holds Ann.
        assertEquals("[0, , , 0, 0, , 0, 0]", post("friendlist", b).toString());
    }

    @Test
    public void aPrivateMessageReachesTheFriend() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long[] ab = friendsAB(an, bn);

        Chat chat = privateChat(room, ab[0], an, bn);
        EditText input = chat.findViewById(R.id.ChatInput);
        input.setText("See you at the concert");
        click(chat, "➤");
        assertEquals("", input.getText().toString());

        chat = privateChat(room, ab[1], bn, "✉ (1) " + an + ": See you at the concert");
        assertNotNull(find(chat, "See you at the concert"));
        assertNotNull(find(chat, "✉ " + an));

        // Bob's two minutes in the chat go out with the statistics the room sends once it is left.
        int[] stats = AppRun.server().rewards.statistics.computeIfAbsent(Keyboard.instance.getDeviceSerial(), k -> new int[3]);
        int before = stats[1];
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        chat.onPause();
        room.onPause();
        room.onStop();
        until(() -> stats[1] >= before + 120);
    }

    @Test
    public void anIgnoredUsersMessagesHideUntilUnignored() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long a = account(an), b = account(bn);
        // Bob's id in the text makes it unique to this run.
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

    /** The waving figure the room shows, or null. */
    static View waving(Room room) {
        for (int id : new int[] {R.id.RoomWaving1, R.id.RoomWaving2}) if (room.findViewById(id).getVisibility() == View.VISIBLE) return room.findViewById(id);
        return null;
    }

    @Test
    public void theRoomWavesAtANewWorldMessageUntilTheChatIsRead() throws Exception {
        Room room = startRoom();
        String bn = name("Bob");
        long b = account(bn);
        post("chatsend", b, "name", bn, "room", "xx", "cid2", "0", "type", "text", "msg", "Who plays tonight?");
        until(() -> {
            AppRun.run(200); // the room's chat poll, every 2 s and more
            return waving(room) != null;
        });

        // The figure opens the world chat over the stopped room; Back restarts the room.
        waving(room).performClick();
        // The room pauses before the chat starts and stops after it, as Android orders one
        // activity opening over another.
        room.onPause();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, AppRun.nextStarted(room)).setup();
        room.onStop();
        AppRun.settle(1500);
        assertNotNull(find(chat.get(), "Who plays tonight?"));
        chat.pause();
        // The room restarts before the chat stops and is destroyed, the order of Back.
        room.onStart();
        room.onResume();
        chat.stop().destroy();
        assertNull(waving(room));
        // After a poll interval of more than 2 s, the read message still does not make the room
        // wave.
        AppRun.run(2100);
        AppRun.settle(1000);
        assertNull(waving(room));

        // Only a new message makes the room wave again.
        post("chatsend", b, "name", bn, "room", "xx", "cid2", "0", "type", "text", "msg", "Anyone?");
        until(() -> {
            AppRun.run(200);
            return waving(room) != null;
        });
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
        // Blank text enables Send, but the click must still send no chatsend request after the
        // count taken before it.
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
        // The picture button has the size the picture loads at.
        View picture = ((ViewGroup) find(chat, "Tap the picture").getParent()).getChildAt(0);
        // The button is 60 dp wide, the size the picture loads at.
        assertEquals(Keyboard.instance.dpToPx(60), picture.getLayoutParams().width);
        find(chat, "", EditText.class).setText("I play jazz piano");
        click(chat, "✔ Save");
        assertNotNull(find(chat, "Profile successfully updated!"));
        ((EditText) chat.findViewById(R.id.ChatInput)).setText("Hello all");
        click(chat, "➤");
        // A like of Ann's song: her card shows her rank in the charts of her country.
        KeyboardServer server = AppRun.server();
        // One like for Ann's only song ranks her first in her country's charts.
        long song = server.charts.publish(server.accounts.users.get(a), "Waltz", "us", ChartsTest.SONG, null).id;
        post("chartsrating", 0, "id", "" + song, "r", "1", "user", "fan");

        logIn(b, bn);
        chat = openChat(room);
        click(chat, an + "   ");
        assertNotNull(find(chat, "I play jazz piano"));
        assertNotNull(find(chat, "#1 " + chat.getString(R.string.ChartsOf) + " "));
    }

    @Test
    public void aSquareProfilePictureIsPreviewedAndACancelledOneKeepsTheConfirmed() throws Exception {
        Chat chat = editMyProfile();
        ImageView button = (ImageView) ((ViewGroup) find(chat, "Tap the picture").getParent()).getChildAt(0);
        // A photo already of the picture's 650 x 650: previewed, and OK puts it on the button.
        pick(chat, button, "square.png", 650, 650);
        assertNotNull(find(chat, chat.getString(R.string.rotate)));
        click(chat, "✔ OK");
        // The confirmed bitmap stays in use on the button and must not be recycled.
        Bitmap confirmed = ((BitmapDrawable) button.getDrawable()).getBitmap();
        assertFalse(confirmed.isRecycled());
        // Another photo, cancelled in its preview: Save sends the confirmed one (Robolectric notes a
        // compress in the bitmap's description).
        pick(chat, button, "other.png", 880, 660);
        click(chat, chat.getString(R.string.Cancel));
        click(chat, "✔ Save");
        assertTrue(shadowOf(confirmed).getDescription().contains("compressed"));
    }

    /** Ann, logged in, in her chat with her profile's editor open. */
    static Chat editMyProfile() throws Exception {
        Room room = startRoom();
        String an = name("Ann");
        logIn(account(an), an);
        Chat chat = openChat(room);
        click(chat, "⚙");
        click(chat, "✎ Edit my profile");
        return chat;
    }

    /** Answers the picker that button opens with a photo of the given size. */
    static void pick(Chat chat, View button, String name, int width, int height) {
        // Robolectric's MediaStore.getBitmap makes a blank bitmap of the size hinted for the Uri.
        Uri photo = Uri.fromFile(new File(chat.getCacheDir(), name));
        // The hint is set before the click, so the picked photo gets that size.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, width, height);
        button.performClick();
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photo));
        AppRun.run(200);
    }

    @Test
    public void aSharedSongReachesTheFriendAndPlays() throws Exception {
        Room room = startRoom();
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.info());
        File folder = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings");
        folder.mkdirs();
        String events = "P\n40\n1.0\n1010\n0\n12.0\n0\n0\n0\n0\n0\nS\n40\n12.0\n65000\n0";
        Files.write(new File(folder, "Tune.sav").toPath(), ("36\n11.75\n120\n2\n" + events + "\n120\n120\n0\n").getBytes());
        String an = name("Ann"), bn = name("Bob");
        long[] ab = friendsAB(an, bn);

        // Ann shares it: the keyboard asks for the recordings folder, then lists its songs.
        Chat chat = privateChat(room, ab[0], an, bn);
        click(chat, "♫");
        click(chat, chat.getString(R.string.yes));
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("MusicKeyboard/Recordings")));
        AppRun.run(200);
        click(chat, "Tune");
        until(() -> find(chat, "▶ Tune") != null);

        Chat bob = privateChat(room, ab[1], bn, "✉ (1) " + an);
        click(bob, "▶ Tune");
        until(() -> bob.getSongPlayers()[bob.getSongPlayerIndex()].playing.get());
        List<String> loaded = new ArrayList<>();
        for (EventRecorder.RecordedEvent e : bob.getSongPlayers()[bob.getSongPlayerIndex()].events) loaded.add(e.serialize());
        // The player holds exactly the file's events, serialized and joined by newlines; the lines
        // around them are not events.
        assertEquals(events, String.join("\n", loaded));
        assertNotNull(find(bob, "■ Tune"));

        // Stopped, it shows ▶ again, and a tap plays it again.
        EventRecorder first = bob.getSongPlayers()[bob.getSongPlayerIndex()];
        click(bob, "■ Tune");
        until(() -> !first.playing.get() && find(bob, "▶ Tune") != null);
        click(bob, "▶ Tune");
        until(() -> bob.getSongPlayers()[bob.getSongPlayerIndex()].playing.get() && find(bob, "■ Tune") != null);
    }

    @Test
    public void aVoiceMessageIsRecordedSentAndPlaysForTheFriend() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long[] ab = friendsAB(an, bn);
        shadowOf(room.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));

        // Ann holds the microphone button for a second; Robolectric's recorder writes no file, so
        // the test writes the recorder's output file as the microphone would.
        Chat chat = privateChat(room, ab[0], an, bn);
        TextView mic = find(chat, "\uD83C\uDFA4");
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The recorder is read from a static field of SoundManager by reflection, so renaming that
        // field breaks this test.
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(SoundManager.class, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        byte[] voice = "a second of speech".getBytes();
        Files.write(new File(rec.getOutputPath()).toPath(), voice);
        AppRun.run(1000);
        // The same down time with the clock moved on 1000 ms makes the hold last a second.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        until(() -> find(chat, "▶ Voice message") != null);

        // Ann taps her own, then Bob his (this device's copy deleted, as his device has none):
        // each is downloaded, decrypted, played.
        List<stubs.server.Community.Message> sent = AppRun.server().community.messages;
        // The message text after its first 7 characters names the file, and its cache copy adds
        // ".mp4".
        String path = room.getCacheDir().getPath() + "/" + sent.get(sent.size() - 1).text.substring(7) + ".mp4";
        // Robolectric's player prepares only sources with registered media info; this one lasts 60
        // s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        click(chat, "▶ Voice message");
        assertPlays(chat, players, path, voice);
        SoundManager.stopPlayback();
        // Deleting the copy makes Bob's tap download and decrypt it again.
        new File(path).delete();
        Chat bob = privateChat(room, ab[1], bn, "✉ (1) " + an);
        click(bob, "▶ Voice message");
        assertPlays(bob, players, path, voice);
    }

    @Test
    public void aVoiceMessageOrPictureStillDownloadingIsLeftToThatDownload() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long[] ab = friendsAB(an, bn);
        // Ann sends a voice message and a picture, encrypted for the chat's two names as her app does.
        File upload = new File(room.getFilesDir(), "upload.bin");
        // The content is encrypted with both names, so either side can decrypt it.
        byte[] sent = KeyboardState.privateFileCipher(javax.crypto.Cipher.ENCRYPT_MODE, "forty bytes of a message, voice or photo".getBytes(), an, bn);
        Files.write(upload.toPath(), sent);
        List<File> partial = new ArrayList<>();
        for (String type : new String[] {"voice", "picture"}) {
            MultipartUtility m = new MultipartUtility("https://server.example/keyboard/chatsend153326123.php", "UTF-8");
            for (String[] f : new String[][] {{"cid", "" + ab[0]}, {"npw", LoginDialog.hashPasswordWithId(ab[0], PW)}, {"cid2", "" + ab[1]}, {"type", type}})
                m.addFormField(f[0], f[1]);
            m.addFilePart("userfile", upload);
            assertEquals(List.of("1"), m.finish());
            // Bob's download of it has begun and is still waiting for all but the first bytes.
            List<stubs.server.Community.Message> all = AppRun.server().community.messages;
            // The message text without its leading bracketed tag is the file name.
            String file = all.get(all.size() - 1).text.replaceFirst("\\[\\w+]", "");
            // A URL listed in pendingDownloads counts as a download still running.
            AppUtils.pendingDownloads.add("https://musickeys.example/keyboard/" + (type.equals("voice") ? "privatevoice/" : "privatefiles/") + file);
            partial.add(new File(room.getCacheDir(), file));
            // Only the first 16 bytes are written, as a download halfway through leaves them.
            Files.write(partial.get(partial.size() - 1).toPath(), java.util.Arrays.copyOf(sent, 16));
        }

        // Bob's chat shows both again, and he taps the voice message: neither touches the files
        // the downloads are writing, nor reports a failure.
        Chat bob = privateChat(room, ab[1], bn, "✉ (2) " + an);
        click(bob, "▶ Voice message");
        assertNull(find(bob, "Could not download"));
        assertNull(picture(bob).getDrawable());
        for (File f : partial) {
            // Still 16 bytes: nothing rewrote the file.
            assertEquals(16, f.length());
            assertFalse(new File(f.getPath() + ".mp4").exists() || new File(f.getPath() + ".jpg").exists());
        }
        // The static list would outlast this test.
        AppUtils.pendingDownloads.clear();
    }

    static void assertPlays(Chat chat, List<ShadowMediaPlayer> players, String path, byte[] voice) throws Exception {
        until(() -> find(chat, "■ Playing") != null);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(new String(voice), new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void aPickedPictureIsSentAndShowsForTheFriend() throws Exception {
        Room room = startRoom();
        String an = name("Ann"), bn = name("Bob");
        long[] ab = friendsAB(an, bn);
        Chat chat = privateChat(room, ab[0], an, bn);
        // An 880 x 660 photo. Robolectric's MediaStore.getBitmap does not read the file: it makes a
        // blank bitmap of the size hinted for the Uri.
        File photo = new File(chat.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(880, 660, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(photo), 880, 660);

        click(chat, "\uD83D\uDDBC");
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppRun.run(200);
        click(chat, "✔ Send");

        // Ann's chat and then Bob's (this device's copy deleted, as his device has none) show it,
        // shrunk to the chat's 800 pixels on its long side.
        assertShown(chat);
        List<stubs.server.Community.Message> sent = AppRun.server().community.messages;
        // The text after 9 characters names the picture. Deleting its ".jpg" makes Bob's chat
        // download it.
        new File(chat.getCacheDir(), sent.get(sent.size() - 1).text.substring(9) + ".jpg").delete();
        assertShown(privateChat(room, ab[1], bn, "✉ (1) " + an));
    }

    static void assertShown(Chat chat) throws Exception {
        until(() -> picture(chat) != null && picture(chat).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) picture(chat).getDrawable()).getBitmap();
        // 880 x 660 shrunk to 800 on the long side gives 660 * 800 / 880 = 600.
        assertEquals(800, shown.getWidth());
        assertEquals(600, shown.getHeight());
    }

    /** The last picture in the open chat, or null. */
    static ImageView picture(Chat chat) {
        ViewGroup list = chat.findViewById(R.id.ChatMessages);
        // Rows are searched from the last, and the first ImageView in a row is returned.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++)
                if (((ViewGroup) row).getChildAt(j) instanceof ImageView) return (ImageView) ((ViewGroup) row).getChildAt(j);
        }
        return null;
    }
}
