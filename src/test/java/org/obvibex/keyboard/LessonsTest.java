package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

/** The levels and lesson lists, a locked lesson, a lesson played and scored. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {

    /** The room's teacher opens Lessons; the level button lists that level's lessons. */
    static ActivityController<Lessons> openBeginner(Room room) throws Exception {
        // Back is pressed only while a close runnable is pending, so a room whose dialog is
        // already closed is not left.
        if (!RoomManager.INSTANCE.getCloseRunnables().isEmpty()) room.onBackPressed(); // the log-in dialog
        room.findViewById(R.id.RoomLessons).performClick();
        // Lessons starts from the intent the teacher's click started.
        ActivityController<Lessons> c = Robolectric.buildActivity(Lessons.class, AppRun.nextStarted(room)).setup();
        c.get().findViewById(R.id.BeginnerButton).performClick();
        return c;
    }

    /** The TextViews under a view, as text, in order. */
    static String texts(View v) {
        // Each text ends with a newline, so assertions can match text spanning several views.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static View find(View v, String text) {
        // Depth-first, first match wins; null when no TextView has exactly this text.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void aLevelListsItsLessonsAndALockedOneIsRefused() throws Exception {
        Room room = AppRun.start();
        Lessons lessons = openBeginner(room).get();
        LinearLayout list = lessons.findViewById(R.id.LessonsList);
        int beginner = 0;
        // Entry 0 is left out; lessons are counted from index 1.
        for (Lessons.Lesson l : Lessons.lessons.subList(1, Lessons.lessons.size())) if (l.level.levelCode.equals("B")) beginner++;
        assertEquals(beginner, list.getChildCount());
        // The other level buttons hide while a level's list shows.
        assertEquals(View.GONE, lessons.findViewById(R.id.AdvancedButton).getVisibility());
        String first = texts(list.getChildAt(0));
        assertTrue(first, first.startsWith("Lesson 1: Play the scale\n" + Lessons.lessons.get(1).progress + "%\n"));

        // Level 1 (no points yet): a lesson needing level 2 is marked and refused with the teacher's popup.
        lessons.onBackPressed();
        lessons.findViewById(R.id.AdvancedButton).performClick();
        // The first lesson of the advanced level, shown as the first row of its list.
        int locked = 1;
        while (!Lessons.lessons.get(locked).level.levelCode.equals("A")) locked++;
        String row = texts(list.getChildAt(0));
        // A locked row shows a cross with the required level, then the Locked text.
        assertTrue(row, row.contains("\u2718" + Lessons.lessons.get(locked).requiredPoints + "\n" + lessons.getString(R.string.Locked)));
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        assertTrue(screen(lessons), screen(lessons).contains("Sorry, this lesson needs level " + Lessons.lessons.get(locked).requiredPoints + ". Your level is 1."));
        // A refused lesson starts no activity.
        assertNull(shadowOf(lessons).getNextStartedActivity());

        // Back returns to the three levels, then leaves.
        lessons.onBackPressed();
        // The second back empties the list and shows the level buttons again.
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, lessons.findViewById(R.id.AdvancedButton).getVisibility());
    }

    @Test
    public void theScreenBackInANewProcessListsTheLessonsWithTheirProgress() throws Exception {
        AppRun.start();
        Lessons.lessons.get(1).progress = 100;
        // The progress is saved before the new process is simulated, so only the saved settings
        // can bring it back.
        Keyboard.settings.saveSettings("", true);
        // The system starts a new process at the lessons screen: the app's start has not run.
        RuntimeEnvironment.getApplication().onCreate();
        KeyboardState.initDone = false;
        Lessons.settingsLoaded = false;
        Lessons.lessons.clear();
        Lessons lessons = Robolectric.buildActivity(Lessons.class).setup().get();
        lessons.findViewById(R.id.BeginnerButton).performClick();
        View first = ((LinearLayout) lessons.findViewById(R.id.LessonsList)).getChildAt(0);
        assertNotNull(first);
        // 100% here can only come from the saved settings.
        assertTrue(texts(first), texts(first).startsWith("Lesson 1: Play the scale\n100%\n"));
    }

    @Test
    public void aLessonPlayedRightScoresHigherThanPlayedWrongAndItsProgressIsShown() throws Exception {
        Room room = AppRun.start();
        Lessons.lessons.get(1).progress = 0; // lesson progress is process state: not played yet
        Keyboard.settings.setKeyboardType(2); // Pentatonic, chosen on the free keyboard, has no F: the lesson plays on the standard one
        ActivityController<Lessons> c = openBeginner(room);
        LinearLayout list = c.get().findViewById(R.id.LessonsList);
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        ActivityController<Main> m = Robolectric.buildActivity(Main.class, AppRun.nextStarted(c.get())).setup();
        // Lessons is paused and stopped, as under a started Main; restart and resume later rebuild
        // its list.
        c.pause().stop();
        Main main = m.get();
        find(main.getWindow().getDecorView(), "Start").performClick(); // the lesson's text, then the song plays

        // The song, then the user's turn; a wrong attempt scores low.
        float[] song = {13, 15, 17, 18};
        awaitTurn(main);
        // Against the song 13, 15, 17, 18 only the first note is right: 1 of 4 gives 25%.
        playKeys(main, new float[] {13, 13, 20, 20});
        // Time for the attempt to be scored and its result shown.
        AppRun.settle(1500);
        assertTrue(screen(main), screen(main).contains("Play the scale: 25%"));
        assertEquals(25, Lessons.lessons.get(1).progress);

        find(main.getWindow().getDecorView(), "Lesson repeat").performClick();
        awaitTurn(main);
        playKeys(main, song);
        AppRun.settle(1500);
        assertTrue(screen(main), screen(main).contains("Play the scale: 100%"));
        find(main.getWindow().getDecorView(), "OK").performClick();
        // Main is destroyed before Lessons comes back.
        m.pause().stop().destroy();

        // Back in the list the lesson shows its progress and "repeat".
        c.restart().resume();
        String first = texts(list.getChildAt(0));
        // A played lesson's row adds the repeat button after its progress.
        assertTrue(first, first.startsWith("Lesson 1: Play the scale\n100%\nLesson repeat"));
    }

    @Test
    public void anAccompaniedLessonPlaysItsAccompanimentAlongTheUsersTurn() throws Exception {
        Room room = AppRun.start();
        Keyboard.instance.setLevelPoints(48); // level 4's points: the first accompanied lesson needs level 4
        int index = 1, row = 0;
        // The loop stops at the first accompanied lesson; row counts the advanced lessons before
        // it, which is its row in the advanced list.
        for (; !Lessons.lessons.get(index).accompanied; index++) if (Lessons.lessons.get(index).level.levelCode.equals("A")) row++;
        ActivityController<Lessons> c = openBeginner(room);
        c.get().onBackPressed();
        c.get().findViewById(R.id.AdvancedButton).performClick();
        LinearLayout list = c.get().findViewById(R.id.LessonsList);
        ((ViewGroup) list.getChildAt(row)).getChildAt(2).performClick();
        Main main = Robolectric.buildActivity(Main.class, AppRun.nextStarted(c.get())).setup().get();
        // Cleared after the sample loads, so only this lesson's bass plays are counted.
        KeysTest.pool().clearPlayed();
        find(main.getWindow().getDecorView(), "Start").performClick();

        // The song plays its bass once with the keys, and once more, without them, in the user's turn.
        awaitTurn(main);
        int bass = 0;
        // Recorded plays whose channel modulo 1000 is 100 or more are counted as bass.
        for (EventRecorder.RecordedEvent e : widget(main).getRecorder()[1].events) if (e.type == SoundThread.JobType.PLAY && e.channel % 1000 >= 100) bass++;
        assertTrue(bass > 0);
        // Up to 100 settles of 100 ms for both rounds to play.
        for (int i = 0; i < 100 && bassPlays() < 2 * bass; i++) AppRun.settle(100);
        assertEquals(2 * bass, bassPlays());
        // Each bass note plays at a rate SoundPool takes (0.5 to 2).
        for (int res : new int[] {R.raw.instrumentbass, R.raw.instrumentbasshigh})
            for (ShadowSoundPool.Playback p : KeysTest.pool().getResourcePlaybacks(res)) assertTrue("rate " + p.rate, p.rate >= 0.5f && p.rate <= 2f);
    }

    static int bassPlays() {
        return KeysTest.pool().getResourcePlaybacks(R.raw.instrumentbass).size() + KeysTest.pool().getResourcePlaybacks(R.raw.instrumentbasshigh).size();
    }

    static KeyboardWidget widget(Main main) throws Exception {
        // The widget is read from Main's private field by name; renaming the field breaks these
        // tests.
        Field w = Main.class.getDeclaredField("widget");
        w.setAccessible(true);
        return (KeyboardWidget) w.get(main);
    }

    /** The song plays (after its instrument's samples load), then the keys wait for the user. */
    static void awaitTurn(Main main) throws Exception {
        // A note listener marks the user's turn; up to 100 settles of 200 ms.
        for (int i = 0; i < 100 && widget(main).getOnNote() == null; i++) AppRun.settle(200);
        assertNotNull("no turn: " + widget(main).getHint() + " w=" + widget(main).getWidth(), widget(main).getOnNote());
    }

    /** Touches each key of the given notes on the lesson's keyboard, down then up. */
    @SuppressWarnings("unchecked")
    static void playKeys(Main main, float[] notes) throws Exception {
        KeyboardWidget widget = widget(main);
        // Only white keys are searched, so every note passed in must be a white key.
        Field f = KeyboardWidget.class.getDeclaredField("whites");
        f.setAccessible(true);
        for (float note : notes) {
            RectF r = null;
            // Without a break, the last key with the note wins.
            for (Object k : (List<Object>) f.get(widget)) {
                Field n = k.getClass().getDeclaredField("note");
                n.setAccessible(true);
                if (n.getFloat(k) == note) {
                    Field rect = k.getClass().getDeclaredField("rect");
                    rect.setAccessible(true);
                    r = (RectF) rect.get(k);
                }
            }
            assertNotNull("key " + note, r);
            long t = SystemClock.uptimeMillis();
            // Low on the key, as in the keyboard tests; the release comes 100 ms after the press.
            widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.bottom - 5, 0));
            widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), r.bottom - 5, 0));
            // Time for each note to register before the next.
            AppRun.run(200);
        }
    }
}
