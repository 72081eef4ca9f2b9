/*
 * Runs the keyboard widget's drum mode under Robolectric on a fixed landscape screen of 960×540 dp
 * at mdpi, since the panel taps in KeysTest hit set coordinates on the panel. A style is chosen,
 * its track is started, and the played sounds are checked in the sound pool that KeysTest
 * provides, cleared before each check. The looper's clock (AppRun.run) moves the beat forward, and
 * short real sleeps give the track's own thread time to play. The pattern editor is worked through
 * menu clicks that find views by their exact text.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.obvibex.keyboard.KeysTest.played;
import static org.obvibex.keyboard.KeysTest.pool;
import static org.obvibex.keyboard.KeysTest.tap;
import static org.obvibex.keyboard.KeysTest.tapPanel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drum styles chosen on the display, the backing track started and stopped, the pattern editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class BackingTest {

    /** Opens the keyboard in DRUMS mode with drum style i chosen by the display's next button. */
    static KeyboardWidget drums(int i) throws Exception {
        KeyboardWidget w = KeysTest.openKeyboard();
        tapPanel(w, 82, 86, 48);
        // The chosen style is read back through getSortOrder, which holds the drum style's index.
        KeysTest.choose(w, Keyboard.instance::getSortOrder, i);
        return w;
    }

    static void startStop(KeyboardWidget w) {
        // The same panel spot starts and stops the track: each call flips
        // BackingTrack.isRunning().
        tapPanel(w, 28, 86, 48);
    }

    /**
     * This is a depth-first search that returns the first view whose text matches exactly, or
     * null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(KeyboardWidget w, String text) {
        // Menu items are clicked on their row.
        View v = find(w.getRootView(), text);
        (v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
        // Running 100 ms of the looper's clock lets the work that the click posted take effect.
        AppRun.run(100);
    }

    @Test
    public void aStartedStylePlaysItsPatternOnTheBeatUntilStopped() throws Exception {
        KeyboardWidget w = drums(1);
        // This is one beat in milliseconds; for example, 120 bpm gives 500.
        long beat = 60000 / Keyboard.instance.getBpm();
        pool().clearPlayed();
        startStop(w);
        assertTrue(BackingTrack.isRunning());
        // Standard: base drum on beat 0, snare on beat 2.
        assertTrue(played(R.raw.drumsbasehiphop));
        // The clock stops 10 ms short of beat 2, and the sleep gives the track's thread time to
        // play anything already due.
        AppRun.run(2 * beat - 10);
        Thread.sleep(300);
        assertFalse(pool().wasResourcePlayed(R.raw.snarehiphop));
        // The last 10 ms reach beat 2, where the snare sounds.
        AppRun.run(10);
        assertTrue(played(R.raw.snarehiphop));
        startStop(w);
        assertFalse(BackingTrack.isRunning());
        // The sleep lets the track's thread end before the plays are cleared, so no late sound is
        // counted.
        Thread.sleep(300);
        pool().clearPlayed();
        // Eight beats after the stop, nothing plays.
        AppRun.run(8 * beat);
        Thread.sleep(300);
        assertFalse(pool().wasResourcePlayed(R.raw.drumsbasehiphop));
    }

    @Test
    public void nextSkipsALockedStyleAndStartPlaysTheChosenOne() throws Exception {
        KeyboardWidget w = drums(1);
        tap(w, w.getKeyboardDisplay().displayRight);
        // Calm (2) has an unlock code nobody entered; Habanera (3) is free.
        assertFalse(BackingTrack.drums[2].silent);
        assertEquals(3, Keyboard.instance.getSortOrder());
        pool().clearPlayed();
        startStop(w);
        assertTrue(played(R.raw.bongohigh));
        startStop(w);
    }

    @Test
    public void anotherStyleChosenWhilePlayingTakesOverTheTrack() throws Exception {
        KeyboardWidget w = drums(1);
        pool().clearPlayed();
        startStop(w);
        // The track's thread has begun: the change reads the start time it sets.
        assertTrue(played(R.raw.drumsbasehiphop));
        pool().clearPlayed();
        tap(w, w.getKeyboardDisplay().displayRight);
        assertTrue(BackingTrack.isRunning());
        // The change keeps the track running and plays the new style's sound at once.
        assertTrue(played(R.raw.bongohigh));
        startStop(w);
    }

    // The pitch of the editor's first channel (base drum), then the menu's +4.
    static void pitchUp(KeyboardWidget w) {
        click(w, "+ 0 ▾");
        click(w, "+ 4");
    }

    @Test
    public void aChannelPitchSetInTheEditorChangesThePlayedPitch() throws Exception {
        KeyboardWidget w = drums(1);
        pool().clearPlayed();
        startStop(w);
        assertTrue(played(R.raw.drumsbasehiphop));
        float before = pool().getResourcePlaybacks(R.raw.drumsbasehiphop).get(0).rate;
        // The editor pauses the track; OK starts it again.
        tap(w, w.getKeyboardDisplay().displayEdit);
        assertFalse(BackingTrack.isRunning());
        pitchUp(w);
        // The pitch offset is kept per channel in semitones.
        assertEquals(4, BackingTrack.drums[1].offsets[0]);
        // The wait lets the paused track's thread finish before the plays are cleared.
        Thread.sleep(300);
        pool().clearPlayed();
        click(w, "OK");
        assertTrue(BackingTrack.isRunning());
        assertTrue(played(R.raw.drumsbasehiphop));
        float after = pool().getResourcePlaybacks(R.raw.drumsbasehiphop).get(0).rate;
        // Four semitones raise the playback rate by a factor of 2^(4/12), about 1.2599.
        assertEquals(Math.pow(2, 4 / 12.0), after / before, 0.001);
        startStop(w);
    }

    @Test
    public void resetRestoresTheStyle() throws Exception {
        KeyboardWidget w = drums(1);
        // The style is held by reference because Reset changes it in place.
        BackingTrack.Style style = BackingTrack.drums[1];
        tap(w, w.getKeyboardDisplay().displayEdit);
        pitchUp(w);
        click(w, "Basedrum Pop ▾");
        click(w, "Snare Pop");
        // The mute toggle is the fourth child of the pitch button's row.
        View mute = ((ViewGroup) find(w.getRootView(), "+ 4 ▾").getParent()).getChildAt(3);
        mute.performClick();
        assertEquals(Instruments.snarePopIndex, style.sounds[0]);
        assertTrue(style.muted[0]);
        click(w, "Reset");
        assertEquals(0, style.offsets[0]);
        assertFalse(style.muted[0]);
        // Reset copies the style's base sounds back into its channels.
        assertArrayEquals(style.baseSounds, style.sounds);
    }
}
