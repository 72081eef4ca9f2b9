package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import app.popup.SoundManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.Accounts;
import stubs.server.KeyboardServer;

/** Keys played through SoundThread, the instrument display, dual layer, live effects. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class KeysTest {

    /** Opens the keyboard from the room's piano, as the user does after closing the log-in dialog. */
    static KeyboardWidget openKeyboard() throws Exception {
        // The static onBackPressed closes the log-in dialog that start leaves open, so the piano
        // click below reaches the room.
        Room room = AppRun.start();
        room.onBackPressed();
        return openKeyboard(room);
    }

    /** Opens the keyboard from this room's piano. */
    static KeyboardWidget openKeyboard(Room room) throws Exception {
        room.findViewById(R.id.RoomKeyboard).performClick();
        // Main is built from the intent the piano click started, not from a fresh one.
        Main main = Robolectric.buildActivity(Main.class, AppRun.nextStarted(room)).setup().get();
        AppRun.settle(300);
        // The play list is swapped before any key is touched, so no early play is lost to the old
        // list.
        pool();
        // The widget is the first child of the content view's first child; a change in Main's
        // layout nesting breaks this cast.
        return (KeyboardWidget) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static void touch(KeyboardWidget w, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; one pointer only.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Taps a display button (its own bounds). */
    static void tap(KeyboardWidget w, WidgetButton b) {
        touch(w, MotionEvent.ACTION_DOWN, b.left + b.width / 2f, b.top + b.height / 2f);
        touch(w, MotionEvent.ACTION_UP, b.left + b.width / 2f, b.top + b.height / 2f);
    }

    /** Taps a panel button at its design position x, y (width w) on the 480 x 320 plan. */
    static void tapPanel(KeyboardWidget w, int x, int y, int width) {
        // Horizontally centred; vertically 0.3 of the scaled width below the top. For example, x
        // 348 and width 40 give scaleX(348) + scaleSize(40) / 2.
        float px = w.scaleX(x) + w.scaleSize(width) / 2, py = w.scaleY(y) + w.scaleSize(width) * 0.3f;
        touch(w, MotionEvent.ACTION_DOWN, px, py);
        touch(w, MotionEvent.ACTION_UP, px, py);
    }

    /** The pool's shadow; its list of plays is swapped for one that several sound threads may add to at once. */
    static synchronized ShadowSoundPool pool() {
        ShadowSoundPool pool = shadowOf(SoundManager.soundPool);
        List<?> plays = ReflectionHelpers.getField(pool, "playedSounds");
        // The copy keeps plays already recorded; once swapped, later calls leave it alone.
        if (!(plays instanceof CopyOnWriteArrayList)) ReflectionHelpers.setField(pool, "playedSounds", new CopyOnWriteArrayList<>(plays));
        return pool;
    }

    /** Waits (real time, the sound thread runs on its own) until the resource was played. */
    static boolean played(int res) throws InterruptedException {
        // At most 250 waits of 20 ms, about 5 s of real time.
        for (int i = 0; i < 250 && !pool().wasResourcePlayed(res); i++) Thread.sleep(20);
        return pool().wasResourcePlayed(res);
    }

    /** Chooses instrument index i with the display's next button, in the display's current layer mode. */
    static void choose(KeyboardWidget w, java.util.function.IntSupplier current, int i) {
        while (current.getAsInt() != i) tap(w, w.getKeyboardDisplay().displayRight);
    }

    // The fourth white key from the left (note 1, C), low on the key.
    static void key(KeyboardWidget w, int action) {
        // 3.5 key widths of 22 design units is the middle of the fourth key; 5 px above the bottom
        // edge.
        touch(w, action, w.scaleSize(22) * 3.5f, w.getHeight() - 5);
    }

    @Test
    public void aKeyPlaysItsNoteWithTheChosenInstrumentAndReleaseStopsIt() throws Exception {
        KeyboardWidget w = openKeyboard();
        choose(w, Keyboard.instance::getSampleSize, 1);
        // Lets the new instrument's samples load before plays are cleared and counted.
        AppRun.settle(300);
        pool().clearPlayed();
        key(w, MotionEvent.ACTION_DOWN);
        // Premium Piano's C sample at its own rate (SoundManager keeps rates off exactly 1).
        assertTrue(played(R.raw.instrumentpremiumpianoc1));
        assertEquals(1.001f, pool().getResourcePlaybacks(R.raw.instrumentpremiumpianoc1).get(0).rate, 0.0001f);
        java.util.LinkedList<SoundThread.Sound> sounds = Keyboard.instance.getSoundThread().getSounds();
        // The note just started is taken to be the last sound in the list.
        SoundThread.Sound note = sounds.getLast();
        key(w, MotionEvent.ACTION_UP);
        // The release fades the note out, then the thread drops it.
        for (int i = 0; i < 50 && !note.getStopping(); i++) Thread.sleep(20);
        // Two seconds on the scheduler for the fade to finish.
        AppRun.run(2000);
        for (int i = 0; i < 50 && sounds.contains(note); i++) Thread.sleep(20);
        assertFalse(sounds.contains(note));
    }

    @Test
    public void nextSkipsLockedInstruments() throws Exception {
        KeyboardWidget w = openKeyboard();
        choose(w, Keyboard.instance::getSampleSize, 5);
        assertEquals("Organ", Instruments.instruments.get(5).getName());
        // Its icon previews the organ, not the piano.
        pool().clearPlayed();
        tap(w, w.getKeyboardDisplay().displayButton);
        assertTrue(played(R.raw.instrumentorgan));
        // From the organ at index 5, the next step passes the locked entries.
        tap(w, w.getKeyboardDisplay().displayRight);
        // Church organ to Choir carry unlock codes nobody entered; Guitar is free.
        assertFalse(Instruments.instruments.get(6).isAvailable());
        assertEquals("Guitar", Instruments.instruments.get(Keyboard.instance.getSampleSize()).getName());
    }

    @Test
    public void aSecondTapOnTheIconStopsTheRunningPreview() throws Exception {
        KeyboardWidget w = openKeyboard();
        choose(w, Keyboard.instance::getSampleSize, 5);
        // The second recorder runs the icon preview.
        EventRecorder preview = w.getRecorder()[1];
        tap(w, w.getKeyboardDisplay().displayButton);
        assertTrue(played(R.raw.instrumentorgan));
        assertTrue(preview.playing.get());
        tap(w, w.getKeyboardDisplay().displayButton);
        for (int i = 0; i < 50 && preview.playing.get(); i++) Thread.sleep(20);
        assertFalse(preview.playing.get());
    }

    @Test
    public void nextReachesTheLastInstrumentInTheDualAndSplitLayers() throws Exception {
        // The last instrument, unlocked on another device, comes with the account's sync.
        KeyboardServer server = AppRun.server();
        Room room = AchievementsTest.startRoom();
        Accounts.User u = AchievementsTest.account(server, 7029, 0, 0);
        // The loaded count is used as the index of the last instrument.
        int last = Instruments.loader.getLoadedCount();
        // Both fields change under the accounts lock, so the server never hands out the unlock
        // without the new data version.
        synchronized (server.accounts) {
            u.unlocks.add(Instruments.instruments.get(last).instrumentId);
            u.dataVersion++;
        }
        // Returning to the room runs the account sync that brings the unlock in.
        AchievementsTest.returnTo(room);
        assertTrue(Instruments.instruments.get(last).isAvailable());
        KeyboardWidget w = openKeyboard(room);
        // The dual layer button on the 480 x 320 plan.
        tapPanel(w, 348, 50, 40);
        assertEquals(KeyboardDisplay.Mode.DUAL, w.getKeyboardDisplay().getMode());
        assertTrue(stepsReach(w, Keyboard.instance::getSelectedCount, last));
        // The split button; a key press then sets where the split starts.
        tapPanel(w, 392, 50, 40);
        key(w, MotionEvent.ACTION_DOWN); // the key the split starts at
        key(w, MotionEvent.ACTION_UP);
        assertEquals(KeyboardDisplay.Mode.SPLIT2, w.getKeyboardDisplay().getMode());
        assertTrue(stepsReach(w, Keyboard.instance::getCounterB, last));
    }

    // Steps forward through one round of the available instruments (ten) and more.
    static boolean stepsReach(KeyboardWidget w, java.util.function.IntSupplier current, int i) {
        // Twelve steps cover a full round of ten and a wrap, so a skipped last instrument shows as
        // false, not as an endless loop.
        for (int step = 0; step < 12; step++) {
            tap(w, w.getKeyboardDisplay().displayRight);
            if (current.getAsInt() == i) return true;
        }
        return false;
    }

    @Test
    public void dualModePlaysBothLayers() throws Exception {
        KeyboardWidget w = openKeyboard();
        choose(w, Keyboard.instance::getSampleSize, 1);
        tapPanel(w, 348, 50, 40);
        assertEquals(KeyboardDisplay.Mode.DUAL, w.getKeyboardDisplay().getMode());
        // The second layer's instrument is chosen through the selected count.
        choose(w, Keyboard.instance::getSelectedCount, 2);
        AppRun.settle(300);
        pool().clearPlayed();
        key(w, MotionEvent.ACTION_DOWN);
        assertTrue(played(R.raw.instrumentpremiumpianoc1));
        assertTrue(played(R.raw.pianoc0));
        key(w, MotionEvent.ACTION_UP);
    }

    @Test
    public void aTapOnTheTypeDisplayCyclesTheKeyboardType() throws Exception {
        KeyboardWidget w = openKeyboard();
        KeyboardDisplay d = w.getKeyboardDisplay();
        // The keyboard type button.
        tapPanel(w, 436, 50, 40);
        assertEquals(KeyboardDisplay.Mode.KEYBOARDTYPE, d.getMode());
        int type = Keyboard.instance.getKeyboardType();
        tap(w, d.displayButton);
        // Types run 1 to 3 and wrap: 3 gives 1, 2 gives 3.
        assertEquals(type % 3 + 1, Keyboard.instance.getKeyboardType());
        assertEquals(KeyboardDisplay.Mode.KEYBOARDTYPE, d.getMode());
    }

    @Test
    public void aVibratoLevelStaysWithinItsBoundsAndReachesTheNote() throws Exception {
        KeyboardWidget w = openKeyboard();
        KeyboardDisplay d = w.getKeyboardDisplay();
        // The vibrato button.
        tapPanel(w, 304, 86, 40);
        assertEquals(KeyboardDisplay.Mode.VIBRA, d.getMode());
        // Eleven taps push past the top; the level stops at 100 and, going down, at 10.
        for (int i = 0; i < 11; i++) tap(w, d.displayUp);
        assertEquals(100, Keyboard.instance.getVibrationLevel());
        for (int i = 0; i < 11; i++) tap(w, d.displayDown);
        assertEquals(10, Keyboard.instance.getVibrationLevel());
        // A tap on the display steps the vibrato type (1..4, "Off" skipped).
        int type = Keyboard.instance.getVibrationIndex();
        tap(w, d.displayButton);
        // Index 4 wraps to 1.
        assertEquals(type % 4 + 1, Keyboard.instance.getVibrationIndex());
        key(w, MotionEvent.ACTION_DOWN);
        java.util.LinkedList<SoundThread.Sound> sounds = Keyboard.instance.getSoundThread().getSounds();
        // The note's loop count carries the vibrato level, here 10.
        for (int i = 0; i < 50 && (sounds.isEmpty() || sounds.getLast().getLoopCount() != 10); i++) Thread.sleep(20);
        assertEquals(10, sounds.getLast().getLoopCount());
        assertEquals(Keyboard.instance.getVibrationIndex(), sounds.getLast().getVibratoMode());
        key(w, MotionEvent.ACTION_UP);
    }
}
