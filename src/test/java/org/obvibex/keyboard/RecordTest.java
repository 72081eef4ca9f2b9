/*
 * Robolectric tests of the keyboard screen's recorder: recording with or without a count-in,
 * saving through a documents provider into a picked folder, loading, playing back, and edge cases
 * of the saved files. openKeyboard registers the stub storage provider, makes FOLDER, starts the
 * room and opens Main, then stores main and widget in static fields that touch, tap, panel, key,
 * click and pickFolder all use, so it runs first in most tests; the count-in test sets up the same
 * state itself. Recorder slot 0 records and slot 1 plays; record and played return their events
 * serialized, so takes compare as lists of strings. Several tests write .sav files by hand to
 * drive the loader.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import app.popup.AppUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import stubs.storage.ExternalStorageProvider;

/** Record with count-in, save into the picked folder, list, load and play back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class RecordTest {
    // The folder the user picks; external storage is new in each test.
    static File FOLDER;

    /**
     * Set by openKeyboard or by the count-in test; static, so they still hold the previous test's
     * screen until set again.
     */
    static Main main;
    static KeyboardWidget widget;

    /** Opens the keyboard from the room's piano, with the system's documents provider in place. */
    static KeyboardWidget openKeyboard() throws Exception {
        // Registered again in each test, as external storage is new each time.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.info());
        FOLDER = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings");
        FOLDER.mkdirs();
        Room room = AppRun.start();
        room.onBackPressed();
        room.findViewById(R.id.RoomKeyboard).performClick();
        // The room's keyboard button starts Main; that intent is used to build it.
        main = Robolectric.buildActivity(Main.class, AppRun.nextStarted(room)).setup().get();
        AppRun.settle(300);
        // The widget is the first child of the content view's first child.
        widget = (KeyboardWidget) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return widget;
    }

    static void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(WidgetButton b) {
        // Down and up at the centre of the button's rectangle, then 100 ms of clock.
        touch(MotionEvent.ACTION_DOWN, b.left + b.width / 2f, b.top + b.height / 2f);
        touch(MotionEvent.ACTION_UP, b.left + b.width / 2f, b.top + b.height / 2f);
        AppRun.run(100);
    }

    /** Taps the panel button at design x (REC 28, PLAY 82, EDIT 136; row y 50). */
    static void panel(int x) {
        // Design coordinates are scaled to pixels; the scaled offsets of 24 and 14 move the touch
        // from the button's corner into it.
        float px = widget.scaleX(x) + widget.scaleSize(24), py = widget.scaleY(50) + widget.scaleSize(14);
        touch(MotionEvent.ACTION_DOWN, px, py);
        touch(MotionEvent.ACTION_UP, px, py);
        AppRun.run(100);
    }

    /** Plays the white key n (from the left) for ms. */
    static void key(int n, long ms) throws InterruptedException {
        // White keys are 22 design units wide, so key n's centre is 22 * (n + 0.5): key 2 gives 55
        // before scaling. y is 5 px above the widget's bottom.
        float x = widget.scaleSize(22) * (n + 0.5f), y = widget.getHeight() - 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The key is held for ms of app clock between down and up.
        AppRun.run(ms);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Clicks the popup button with this text; false when there is none. */
    static boolean click(Activity a, String text) {
        List<View> found = new ArrayList<>();
        // Text search matches case-insensitively on containment, so the loop below keeps only
        // Buttons with exactly this text.
        a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
            v.performClick();
            // 500 ms of clock lets the click's effects run.
            AppRun.run(500);
            return true;
        }
        return false;
    }

    /** Grants the recordings folder when asked: yes on the app's question, then the folder picker's answer. */
    static void pickFolder() {
        // With no yes button, no question was asked and nothing is picked.
        if (!click(main, main.getString(R.string.yes))) return;
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        // The picker's answer is the tree Uri the stub provider gives for the recordings folder.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("MusicKeyboard/Recordings")));
    }

    /** REC, the folder picked when asked, count-in, the white keys played, REC again. */
    static List<String> record(int... keys) throws Exception {
        panel(28);
        pickFolder();
        // In steps: a redraw the keyboard asks for holds the count-in's beats back until a frame runs.
        for (int i = 0; i < 21; i++) AppRun.run(100);
        EventRecorder rec = widget.getRecorder()[0];
        assertTrue(rec.isRecording());
        // Each key is held for 200 ms.
        for (int k : keys) key(k, 200);
        panel(28);
        List<String> events = new ArrayList<>();
        for (EventRecorder.RecordedEvent e : rec.events) events.add(e.serialize());
        return events;
    }

    static List<String> played() {
        List<String> events = new ArrayList<>();
        for (EventRecorder.RecordedEvent e : widget.getRecorder()[1].events) events.add(e.serialize());
        return events;
    }

    @Test
    public void recordsWithCountInSavesAsNewFileLoadsAndPlaysItBack() throws Exception {
        openKeyboard();
        List<String> recorded = record(2, 4);
        // The tomlow sound was played during REC's steps, which include the count-in.
        assertTrue(KeysTest.played(R.raw.tomlow));
        // Two keys give four events.
        assertEquals(4, recorded.size());
        KeyboardDisplay d = widget.getKeyboardDisplay();
        assertEquals(KeyboardDisplay.Mode.AFTERRECORDING, d.getMode());
        tap(d.displayOK);
        // The save popup's OK stores the take as a new file in FOLDER.
        assertTrue(click(main, main.getString(R.string.OK)));
        assertEquals(KeyboardDisplay.Mode.SAVED, d.getMode());
        File saved = new File(FOLDER, "R1.sav");
        panel(82);
        assertEquals(KeyboardDisplay.Mode.PLAY, d.getMode());
        // Cleared so that only playback's sounds are counted below.
        KeysTest.pool().clearPlayed();
        tap(d.displayOK);
        // The player's events match the recording as soon as playback starts.
        assertEquals(recorded, played());
        EventRecorder player = widget.getRecorder()[1];
        assertTrue(player.playing.get());
        // The notes sound again at their times, then the playback ends by itself. The clock moves
        // in small steps: the sound thread drops a note it takes up 170 ms after its time.
        for (int i = 0; i < 150 && player.playing.get(); i++) {
            AppRun.run(10);
            Thread.sleep(40);
        }
        assertFalse(player.playing.get());
        // Both notes, at the pitches they were recorded at.
        java.util.List<ShadowSoundPool.Playback> notes = KeysTest.pool().getResourcePlaybacks(R.raw.instrumentpremiumpianoc1);
        assertEquals(2, notes.size());
        // Key 2 lies left of key 4, so its note plays at the lower rate.
        assertTrue(notes.get(0).rate < notes.get(1).rate);
    }

    @Test
    public void anOverdubWhileARecordingPlaysKeepsBothTakesApart() throws Exception {
        openKeyboard();
        List<String> first = record(2);
        KeyboardDisplay d = widget.getKeyboardDisplay();
        tap(d.displayOK);
        assertTrue(click(main, main.getString(R.string.OK)));
        panel(82);
        tap(d.displayOK);
        assertTrue(widget.getRecorder()[1].playing.get());
        // REC while it plays: the new take goes to the next block of channels, merged with the old.
        List<String> merged = record(4);
        assertEquals(4, merged.size());
        assertTrue(merged.containsAll(first));
        // A channel above 1000 marks the new take's block.
        assertTrue(widget.getRecorder()[0].events.stream().anyMatch(e -> e.channel > 1000));
    }

    @Test
    public void overwritingARowKeepsOneFileWithTheNewTake() throws Exception {
        openKeyboard();
        record(1, 2, 3);
        KeyboardDisplay d = widget.getKeyboardDisplay();
        tap(d.displayOK);
        assertTrue(click(main, main.getString(R.string.OK)));
        // 2.1 s of clock passes between the first save and the next take.
        AppRun.settle(2100);
        List<String> second = record(5);
        // Up then OK picks the row of the file already saved, which the new take overwrites.
        tap(d.displayUp);
        tap(d.displayOK);
        assertTrue(click(main, main.getString(R.string.OK)));
        // The folder still holds a single file.
        assertEquals(1, FOLDER.list().length);
        panel(82);
        tap(d.displayOK);
        assertEquals(second, played());
    }

    @Test
    public void theSaveAsNameDropsCharactersFileNamesRefuse() throws Exception {
        openKeyboard();
        record(1);
        tap(widget.getKeyboardDisplay().displayOK);
        android.widget.EditText name = (android.widget.EditText) ((List<View>) (List) findAll(main, android.widget.EditText.class)).get(0);
        name.setText("");
        // Each character is appended as if typed; "?", "/" and ":" are dropped, leaving "MyS".
        for (String c : new String[] {"M", "y", "?", "/", ":", "S"}) name.getText().append(c);
        assertEquals("MyS", name.getText().toString());
        assertTrue(click(main, main.getString(R.string.OK)));
        // The file name is the filtered text with ".sav".
        assertTrue(new File(FOLDER, "MyS.sav").exists());
    }

    static List<View> findAll(Activity a, Class<?> type) {
        // Depth first with an explicit stack, the decor view itself included; the last child
        // pushed is visited first, so siblings come out last to first.
        List<View> out = new ArrayList<>();
        ArrayList<View> stack = new ArrayList<>();
        stack.add(a.getWindow().getDecorView());
        while (!stack.isEmpty()) {
            View v = stack.remove(stack.size() - 1);
            if (type.isInstance(v)) out.add(v);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stack.add(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    @Test
    public void countInOffInSettingsStartsRecordingAtOnceWithMetronomeClicks() throws Exception {
        Room room = AppRun.start();
        room.onBackPressed();
        room.findViewById(R.id.RoomSettings).performClick();
        org.robolectric.android.controller.ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class, AppRun.nextStarted(room)).setup();
        Settings settings = screen.get();
        // Turns the count-in off.
        settings.findViewById(R.id.SettingsDisableCountdown).performClick();
        List<View> plus = new ArrayList<>();
        for (View b : findAll(settings, Button.class)) if ("+".contentEquals(((Button) b).getText())) plus.add(b);
        // The third "+" found in findAll's order, children visited last to first.
        plus.get(2).performClick();
        screen.pause().stop().destroy();
        // The provider is registered here, as openKeyboard is not used in this test.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.info());
        room.findViewById(R.id.RoomKeyboard).performClick();
        main = Robolectric.buildActivity(Main.class, AppRun.nextStarted(room)).setup().get();
        AppRun.settle(300);
        widget = (KeyboardWidget) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        KeysTest.pool().clearPlayed();
        panel(28);
        pickFolder();
        // Only 50 ms of clock: recording must already run, with no start pending.
        AppRun.run(50);
        EventRecorder rec = widget.getRecorder()[0];
        assertTrue(rec.isRecording() && !rec.pendingStart);
        // The ridebell sound was played, the metronome's click.
        assertTrue(KeysTest.played(R.raw.ridebell));
    }

    @Test
    public void aRecordingWithAnUnknownInstrumentIsRefusedWhole() throws Exception {
        openKeyboard();
        // The first note names instrument 9999, which this app lacks; the second is sound.
        String note = "P\n1\n1.0\n%d\n0\n13.0\n0\n0\n0\n0\n0\n";
        java.nio.file.Files.write(new File(FOLDER, "Other.sav").toPath(),
                ("36\n11.75\n120\n2\n" + String.format(note, 9999) + String.format(note, 1020) + "120\n120\n0\n").getBytes());
        panel(82);
        pickFolder();
        tap(widget.getKeyboardDisplay().displayOK);
        EventRecorder player = widget.getRecorder()[1];
        // The player holds no events and is not playing, so the sound second event was not kept
        // either.
        assertEquals(0, player.events.size());
        assertFalse(player.playing.get());
    }

    @Test
    public void aLoadStoppedFromAnotherThreadAddsNoEventsAfterwards() throws Exception {
        openKeyboard();
        StringBuilder song = new StringBuilder("36\n11.75\n120\n200000\n");
        // 200000 events, each three lines, with i in the third, so loading takes long enough to be
        // stopped while it runs.
        for (int i = 0; i < 200000; i++) song.append("A\n1\n").append(i).append('\n');
        File file = new File(FOLDER, "Long.sav");
        java.nio.file.Files.write(file.toPath(), (song + "120\n120\n0\n").getBytes());
        EventRecorder player = widget.getRecorder()[1];
        Thread load = new Thread(() -> {
            try {
                player.loadFromUri(main, file.getPath(), "", -1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        load.start();
        while (player.events.isEmpty()) Thread.sleep(1);
        player.stopRecording(); // the UI's stop clears the list while the file still loads
        load.join();
        // No event was added after the stop cleared the list.
        assertEquals(0, player.events.size());
    }

    @Test
    public void aSaveIntoAFolderThatRefusesTheNewFileFailsAndKeepsTheTake() throws Exception {
        openKeyboard();
        record(1);
        tap(widget.getKeyboardDisplay().displayOK);
        // The picked folder was removed meanwhile: the documents provider creates no file in it.
        assertTrue(FOLDER.delete());
        // Called directly: creating the file in the removed folder fails and it returns false.
        assertFalse(widget.getRecorder()[0].saveToNewFile(main, "MusicKeyboard/Recordings/", Keyboard.instance.getStoragePath(), "R1.sav"));
        assertTrue(click(main, main.getString(R.string.OK)));
        assertFalse(new File(FOLDER, "R1.sav").exists());
        // Not shown as saved: the take stays for another try.
        assertEquals(KeyboardDisplay.Mode.AFTERRECORDING, widget.getKeyboardDisplay().getMode());
        // The take keeps both events of its one key.
        assertEquals(2, widget.getRecorder()[0].events.size());
    }

    @Test
    public void anEmptyRecordingLoadsAndPlaysWithoutNotes() throws Exception {
        openKeyboard();
        // A file whose event count is 0.
        java.nio.file.Files.write(new File(FOLDER, "Empty.sav").toPath(), "36\n11.75\n120\n0\n120\n120\n0\n".getBytes());
        panel(82);
        pickFolder();
        KeyboardDisplay d = widget.getKeyboardDisplay();
        assertEquals(KeyboardDisplay.Mode.PLAY, d.getMode());
        tap(d.displayOK);
        EventRecorder player = widget.getRecorder()[1];
        assertEquals(0, player.events.size());
        AppRun.settle(300);
        // Playing nothing leaves the display in PLAY mode.
        assertEquals(KeyboardDisplay.Mode.PLAY, d.getMode());
    }

    @Test
    public void negativeNumbersInAFileReadBackTheSameAndReadingLeavesNoFileOpen() throws Exception {
        Room room = AppRun.start();
        AppUtils.FileHelper out = AppUtils.FileHelper.openFileForWriting(room, "numbers.bin");
        // Little endian, (short) -1 writes bytes -1, -1.
        out.writeUnsignedShortLittleEndian((short) -1);
        // Each -3 writes -3, -1, -1, -1, low byte first.
        out.writeUnsignedInt(-3);
        out.writeUnsignedInt(-3);
        // Big endian, (short) -2 writes -1, -2, so twelve bytes in all.
        out.writeShortBigEndian((short) -2);
        out.close();
        assertArrayEquals(new byte[] {-1, -1, -3, -1, -1, -1, -3, -1, -1, -1, -1, -2}, java.nio.file.Files.readAllBytes(room.getFileStreamPath("numbers.bin").toPath()));
        // Read back many times: a reader once closed holds no file open (each is kept, so that no
        // collection closes its files).
        List<AppUtils.FileHelper> readers = new ArrayList<>();
        // Open descriptors of this process, counted through /proc/self/fd on Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 40; i++) {
            AppUtils.FileHelper in = AppUtils.FileHelper.openFileForReading(room, "numbers.bin");
            assertEquals(-1, in.readShort());
            // The same four bytes read unsigned give 2^32 - 3, 4294967293, and read signed give
            // -3.
            assertEquals(4294967293L, in.readUnsignedInt());
            assertEquals(-3, in.readSignedInt());
            in.close();
            readers.add(in);
        }
        // 40 opened and closed readers leave fewer than 10 extra descriptors open.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
