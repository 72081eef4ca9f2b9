/*
 * Tests the Studio editor on a real recording. openStudio records on the keyboard, switches its
 * display to EDIT, starts the Studio from the intent Main sends, and waits until the recorder has
 * events. button finds a TextView by its exact text, and saved reads back the file at the
 * keyboard's last file Uri, so the checks see what was written and not only the Studio's memory.
 * One test checks the loaded layers and that Share hands out the same bytes as R1.sav; the other
 * applies a fade and a new tempo, then saves and reloads.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Studio opened from the keyboard's EDIT mode, its effects, tempo, save and share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StudioTest {

    /** Records two notes as R1, then EDIT and OK on it open the Studio, which loads it. */
    static Studio openStudio() throws Exception {
        RecordTest.openKeyboard();
        RecordTest.record(1, 3);
        KeyboardDisplay d = RecordTest.widget.getKeyboardDisplay();
        RecordTest.tap(d.displayOK);
        RecordTest.click(RecordTest.main, RecordTest.main.getString(R.string.OK));
        AppRun.run(2100);
        RecordTest.panel(136);
        // The display must be in EDIT before its OK, which then starts the Studio.
        assertEquals(KeyboardDisplay.Mode.EDIT, d.getMode());
        RecordTest.tap(d.displayOK);
        Studio studio = Robolectric.buildActivity(Studio.class, AppRun.nextStarted(RecordTest.main)).setup().get();
        // Loading ends after setup returns, so this polls up to 100 times 100 ms until events
        // appear, then settles 300 ms more.
        for (int i = 0; i < 100 && studio.getRecorder().events.isEmpty(); i++) AppRun.settle(100);
        AppRun.settle(300);
        return studio;
    }

    static View button(Studio studio, String text) {
        // contentEquals compares with the TextView's CharSequence, styled or not; the first match
        // in findAll order wins, and no match throws AssertionError, so a lookup alone is a check.
        for (View v : RecordTest.findAll(studio, TextView.class)) if (text.contentEquals(((TextView) v).getText())) return v;
        throw new AssertionError("no " + text);
    }

    static EventRecorder saved(Studio studio) throws Exception {
        EventRecorder r = new EventRecorder(studio, null, 0);
        // A fresh EventRecorder reads the file the keyboard last points to, so it sees the saved
        // song and not the Studio's copy.
        r.loadFromUri(studio, "", Keyboard.instance.getLastFileUri(), -1);
        return r;
    }

    @Test
    public void opensTheSavedRecordingWithItsLayersAndSharesIt() throws Exception {
        Studio studio = openStudio();
        // Two recorded notes load as four events in one layer group.
        assertEquals(4, studio.getRecorder().events.size());
        assertEquals(1, studio.getGroups().size());
        String name = studio.getGroups().get(0).getInstrument().getName();
        // No click here: the lookup fails if no label with the instrument's name followed by (2)
        // is shown.
        button(studio, name + " (2)");
        button(studio, "Share").performClick();
        Intent chooser = AppRun.nextStarted(studio);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType()); // the song's text, not audio
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        byte[] shared = new byte[4096];
        // One read of up to 4096 bytes is compared with the whole of R1.sav, which holds while the
        // file fits in that read.
        int n = studio.getContentResolver().openInputStream(uri).read(shared);
        byte[] file = Files.readAllBytes(new File(RecordTest.FOLDER, "R1.sav").toPath());
        assertArrayEquals(file, java.util.Arrays.copyOf(shared, n));
    }

    @Test
    public void aFadeAndTheTempoSeekBarChangeTheSavedSong() throws Exception {
        Studio studio = openStudio();
        button(studio, "Fade").performClick();
        AppRun.run(500);
        // The fade is set by pressing Fade, Off ▾ and Apply in turn, each found by its label.
        button(studio, "Off ▾").performClick();
        button(studio, "Apply").performClick();
        AppRun.run(500);
        SeekBar tempo = (SeekBar) RecordTest.findAll(studio, SeekBar.class).get(0);
        tempo.setProgress(90);
        // setProgress does not call onStopTrackingTouch, and the tempo is only taken there, so the
        // listener is called directly.
        shadowOf(tempo).getOnSeekBarChangeListener().onStopTrackingTouch(tempo);
        assertEquals(90, studio.getRecorder().loopTempo);
        button(studio, "Save").performClick();
        EventRecorder saved = saved(studio);
        assertEquals(90, saved.loopTempo);
        // After Save the reloaded file keeps tempo 90, and every PLAY event carries effectFour 1
        // from the fade.
        for (EventRecorder.RecordedEvent e : saved.events) if (e.type == SoundThread.JobType.PLAY) assertEquals(1, e.effectFour);
    }
}
