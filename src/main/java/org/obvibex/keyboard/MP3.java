/*
 * Prepares audio for MP3 export of a recorded song, through a singleton that declares native LAME
 * encoder hooks and static shared state (a cancel flag, a stop delay and an error message).
 * renderSong first scans the recorder's PLAY events and gathers each distinct sustainable
 * instrument, then converts every instrument's bundled sample resources into WAV files in the app
 * cache directory. Only after that does it load the mp3lame native library that the native methods
 * are bound to.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;
import app.popup.PopupDialog;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import audio.WavConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.obvibex.keyboardfree.R;

public final class MP3 {
    /**
     * Static, so a cancel() from any caller is seen by every render.
     */
    private static boolean cancelled;
    public static final MP3 INSTANCE = new MP3();
    private static int stopDelay = 50;
    private static String errorMessage = "";

    private MP3() {

    }
    /**
     * These JNI methods resolve against mp3lame, so System.loadLibrary in renderSong has to run
     * before any of them is called.
     */
    private final native int encodeFile(String leftPath, String rightPath, String outputPath);
    private final native void initEncoder(int numChannels, int sampleRate, int bitrate, int mode, int quality);
    private final native void destroyEncoder();

    private static final void cancel() {
        cancelled = true;
    }

    private static final void renderSong(EventRecorder recorder, Activity activity, boolean convertToMp3, Runnable okButtonAction, ProgressBar progressBar, PopupDialog popupDialog) {
        long threadTime = AppUtils.elapsedRealtime();

        //create list of unique instruments the song uses
        ArrayList<Instruments.Instrument> instrumentsUsed = new ArrayList<>();
        for (EventRecorder.RecordedEvent event : recorder.events) {
            if (event.type == SoundThread.JobType.PLAY) {
                AppUtils.log("Next event: " + (event.instrumentOne != null ? event.instrumentOne.instrumentId : null) + "," + (event.instrumentTwo != null ? event.instrumentTwo.instrumentId : null));

                // Skips null slots, non-sustainable instruments and the exact object at index 0 of
                // Instruments.instruments, compared by reference.
                if (event.instrumentOne != null && (event.instrumentOne != Instruments.instruments.get(0)) && event.instrumentOne.isSustainable()) {
                    boolean already_added = false;
                    // Duplicates are detected by instrumentId rather than by reference, with a
                    // linear scan of the list.
                    for (Instruments.Instrument used : instrumentsUsed) {
                        if (event.instrumentOne.instrumentId == used.instrumentId) {
                            already_added = true;
                        }
                    }
                    if (!already_added) {
                        instrumentsUsed.add(event.instrumentOne);
                        AppUtils.log("MP3: Adding instrument " + event.instrumentOne.getName() + "," + event.instrumentOne.instrumentId + "with " + event.instrumentOne.getPreviewResId() + " files " + event.instrumentOne.getSampleIds());
                    }
                }
                // Uses the same list as the first slot, so an id seen as instrumentOne in one
                // event and as instrumentTwo in another is added only once.
                if (event.instrumentTwo != null && (event.instrumentTwo != Instruments.instruments.get(0)) && event.instrumentTwo.isSustainable()) {
                    boolean already_added2 = false;
                    for (Instruments.Instrument used : instrumentsUsed) {
                        if (event.instrumentTwo.instrumentId == used.instrumentId) {
                            already_added2 = true;
                        }
                    }
                    if (!already_added2) {
                        instrumentsUsed.add(event.instrumentTwo);
                        AppUtils.log("MP3: Adding instrument2 " + event.instrumentTwo.getName() + "," + event.instrumentTwo.instrumentId + "with " + event.instrumentTwo.getPreviewResId() + " files " + event.instrumentTwo.getSampleIds());
                    }
                }
            }
        }
        AppUtils.log("MP3: Found " + instrumentsUsed.size() + " instruments in play commands.");
        int convertedFiles = 0;
        AppUtils.log("MP3: Caching to " + AppUtils.getCacheDirPath(activity));
        WavConverter wavConverter = new WavConverter();
        for (Instruments.Instrument instrument : instrumentsUsed) {
            // Reads slots 0 to 4, so getSampleIds() must hold at least five entries; this index
            // check sits outside the try, so a shorter array is not caught here.
            for (int nr = 0; nr < 5; nr++) {
                // Only resource ids above zero are treated as present samples.
                if (instrument.getSampleIds()[nr] > 0) {
                    try {
                        // The cached name follows the pattern instrument<id>-<nr>.wav, so
                        // instrument id 7, slot 2 maps to <cache>/instrument7-2.wav; an existing
                        // file is reused and not converted again.
                        if (AppUtils.FileHelper.fileExists(AppUtils.getCacheDirPath(activity)
                                + "/instrument"
                                + instrument.instrumentId
                                + '-'
                                + nr
                                + ".wav")) {
                            AppUtils.log("MP3: i3.name already exists as " +
                                AppUtils.getCacheDirPath(activity)
                                    + "/instrument"
                                    + instrument.instrumentId
                                    + "-"
                                    + nr
                                    + ".wav");
                        } else {
                            // Counted before the conversion runs, so the total includes attempts
                            // that later throw.
                            convertedFiles++;
                            //The next line converts the bundled sound resource to a wav file in the cache directory
                            InputStream input = activity.getResources().openRawResource(instrument.getSampleIds()[nr]);
                            AppUtils.log("MP3: Converting " + instrument.instrumentId + ',' + instrument.getSampleIds()[nr] + " to " + AppUtils.getCacheDirPath(activity) + "/instrument" + instrument.instrumentId + '-' + nr + ".wav");
                            // The WAV is written straight to the cache path checked above, so the
                            // next render finds it and skips it.
                            wavConverter.convert(input, AppUtils.getCacheDirPath(activity) + "/instrument" + instrument.instrumentId + "-" + nr + ".wav", null, null);
                        }
                    } catch (Exception converterException) {
                        AppUtils.log("MP3: Converter Exception: " + converterException.getMessage() + " " + AppUtils.getStackTraceString(converterException));
                    }
                }
            }
        }
        AppUtils.log("MP3: Converted " + convertedFiles + " sound files to wav");

        //load lame encoder library
        System.loadLibrary("mp3lame");

        try {
            AppUtils.log("Samplerate is " + 48000);

            final class ActiveSound {
                private int prevLeft;
                private int prevRight;
                private int nextLeft;
                private int nextRight;
                private float position;
                private final AppUtils.FileHelper unused = null;
            }
            throw new IllegalStateException();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
