/*
 * Records timed note and control events into one shared list, writes that list to a line-based
 * text format and reads it back, and plays it back on its own thread through a SoundThread.
 * Recording begins with startRecording, which sets the clock and starts a metronome thread. The
 * record methods then append events stamped with the time since startTime, and finishRecording
 * shifts the times so that the first played note falls at zero. Loading reads a header, then one
 * RecordedEvent per entry, which also marks the instruments to preload, then trailing tempo lines;
 * saveToFile writes the same layout back. Playback preloads those instruments, waits until each
 * event's tempo-scaled time comes due, and forwards it to the sound player and to an optional
 * parent recorder. It also reports chart plays over HTTP.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;
import app.popup.AppUtils.FileHelper;
import app.popup.CountryHelper;
import app.popup.SoundManager;
import androidx.documentfile.provider.DocumentFile;
import app.ads.MultipartUtility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventRecorder {

    /**
     * The one event list every method here works on. The playback thread reads it by index and
     * expects it sorted by time. Writers lock either on this list or on the recorder, depending on
     * the method.
     */
    public final ArrayList<RecordedEvent> events = new ArrayList<RecordedEvent>();

    /**
     * Indexed by instrument index, 0 to 3332. Set while events are parsed and read by the playback
     * thread, which loads the samples of every flagged instrument before the first note. Cleared
     * at the start of each load and in copyFrom.
     */
    private boolean[] instrumentLoaded = new boolean[3333];

    /**
     * The second header line of the most recently loaded file. It is static, so every recorder
     * shares it. It is reset to empty at each load and read only for format versions 21 and up.
     */
    public static String fileVersion = "";

    /**
     * True from startRecording until finishRecording. Volatile because the metronome thread polls
     * it to decide when to stop.
     */
    private volatile boolean recording = false;

    /**
     * loading and cancelLoading form a handshake: clearEvents sets cancelLoading, and the loader
     * checks it after each event, then resets both flags.
     */
    private volatile boolean loading = false;
    private volatile boolean cancelLoading = false;

    /**
     * Written as the last line of a saved file and read back from format version 30 on; otherwise
     * zero.
     */
    private int loopStart = 0;

    /**
     * ownerChartId is compared with the cache timestamp so the user's own songs are not reported.
     * chartId names the song now playing and is cleared to zero once it has been reported.
     * playedChartId is the copy taken when the playback thread starts, used for the end-of-play
     * report.
     */
    public long ownerChartId = 0;
    public long chartId = 0;
    public long playedChartId = 0;

    /**
     * Format version of the last file loaded. 36 is the highest one loadFromUri accepts and the
     * one saveToFile writes.
     */
    public int formatVersion = 36;

    /**
     * While true, recordAction stamps events at time 0 and the metronome thread holds back its
     * first click.
     */
    public volatile boolean pendingStart = false;

    /**
     * Set before the playback thread starts and cleared when it ends; copyLooped also clears it.
     * The playback loops end once it is false.
     */
    AtomicBoolean playing = new AtomicBoolean(false);

    /**
     * Added to the channel of every recorded event and used as the STOPALL channel. During
     * playback its sign follows the sign of the event's channel.
     */
    int channelOffset = 0;

    /**
     * elapsedRealtime in milliseconds when recording began; recorded event times are measured from
     * it.
     */
    long startTime = 0;

    /**
     * Copies of the events played so far, appended by the playback thread and emptied at each
     * start of playback.
     */
    public BlockingQueue<RecordedEvent> played = new LinkedBlockingQueue<RecordedEvent>();

    private SoundThread soundPlayer;

    /**
     * recordedTempo is the tempo at which event times were taken, and tempo is the playback tempo.
     * Playback scales every time by recordedTempo / tempo. loopTempo is only stored, copied and
     * saved here.
     */
    int recordedTempo = 160;
    int tempo = 160;
    int loopTempo = 160;

    // We have been interrupted during playback or recording
    boolean interrupted = false;

    /**
     * Multiplies event volume for PLAY and ADJUSTVOLUME on playback. A parent recorder receives
     * the volume without this factor.
     */
    public float volume = 1;

    /**
     * Milliseconds. finishRecording sets it to the recording's duration. copyLooped writes the
     * master's rounded length and uses this recorder's own value as the end time for copied
     * events.
     */
    public long length = 0;

    /**
     * The elapsedRealtime at the start of each playback pass, minus the loop offset. Every event's
     * deadline is measured from it.
     */
    public long playbackPosition = 0;

    /**
     * Set by startRecording; the metronome clicks only while it is true.
     */
    public boolean started;

    /**
     * Run at most once, after a playback that was not interrupted, and then set to null.
     */
    public Runnable playbackFinishedListener;

    private Thread playbackThread;

    // Called when recording an event
    public Runnable recordListener;

    /**
     * The URI of the last file loaded, or of the last file saved through a URI.
     */
    public String fileUri = "";

    /**
     * The view that is kept awake during playback; it is stored by startPlayback.
     */
    private View view;

    /**
     * Cancels any load in progress and waits for it to end before emptying the list, so the loader
     * cannot add events to a list that has just been cleared.
     */
    private void clearEvents() {
        AppUtils.log("Recorder: Clearing events!");
        if (loading) {
            cancelLoading = true;
            AppUtils.log("Recorder: Interrupting Loading because ClearEvents");
        }

        // Spins without sleeping until the loader resets loading. The loader does that after its
        // next event, at the end of the file or on an error.
        while (loading) {
            AppUtils.log("Recorder: Waiting for the file to interrupt loading. Loading is " + loading);
        }

        synchronized (events) {
            events.clear();
        }
        AppUtils.log("Recorder: Events cleared.");

    }

    /**
     * Report that a song found in the charts was played.
     */
    public static void reportSongPlayed(final long id, final long playedTime) {

        AppUtils.log("CHARTID: Played Song: Sending " + playedTime);
        // Ids of zero or less mean the song is not from the charts, so nothing is sent.
        if (id <= 0)
            return;

        // The upload runs on its own thread so the calling playback thread is not held up by the
        // network. IOExceptions are dropped without a log line.
        new Thread() {
            public void run() {
                try {

                    Context context = Keyboard.settings.getAppContext();

                    String playedUrl = "https://keyboard-charts.example/keyboard/chartsfinished1928443.php";

                    AppUtils.log("Thread: Sending Stop...");
                    MultipartUtility multipartUtility = new MultipartUtility(playedUrl, "UTF-8");

                    multipartUtility.addHeaderField("User-Agent", "Music Keyboard");

                    multipartUtility.addFormField("user", Keyboard.settings.getDeviceSerial());
                    multipartUtility.addFormField("npw", LoginDialog.hashPasswordWithId(Keyboard.settings.getCacheTimestamp(), Keyboard.settings.getPassword()));
                    multipartUtility.addFormField("h", AppUtils.encodeAccountName(context, Keyboard.settings.getAccountId()));
                    multipartUtility.addFormField("extra", Build.HARDWARE + "*" + Keyboard.settings.getDisplayWidth() + "x" + Keyboard.settings.getDisplayHeight());
                    multipartUtility.addFormField("f", Build.FINGERPRINT);
                    // The caller passes the last played event time scaled to the playback tempo,
                    // in milliseconds.
                    multipartUtility.addFormField("t", playedTime + "");

                    multipartUtility.addFormField("ver", "306");
                    multipartUtility.addFormField("iso", CountryHelper.detectCountry(context));
                    multipartUtility.addFormField("ns", "" + Keyboard.settings.getKeyPresses());

                    multipartUtility.addFormField("cid", "" + Keyboard.settings.getCacheTimestamp());
                    multipartUtility.addFormField("id", "" + id);

                    // finish sends the request; the response is only logged.
                    AppUtils.log("Played Song: Response was " + multipartUtility.finish().toString());

                } catch (IOException e) {
                }
            }
        }.start();

    }

    /**
     * Report a song found in the charts that was actually played.
     */
    public static void reportChartPlay(final long id, final long ownerId, final int height) {
        AppUtils.log("CHARTID: CHOSEN: " + id);
        // Non-positive ids are ignored here too.
        if (id <= 0)
            return;

        // A song whose owner id matches this device's cache timestamp is not reported.
        if (ownerId == Keyboard.settings.getCacheTimestamp()) {

            AppUtils.log("CHARTID: NOT SENDING SONG. OWN SONG!");
            return;

        }

        AppUtils.log("CHARTID: Sending song played of chatid " + ownerId);

        // Sent on a new thread; any IOException is dropped.
        new Thread() {
            public void run() {
                try {

                    Context context = Keyboard.settings.getAppContext();

                    String playedUrl = "https://keyboard-charts.example/keyboard/chartsplayed1928443.php";

                    AppUtils.log("Thread: Sending Play. Category was " + ChartPanel.playingCategory);
                    MultipartUtility multipartUtility = new MultipartUtility(playedUrl, "UTF-8");
                    multipartUtility.addHeaderField("User-Agent", "Music Keyboard");
                    multipartUtility.addFormField("user", Keyboard.settings.getDeviceSerial());
                    multipartUtility.addFormField("ver", "306");
                    multipartUtility.addFormField("lang", CountryHelper.detectCountry(context));
                    multipartUtility.addFormField("ns", "" + Keyboard.settings.getKeyPresses());

                    // The category is read from ChartPanel when the thread runs, not when this
                    // method is called.
                    multipartUtility.addFormField("cat", "" + ChartPanel.playingCategory);
                    multipartUtility.addFormField("id", "" + id);
                    multipartUtility.addFormField("hd", "" + height);

                    AppUtils.log("Play: Response was " + multipartUtility.finish().toString());

                } catch (IOException e) {
                }
            }
        }.start();

    }

    /**
     * The number of played notes is not larger than 5, so this is five-tone music.
     */
    public boolean isFiveToneMusic() {

        // We reduce every note to 0-11 (C-H)

        int usedNotes = 0;

        // Only slots 0 to 12 are used. Slot 12 later receives a copy of slot 0 so that the last
        // and first pitch classes can be compared as neighbours.
        int[] note = new int[15];

        // Clear
        for (int i = 0; i < 15; i++)
            note[i] = 0;

        // Count
        for (int i = 0; i < events.size(); i++) {

            // Counts only PLAY events whose channel, taken modulo 1000 with floorMod, is below
            // 100. floorMod keeps negative channels in range: -905 gives 95 and is counted.
            if (events.get(i).type == SoundThread.JobType.PLAY && Math.floorMod(events.get(i).channel, 1000) < 100) {

                // The pitch is rounded and then reduced to a pitch class, for example 61.6 becomes
                // 62 and then 2, and -1 becomes 11.
                note[Math.floorMod(Math.round(events.get(i).pitchValue), 12)]++;

            }

        }

        // usedNotes is the number of distinct pitch classes. An empty list gives 0 and counts as
        // five-tone.
        for (int i = 0; i < 15; i++)
            if (note[i] > 0) usedNotes++;

        boolean fiveToneMusic = (usedNotes <= 5);

        // Check for semitones - does the difference between two used notes be not one?
        note[12] = note[0];

        // Any two occupied neighbouring classes make it not five-tone. Because slot 12 mirrors
        // slot 0, class 11 next to class 0 also counts. For example, classes 0, 2, 4, 7, 9 pass,
        // but adding 11 fails against 0.
        for (int i = 0; i < 12; i++) {

            if (note[i] > 0 && note[i + 1] > 0) {

                fiveToneMusic = false;

            }
        }

        AppUtils.log("5Tone: " + (usedNotes) + " is 5tone-music?" + fiveToneMusic);

        return fiveToneMusic;
    }

    /**
     * Only PLAY events are checked. It returns false at the first one whose first instrument is
     * not one of the four named pianos, or whose second instrument is present and not one of them.
     * With no PLAY events it returns true.
     */
    public boolean isPianoOnly() {
        for (int i = 0; i < events.size(); i++)
            if (events.get(i).type == SoundThread.JobType.PLAY) {
                if (events.get(i).instrumentOne.getName().equals("Premium Piano") ||
                        events.get(i).instrumentOne.getName().equals("Simple Piano") ||
                        events.get(i).instrumentOne.getName().equals("Grand Piano") ||
                        events.get(i).instrumentOne.getName().equals("E-Piano")) {

                    // A missing second instrument, or one with id 0, is accepted like a piano.
                    if (events.get(i).instrumentTwo == null || events.get(i).instrumentTwo.instrumentId == 0 ||
                            events.get(i).instrumentTwo.getName().equals("Premium Piano") ||
                            events.get(i).instrumentTwo.getName().equals("Simple Piano") ||
                            events.get(i).instrumentTwo.getName().equals("Grand Piano") ||
                            events.get(i).instrumentTwo.getName().equals("E-Piano")) {
                        // ok
                    } else {

                        AppUtils.log("No piano music because " + (events.get(i).instrumentTwo.getName()) + " is used for 2. with id" + events.get(i).instrumentTwo.instrumentId);
                        return false;

                    }
                    // ok
                } else {

                    AppUtils.log("No piano music because " + (events.get(i).instrumentOne.getName()) + " is used for 1.");
                    return false;
                }
            }

        return true;

    }

	/*
	 * EVENTRECORDER
	 * 
	 * Store a list of note events. Each event followed by time.
	 */

    EventRecorder(Context context, SoundThread soundPlayer, int channeloffset) {

        // The offset is added to every channel this recorder records.
        this.channelOffset = channeloffset;

        this.soundPlayer = soundPlayer;

        AppUtils.log("Setting SoundThread to " + soundPlayer);

    }

    public boolean isRecording() {
        return recording;
    }

    // Special events to let a pitch wheel or volume slider to 'impact' things.
    public void addChannelPitch(int channel, float pitch) {
        // Ignored unless recording. Unlike recordAction, this stamps the real elapsed time even
        // while pendingStart is set.
        if (!isRecording())
            return;

        // The pitch travels in pitchValue, the instruments are the placeholder entry 0, and the
        // effect values take the default of 50.
        events.add(new RecordedEvent(SoundThread.JobType.ADJUSTPITCH, channel + channelOffset, 0, Instruments.instruments.get(0), Instruments.instruments.get(0), pitch,
                AppUtils.elapsedRealtime() - startTime, 0, 0, 0, 0, 0, 50, 50, 50, 50));
    }

    // Special events to let a pitch wheel or volume slider to 'impact' things.
    public void addVolumeAdjust(int channel, float volume) {
        if (!isRecording())
            return;

        // The volume goes in the volume field; the pitch fields are zero.
        events.add(new RecordedEvent(SoundThread.JobType.ADJUSTVOLUME, channel + channelOffset, volume, Instruments.instruments.get(0), Instruments.instruments.get(0), 0,
                AppUtils.elapsedRealtime() - startTime, 0, 0, 0, 0, 0, 50, 50, 50, 50));
    }

    // Copy the notes from another EventRecorder, but repeat this file so that
    // it fits into the play-length of the master.
    public void copyLooped(EventRecorder master, boolean loop) {

        // An empty master leaves this recorder unchanged.
        if (master.events.size() == 0)
            return;

        // The master's length is recomputed from its last event and then rounded to whole
        // four-beat bars.
        master.length = master.events.get(master.events.size() - 1).time;

        // We can only play total bars. Round up to the next bar.
        master.length += (60 * 1000 / master.tempo * 4);

        // Rounds up past the last event to the next bar boundary. At tempo 120 a bar is
        // 60000/120*4 = 2000 ms, so a last event at 4300 becomes 6300 and then 6300 - 300 = 6000.
        // An exact 4000 also becomes 6000, one full bar more.
        master.length = master.length
                - (AppUtils.positiveModulo((int) master.length, (60 * 1000 / master.tempo * 4)));

        AppUtils.log("Recorder: Loopmode is " + loop + " our length " + length + " new length: " + master.length);

        // Ends the loop condition of any running playback before this list is changed.
        playing.set(false);

        // The playback thread copies events under this same lock.
        synchronized (this) {

            // Take over tempo
            tempo = recordedTempo = master.tempo;
            loopTempo = master.loopTempo;

            long loopOffset = 0;

            // Start with the first event of the master.
            RecordedEvent event = master.events.get(0);

            int index = 0;

            boolean finished = false;

            // The extra pass with i equal to the size uses this recorder's own length as the end
            // time, so master events after our last event are still merged up to that length.
            for (int i = 0; i <= events.size(); i++) {

                // We add notes of the master as long as they happen
                // before the current note of ours.

                long endTime = length * master.recordedTempo / master.tempo;
                if (i < events.size())
                    endTime = events.get(i).time * master.recordedTempo / master.tempo;

                // Master times are compared with our times scaled by the master's
                // recordedTempo/tempo. For example, our event at 3000 with the master recorded at
                // 120 and playing at 60 gives an end time of 6000.
                while (!finished && event.time + loopOffset < endTime) {

                    RecordedEvent newEvent = event.copy();
                    newEvent.time = event.time + loopOffset;

                    // Inserting at i and then advancing i keeps i on the same event of ours, so
                    // master events land in time order before it.
                    events.add(i, newEvent);

                    i++;
                    index++;

                    // In loop mode the master restarts from its first event, shifted by one more
                    // master length each time round; otherwise merging stops after its last event.
                    if (index < master.events.size())
                        event = master.events.get(index);
                    else if (loop) {

                        loopOffset += master.length;
                        index = 0;
                        event = master.events.get(index);

                    } else {
                        finished = true;
                    }

                }

            }

            // Add the entire rest of master to events.
            if (!loop) {
                // Without looping, any master events not yet merged are appended with their own
                // times. If merging already finished, index equals the master's size and nothing
                // is added.
                for (int i = index; i < master.events.size(); i++) {

                    RecordedEvent copy = master.events.get(i).copy();

                    copy.time = master.events.get(i).time;

                    events.add(copy);

                }
            }

            // In loop mode a STOPALL on the master's channel offset, timed at this recorder's
            // length, ends the looped notes.
            RecordedEvent tmpEvent = new RecordedEvent(SoundThread.JobType.STOPALL, master.channelOffset,
                    0f, Instruments.instruments.get(0), Instruments.instruments.get(0), 0, length,
                    0, 0, 0, 0, 0, 0, 0, 0, 0);

            if (loop)
                events.add(tmpEvent);

        }

    }

    // Interrupt a running playback and switch off its notes.
    public void interruptPlayback() {

        // Only the first interrupt of a running playback acts; the playback thread resets the flag
        // when it ends.
        if (playing.get() && interrupted == false) {

            interrupted = true;
            // interrupt wakes the thread from its bar-aligned sleep. The spinning waits notice the
            // interrupted flag instead.
            if (playbackThread != null)
                playbackThread.interrupt();

            // Switch off running notes -> send stopall to our sound player.
            if (Instruments.instruments != null)
                soundPlayer.play(SoundThread.JobType.STOPALL, channelOffset, 0f,
                        Instruments.instruments.get(0),
                        Instruments.instruments.get(0), 0f, 0, 0,
                        Keyboard.settings.getStopAllDuration(), Keyboard.settings.getKeyboardType(),
                        Keyboard.settings.getRotationLevel(),
                        Keyboard.settings.getStopAllMode(),
                        Keyboard.settings.getEchoLevel(),
                        Keyboard.settings.getFadeLevel());

        }
    }

    /**
     * Empty hook run at the start of every playback; a subclass can override it.
     */
    void onStartHook() {

    }

    public float getLength() {

        // Events are saved to the file with a tempo. That tempo determines the
        // time of the length of an event before the event is saved!! Example:
        // 60 BPM -> 1 second. Assume the last note has time 1000
        // That mean, in 1 second the note is played. Length = 1. But if the
        // tempo is set to 120 BPM, the length will be 1000 realtime seconds /
        // 2.

        if (events.size() == 0)
            return 0;

        // Times are in milliseconds. For example, a last event at 8000 recorded at 120 and played
        // at 160 gives 8000 * 0.75 = 6000.
        float length = events.get(events.size() - 1).time * (recordedTempo / (float) tempo);

        AppUtils.log("Length: " + length);

        return length;

    }

    // Load from a URI, a path, a file or a raw resource.
    public boolean loadFromUri(Context context, String path, String uri, int resId) throws Exception {

        // Remembered even if the load then fails.
        fileUri = uri;

        AppUtils.log("Studio: Recorder: LoadFromFile: Clearing Events.");

        // Clearing under the recorder lock also cancels a load that may be running on another
        // thread.
        synchronized (this) {

            clearEvents();

        }

        try {

            // Starting to load! A cancel left from an earlier load does not apply to this one.
            cancelLoading = false;
            // From here until the end, a failure or cancel resets loading, which releases anyone
            // spinning in clearEvents.
            loading = true;
            fileVersion = "";

            // Flags from the previous song must not cause instruments to be preloaded for this
            // one.
            for (int i = 0; i <= 3332; i++)
                instrumentLoaded[i] = false;

            FileHelper datafile;

            // A content URI is used only when resId is -1, the column count reaches the SDK
            // threshold and the URI is not empty. Otherwise resId 0 opens an app file, -1 opens a
            // plain path, and any other value opens a raw resource.
            if (resId == -1 && Keyboard.settings.getColumnCount() >= Keyboard.settings.getSdkThreshold() && !uri.equals("")) {

                AppUtils.log("Studio: Opening file now!!");
                datafile = FileHelper.openUriForReading(context, Uri.parse(uri));

            } else {

                if (resId == 0) {
                    FileHelper.logDebugFile(context, path);
                    datafile = FileHelper.openFileForReading(context, path);
                } else if (resId == -1)
                    datafile = FileHelper.openPathForReading(path);
                else
                    datafile = FileHelper.openRawResourceForReading(context, resId);

            }

            // The first line is the format version; a non-number throws and is reported below.
            formatVersion = Integer.valueOf(datafile.readLine());

            if (formatVersion >= 21)
                fileVersion = datafile.readLine();

            // Newer formats are refused. The exception is caught, reported and rethrown below.
            if (formatVersion > 36) {
                AppUtils.log("Version was: " + formatVersion + " but buildversion was 36");
                throw new IllegalArgumentException();
            }

            // Files from before version 7 carry no recording tempo and are taken as 60.
            if (formatVersion >= 7) {
                recordedTempo = Integer.valueOf(datafile.readLine());
            } else
                recordedTempo = 60;

            // Each event then uses a different number of lines depending on its type and the
            // version, so this count is the only way to know where the trailer starts.
            int total = Integer.valueOf(datafile.readLine());

            for (int i = 0; i < total; i++) {

                synchronized (events) {

                    // A parse failure inside the event constructor throws out of this loop. Events
                    // read before it stay in the list.
                    events.add(new RecordedEvent(datafile, formatVersion));
                }

                // Stop loading and clear events; the rest of the file is not read.
                if (cancelLoading) {
                    synchronized (events) {
                        events.clear();
                    }
                    datafile.close();
                    cancelLoading = false;
                    loading = false;
                    return false;
                }

            }

            AppUtils.log("Recorder: Loading last lines!");

            // The trailing lines are read in the order saveToFile writes them: tempo, then
            // loopTempo and loopStart from version 30 on.
            if (formatVersion >= 10)
                tempo = Integer.valueOf(datafile.readLine());
            else
                tempo = recordedTempo;

            if (formatVersion >= 30)
                loopTempo = Integer.valueOf(datafile.readLine());
            else
                loopTempo = recordedTempo;

            if (formatVersion >= 30)
                loopStart = Integer.valueOf(datafile.readLine());
            else
                loopStart = 0;

            datafile.close();

            AppUtils.log("Recorder: Loading finished.");

            // Called only for its log line.
            isFiveToneMusic(); // just for logging

            loading = false;

            return true;

        } catch (Exception e) {

            // The error is sent through settings and logged, then thrown on to the caller.
            Keyboard.settings.sendAsync("e", "Recorder: Cannot load file :" + e.getMessage());

            AppUtils.log("Recorder: Error loading file: " + e.getMessage());

            loading = false;

            throw e;
        }

    }

    // Load from a file of the app.
    public boolean loadFromPath(Context context, String path) throws Exception {

        // resId 0 makes loadFromUri open path as a file of the app.
        return loadFromUri(context, path, "", 0);

    }

    // Copy the contents of another EventRecorder.
    public void copyFrom(EventRecorder master) {
        // Stopping first also clears our own events, and finishRecording(true) then ends any
        // recording; both must run before the copy.
        stopRecording();

        finishRecording(true);

        synchronized (this) {

            clearEvents();
            for (int i = 0; i <= 3332; i++)
                instrumentLoaded[i] = false;

            // Only the tempos, version, URI and events are taken over.
            this.formatVersion = master.formatVersion;
            this.recordedTempo = master.recordedTempo;
            this.tempo = master.tempo;
            this.loopTempo = master.loopTempo;
            this.fileUri = master.fileUri;

            // The event objects are shared with the master, not copied, so a later time shift in
            // one recorder also changes the other.
            for (RecordedEvent event : master.events) {

                this.events.add(event);

            }

        }
    }

    public void recordAction(SoundThread.JobType type, int channel, float volume,
                             Instruments.Instrument instrumentOne, Instruments.Instrument instrumentTwo, float pitchValue,
                             int effectOne, int effectTwo, int effectThree, int effectFour, int effectOneValue, int effectTwoValue, int effectThreeValue, int effectFourValue) {

        // The offset is added to the channel below.
        AppUtils.log("Record Action: channel is " + channel + " and channeloffset " + channelOffset);

        // This only logs; the event is still recorded.
        if (playing.get()) {
            AppUtils.log("Error recording: we are still playing back!");
        }

        // While the recording waits for its start, the note is recorded at
        // time 0. Otherwise the time since the start of the recording is used.

        long t = pendingStart ? 0 : (AppUtils.elapsedRealtime() - startTime);

        // A PLAY whose instruments are both the placeholder entry 0 is not stored, but the
        // listener below still runs.
        if (Instruments.instruments.get(0).equals(instrumentOne) && Instruments.instruments.get(0).equals(instrumentTwo)
                && type == SoundThread.JobType.PLAY) {

            AppUtils.log("Skipping record - empty instrument event likely from empty accompany!");


        } else {

            synchronized (events) {
                // The pitch argument is 0 and the effect values follow the four effects, matching
                // the constructor's parameter order.
                events.add(new RecordedEvent(type, channel + channelOffset, volume, instrumentOne,
                        instrumentTwo, pitchValue, t, effectOne, effectTwo, effectThree, effectFour, 0,
                        effectOneValue, effectTwoValue, effectThreeValue, effectFourValue));
            }
        }

        if (recordListener != null)
            recordListener.run();

    }

    public boolean saveToFile(String path, String uriString) {

        // Holding the recorder lock keeps copyLooped, copyFrom and stopRecording from changing the
        // list while it is written.
        synchronized (this) {

            AppUtils.log("Save: SaveToFile: Saving to file " + path + " URI" + uriString);

            try {

                FileHelper datafile;

                // Below the SDK threshold the file goes to a path under external storage;
                // otherwise it is written through the URI, which then becomes fileUri.
                if (Keyboard.settings.getColumnCount() < Keyboard.settings.getSdkThreshold())
                    datafile = FileHelper
                            .openPathForWriting(Environment.getExternalStorageDirectory().toString() + "/" + path);
                else {

                    datafile = FileHelper.openUriForWriting(Keyboard.settings.getAppContext(), Uri.parse(uriString));

                    fileUri = uriString;

                }

                // The header and trailer order must match loadFromUri. The first line is the
                // format version and the second is what loading stores in fileVersion.
                datafile.writeLine("36");
                datafile.writeLine("11.75");
                datafile.writeLine("" + recordedTempo);
                // The count tells the loader how many events to parse before the trailer.
                datafile.writeLine("" + events.size());

                for (RecordedEvent event : events) {

                    // serialize returns several lines joined by newlines, one per field.
                    datafile.writeLine(event.serialize());

                }

                // Written in the order the loader expects from version 30 on: tempo, loopTempo,
                // loopStart.
                datafile.writeLine("" + tempo);

                datafile.writeLine("" + loopTempo);

                datafile.writeLine("" + loopStart);

                datafile.close();

                AppUtils.log("Save: Finished with " + events.size() + " events!");
                isFiveToneMusic();

            } catch (Exception e) {
                AppUtils.log("Save: RECORDER: Could not save file " + path + " URI:" + fileUri + " because of:" + e.getLocalizedMessage());
                // Any failure returns false; a partly written file may be left behind.
                return false;
            }

            return true;
        }

    }

    public boolean saveToNewFile(Context context, String base, String folder, String fileName) {

        // Below the SDK threshold the name is joined to base as a plain path and folder is not
        // used.
        if (Keyboard.settings.getColumnCount() < Keyboard.settings.getSdkThreshold()) {

            return saveToFile(base + fileName, "");
        }

        Uri folderUri = Uri.parse(folder);

        AppUtils.log("Save: Trying now to SaveToNewFile " + fileName + " in base uri " + folderUri);

        // fromTreeUri can return null, in which case nothing is written.
        DocumentFile startDir = DocumentFile.fromTreeUri(context, folderUri);

        if (startDir != null) {

            // An existing document of the same name is overwritten rather than duplicated.
            DocumentFile newDoc = startDir.findFile(fileName);

            // createFile returns null when the folder refuses the new document.
            if (newDoc == null || !newDoc.exists()) {
                AppUtils.log("Save: Doesn't exist! Creating " + fileName);

                // The document is created with the MIME type application/notesfile.
                newDoc = startDir.createFile("application/notesfile", fileName);
                AppUtils.log("Save: Newfile has uri " + (newDoc != null ? newDoc.getUri() : null));

            }

            if (newDoc != null && newDoc.exists()) {

                // An empty path sends saveToFile down the URI branch whenever the threshold check
                // above passed.
                return saveToFile("", newDoc.getUri().toString());

            } else {
                AppUtils.log("Save: Creating " + fileName + " failed hard.");
                return false;
            }

        } else
            return false;

    }

    public void recordPitch(float value) {
        if (isRecording()) {
            // Stored on channel 0 without the channel offset, with the value in the pitch field;
            // the file format also stores no channel for these events.
            events.add(new RecordedEvent(SoundThread.JobType.PITCH, 0, 0, Instruments.instruments.get(0), Instruments.instruments.get(0), 0,
                    AppUtils.elapsedRealtime() - startTime, 0, 0, 0, 0, value, 50, 50, 50, 50));
        }
    }

    /**
     * Play back what the recorder has recorded.
     */
    public void play(Runnable playbackFinishedListener, final EventRecorder parent, boolean loop, View view) {
        // Plays at full volume factor 1.
        playWithVolume(playbackFinishedListener, parent, loop, view, 1);
    }

    public void playWithVolume(Runnable playbackFinishedListener, final EventRecorder parent, boolean loop, View view, float rate) {
        // Starts playback with a rate of 1 and a loop offset of 0.
        startPlayback(playbackFinishedListener, parent, loop, view, 1, 0);
    }

    public void startPlayback(Runnable playbackFinishedListener, final EventRecorder parent, final boolean loop, final View view, final float rate, final long loopOffset) {

        // Diagnostic messages are sent only in loop mode and for one particular cache timestamp.
        if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
            Keyboard.settings.sendAsync("fix", "Playback: Start.");

        // Replaces any listener left from an earlier playback.
        this.playbackFinishedListener = playbackFinishedListener;

        onStartHook();

        // Ends any recording still running and aligns its timestamps before they are played.
        finishRecording(true);

        if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
            Keyboard.settings.sendAsync("fix", "Playback: Stopped recording.");

        // If a previous playback is still winding down after an interrupt, this waits up to 5 s
        // for its thread so two threads do not drive the same state.
        if (playing.get() && interrupted) {

            AppUtils.log("Let's join at " + AppUtils.elapsedRealtime());
            try {
                playbackThread.join(5 * 1000);
                AppUtils.log("Finished joining at " + AppUtils.elapsedRealtime());
            } catch (Exception e) {
                AppUtils.log("error joining...");
            }

        }

        if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
            Keyboard.settings.sendAsync("fix", "Playback: Set Playingback to true.");

        // Set before the thread starts, so the thread's loop condition holds at once.
        playing.set(true);

        played.clear();

        this.view = view;

        // View methods must run on the UI thread, so keeping the screen on is posted there.
        if (view != null)
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {

                    view.setKeepScreenOn(true);

                }
            });

        if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
            Keyboard.settings.sendAsync("fix", "Playback: Starting Thread with events " + events.size());

        playbackThread = new Thread(new Runnable() {

            public void run() {

                if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
                    Keyboard.settings.sendAsync("fix", "Playback: Thread begin.");

                // The id is taken once at thread start, because chartId is cleared as soon as the
                // song has been reported.
                playedChartId = chartId;
                if (playedChartId > 0) {
                    Keyboard.settings.getKeyCodes().add((int) chartId);
                    AppUtils.log("Listened: Added " + chartId + " to the list.");
                }

                AppUtils.log("CHARTID: Send Song on start: chartid is " + chartId);

                // Reset before loading, so the wait below counts only the loads started here.
                SoundManager.loadCount.set(0);

                // OK, now this thread takes some time to load instruments too.

                for (int i = 1; i <= 3332; i++)
                    if (instrumentLoaded[i]) {

                        // Index 0 is skipped. Loading stops early once the playback has been
                        // interrupted.
                        if (!interrupted && !Instruments.instruments.get(i).samplesLoaded)
                            Instruments.instruments.get(i).loadSamples(Keyboard.settings.getAppContext());

                    }

                if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
                    Keyboard.settings.sendAsync("fix", "Playback: Thread loaded all instruments. Wait for all sounds to be loaded.");

                long threadStart = AppUtils.elapsedRealtime();
                // Spins until loadCount drops to zero or 5 s pass, whichever comes first.
                while (SoundManager.loadCount.get() > 0 && AppUtils.elapsedRealtime() - threadStart < 5000) {

                    // nothing to do here. Just wait till all audio files of the
                    // instruments are loaded.

                }

                if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
                    Keyboard.settings.sendAsync("fix", "Playback: Thread start at " + threadStart + " loopmode is " + loop + " playingback: " + playing.get() + " interrupting: " + interrupted + " Events: " + events.size());
                // Now, with sounds loaded, start playing ...

                boolean firstTime = true;

                long eventPlayed = 0;

                long lastEvent = 0;

                boolean songPlayed = false;

                // Runs once, or pass after pass in loop mode, until playback stops or is
                // interrupted.
                while ((firstTime || loop) && playing.get()) {

                    firstTime = false;

                    if (interrupted)
                        break;

                    // Subtracting loopOffset makes an event at time loopOffset due at once. For
                    // example, with offset 4000 the event at 4000 plays immediately.
                    playbackPosition = AppUtils.elapsedRealtime() - loopOffset;

                    int i = 0;

                    // Skip events that are before the playbackPosition!

                    synchronized (events) {
                        // i ends one past the last event earlier than loopOffset, which relies on
                        // the list being sorted. With times 0, 1000, 2000 and offset 1500, i is 2.
                        for (int j = 0; j < events.size(); j++) {
                            if (events.get(j).time < loopOffset) {
                                i = j + 1;
                            }
                        }
                    }

                    while (i < events.size()) {

                        // Forced stop of this song?
                        if (AppUtils.elapsedRealtime() - playbackPosition > 10000 && chartId > 0) {

                            // After 10 s of this pass, a song that is still marked is reported
                            // once; clearing chartId prevents a repeat.
                            long oldChartId = chartId;
                            chartId = 0;
                            EventRecorder.reportChartPlay(oldChartId, ownerChartId, 0);
                            songPlayed = true;
                        }

                        RecordedEvent event = null;

                        // The copy is taken under the lock that copyLooped, copyFrom and
                        // stopRecording hold, and the size check is repeated because the list may
                        // have shrunk. Using a copy keeps the changes below off the stored event.
                        synchronized (this) {

                            try {

                                if (i < events.size()) {

                                    event = events.get(i).copy();

                                }

                            } catch (Exception e) {

                                AppUtils.log("Event was null!");

                            }
                        }

                        if (playing.get() && event != null && !interrupted) {

                            // Scales the recorded time to the playback tempo and rate. For
                            // example, 3000 ms recorded at 120 and played at 160 is due 2250 ms
                            // after the pass start.
                            long neededTime = (long) (event.time * (recordedTempo / (float) tempo) * rate);

                            // waiting time
                            while (!interrupted && AppUtils.elapsedRealtime() - playbackPosition < neededTime) {
                            }

                            // Counted even if playback stopped during the wait; the count decides
                            // the end-of-play report.
                            eventPlayed++;

                            if (playing.get() && !interrupted) {

                                // A negative event channel gets a negated offset so the sum stays
                                // negative. For example, offset 1000 and channel -140 give -1140.
                                int newChannel = channelOffset;

                                if (event.channel < 0)
                                    newChannel = -newChannel;

                                if (event.type == SoundThread.JobType.PITCH) {

                                    // PITCH events carry their value in pitch, not pitchValue.
                                    soundPlayer.setPitch(event.pitch);

                                    if (parent != null)
                                        parent.recordPitch(event.pitch);

                                } else if (event.type == SoundThread.JobType.ADJUSTVOLUME) {

                                    // The parent receives the unscaled volume, and addVolumeAdjust
                                    // adds the parent's own channel offset again.
                                    soundPlayer.adjustVolume(event.channel + newChannel, event.volume * volume);
                                    if (parent != null)
                                        parent.addVolumeAdjust(event.channel + newChannel, event.volume);

                                } else if (event.type == SoundThread.JobType.ADJUSTPITCH) {

                                    // Transpose is applied only to the sound played; the parent
                                    // records the untransposed value.
                                    soundPlayer.adjustPitch(event.channel + newChannel,
                                            event.pitchValue + Keyboard.settings.getTranspose());

                                    if (parent != null)
                                        parent.addChannelPitch(event.channel + newChannel, event.pitchValue);

                                } else {

                                    // In version 24+ files only PLAY events carry instruments, so
                                    // the others arrive here with null and get the placeholder
                                    // entry 0.
                                    if (event.instrumentOne == null) {

                                        event.instrumentOne = Instruments.instruments.get(0);

                                    }
                                    if (event.instrumentTwo == null) {

                                        event.instrumentTwo = Instruments.instruments.get(0);

                                    }

                                    AppUtils.log("Recorder: Channel: " + event.channel + " offset " + newChannel);

                                    soundPlayer.play(event.type, event.channel + newChannel, event.volume * volume,
                                            event.instrumentOne, event.instrumentTwo, event.pitchValue
                                                    + Keyboard.settings.getTranspose(),
                                            event.effectOne, event.effectTwo, event.effectThree, event.effectFour, event.effectOneValue, event.effectTwoValue, event.effectThreeValue, event.effectFourValue);

                                    // recordAction in the parent drops PLAY events whose two
                                    // instruments are both entry 0, including ones substituted
                                    // above.
                                    if (parent != null)
                                        parent.recordAction(event.type, event.channel + newChannel, event.volume,
                                                event.instrumentOne, event.instrumentTwo, event.pitchValue, event.effectOne,
                                                event.effectTwo, event.effectThree, event.effectFour, event.effectOneValue, event.effectTwoValue, event.effectThreeValue, event.effectFourValue);

                                }
                            }

                            // Events reached after an interrupt are not counted as played.
                            if (!interrupted) {

                                lastEvent = event.time;

                                played.add(event);

                            }
                        }

                        i++;

                    }

                    // Loop mode sleeps to the next bar boundary measured from the pass start.
                    // Taking the remainder at tempo 120 (2000 ms bars), 6300 ms elapsed sleeps
                    // 1700 ms.
                    if (!interrupted && loop) {
                        try {

                            long interval = (60 * 1000 / tempo * 4);
                            Thread.sleep(interval
                                    - AppUtils.positiveModulo((int) (AppUtils.elapsedRealtime() - playbackPosition), (int) interval));
                        } catch (Exception e) {
                            AppUtils.log(" Recorder: Thread interrupted 2!");
                        }
                    }

                }

                if (loop && Keyboard.settings.getCacheTimestamp() == 306531)
                    Keyboard.settings.sendAsync("fix", "Playback: Loop finished after " + (AppUtils.elapsedRealtime() - threadStart) + " interrupted was " + interrupted + " playingback was " + playing + " loopmode: " + loop);

                // Cleared before the listener runs, so the listener may start a new playback.
                playing.set(false);

                // The listener is skipped after an interrupt and used only once.
                if (EventRecorder.this.playbackFinishedListener != null && !interrupted) {

                    EventRecorder.this.playbackFinishedListener.run();
                    EventRecorder.this.playbackFinishedListener = null;

                }

                // Reset so that a later interruptPlayback or stopRecording can act again.
                interrupted = false;

                if (view != null)
                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                        public void run() {

                            view.setKeepScreenOn(false);

                        }
                    });

                // Record a playing of this song.
                if (playedChartId > 0 && eventPlayed > 0)
                    reportSongPlayed(playedChartId, (long) (lastEvent * (recordedTempo / (float) tempo)));
                else
                    AppUtils.log("Played Song: not updating because id " + playedChartId + " and " + eventPlayed);

                AppUtils.log("Lastcat was " + ChartPanel.playingCategory);

                // Before this, a song with events played gets its play time sent through
                // reportSongPlayed.
                AppUtils.log("CHARTID: Events played: " + eventPlayed + " from " + events.size() + "Beginning was " + chartId + " songplayed is " + songPlayed);

                // A song not yet reported during play is reported now if this pass ran longer than
                // 10 s or every event was played. chartId is then cleared either way.
                if (chartId > 0 && !songPlayed)
                    if ((AppUtils.elapsedRealtime() - playbackPosition > 10000) || eventPlayed == events.size()) {

                        reportChartPlay(chartId, ownerChartId, 0);

                    }

                chartId = 0;

                AppUtils
                        .log("Leaving thread. ******************************************************************************************************************************");

            }
        });

        playbackThread.start();
    }

    public void startRecording(final SoundThread soundPlayer, final int tempo, final Runnable timePassed) {

        // All three tempos start equal, so recorded times need no scaling.
        recordedTempo = tempo;

        this.tempo = tempo;

        this.loopTempo = tempo;

        recording = true;
        pendingStart = true;
        started = true;
        startTime = AppUtils.elapsedRealtime();

        // Called after the flags are set. It empties the list, stops any playback and silences
        // this channel before the new events arrive.
        stopRecording();

        // Metronome thread. Inside it, tempo refers to the parameter, not the field.
        new Thread(new Runnable() {

            public void run() {

                while (recording) {

                    // Spins until the start is released or recording ends.
                    while (recording && pendingStart)
                        ;

                    int beatCounter = 0;

                    while (recording) {

                        beatCounter++;

                        if (started && !BackingTrack.isRunning() && Keyboard.settings.getFrameCount() > 0) {

                            // The accent falls on counts where the counter modulo the frame count
                            // is 1. With a frame count of 4 that is beats 1, 5, 9; with a frame
                            // count of 1 the remainder is always 0, so no beat is accented.
                            if (AppUtils.positiveModulo(beatCounter, Keyboard.settings.getFrameCount()) == 1)
                                SoundManager.playOrReload(Keyboard.currentActivity, Keyboard.settings.getClickAccent(),
                                        Keyboard.settings.getVolume() * .4f);
                            else
                                SoundManager.playOrReload(Keyboard.currentActivity, Keyboard.settings.getClickNormal(),
                                        Keyboard.settings.getVolume() * .3f);

                        }

                        if (timePassed != null)
                            timePassed.run();

                        // Sleep until the next interval started. Interval is one beat.
                        try {

                            // Sleeps to the next beat boundary counted from startTime, so late
                            // wake-ups do not build up drift. At tempo 120 a beat is 500 ms;
                            // taking the remainder of -1230, 1230 ms elapsed sleeps 270 ms.
                            Thread.sleep(AppUtils.positiveModulo((int) (startTime - AppUtils.elapsedRealtime()),
                                    (int) (60 * 1000 / (double) tempo)));

                        } catch (Exception e) {

                            AppUtils.logStackTrace(e);

                        }

                    }
                }
            }
        }).start();

    }

    // If someone hits stop, or a new recording starts:
    public void stopRecording() {

        // The null check is repeated inside, because the view field may have changed by the time
        // the UI thread runs this.
        if (view != null)
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {

                    if (view != null)
                        view.setKeepScreenOn(false);

                }
            });

        // A stopped song is no longer reported as a chart play.
        chartId = 0;

        synchronized (this) {

            // Despite its name, this also empties the event list.
            clearEvents();

            // Interrupts a running playback only once; the thread's loops see the interrupted
            // flag.
            if (playing.get() && !interrupted && playbackThread != null) {
                AppUtils.log("Recorder: Interrupting Thread ***********************************************");
                interrupted = true;
                playbackThread.interrupt();
            }

            // Switch off running notes -> send stopall to our sound player.
            if (Instruments.instruments != null && soundPlayer != null)
                soundPlayer.play(SoundThread.JobType.STOPALL, channelOffset, 0f,
                        Instruments.instruments.get(0),
                        Instruments.instruments.get(0), 0f, 0, 0,
                        Keyboard.settings.getStopAllDuration(), Keyboard.settings.getKeyboardType(),
                        Keyboard.settings.getRotationLevel(),
                        Keyboard.settings.getStopAllMode(),
                        Keyboard.settings.getEchoLevel(),
                        Keyboard.settings.getFadeLevel());

        }
    }

    public void finishRecording(boolean modifyTimeStamps) {

        // Does nothing unless a recording is running, so repeated calls are harmless.
        if (!recording)
            return;

        recording = false;

        // Measured from the start of recording, including any wait for pendingStart.
        length = AppUtils.elapsedRealtime() - startTime;

        if (view != null)
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {

                    if (view != null)
                        view.setKeepScreenOn(false);

                }
            });

        // Move the events so that the first played note starts at time 0.
        if (modifyTimeStamps) {

            synchronized (events) {

                try {

                    long firstbar = -1;

                    // Events before the first PLAY are set to 0, and the first PLAY's time is
                    // subtracted from it and every later event. For example, volume at 300, play
                    // at 1200 and stop at 1700 become 0, 0 and 500.
                    for (RecordedEvent e : events) {

                        if (firstbar == -1 && e.type != SoundThread.JobType.PLAY)
                            e.time = 0;

                        if (firstbar == -1 && e.type == SoundThread.JobType.PLAY) {
                            firstbar = e.time;
                        }

                        if (firstbar > -1)
                            e.time = e.time - firstbar;

                    }

                } catch (Exception ex) {

                    AppUtils.log("Exception Stopping Recording: " + ex.toString());

                }

            }

        }
    }

    /**
     * A single event: Play a sound or stop a play It stores the time offset, when the event happened.
     */
    public class RecordedEvent {

        /**
         * Note the parameter order: pitch comes after the four effects and before the four effect
         * values.
         */
        RecordedEvent(SoundThread.JobType event, int channel, float volume, Instruments.Instrument instrumentOne,
                      Instruments.Instrument instrumentTwo, float pitchValue, long time, int effectOne, int effectTwo,
                      int effectThree, int effectFour, float pitch, int effectOnevalue, int effectTwoValue, int effectThreeValue, int effectFourValue) {

            this.type = event;
            this.channel = channel;
            this.volume = volume;

            this.instrumentOne = instrumentOne;
            this.instrumentTwo = instrumentTwo;

            this.pitchValue = pitchValue;
            this.time = time;

            this.effectOne = effectOne;
            this.effectTwo = effectTwo;
            this.effectThree = effectThree;
            this.effectFour = effectFour;

            this.pitch = pitch;

            this.effectOneValue = effectOnevalue;
            this.effectTwoValue = effectTwoValue;
            this.effectThreeValue = effectThreeValue;
            this.effectFourValue = effectFourValue;

        }

        /**
         * Reads one event in the layout of the given file version; up to 23 every field is
         * present, from 24 on a one-letter type code decides which fields follow, matching
         * serialize(). Any read or parse failure is logged and thrown on, so the load fails instead
         * of keeping a half-read event and reading the following lines out of step.
         */
        RecordedEvent(FileHelper reader, int version) throws Exception {

            String line;

            try {

                // type
                line = reader.readLine();

                if (version <= 23) {

                    // Up to version 23 the line holds the enum constant's name.
                    type = Enum.valueOf(SoundThread.JobType.class, line);

                    // ADJUST is read as ADJUSTVOLUME.
                    if (type.toString().equals("ADJUST"))
                        type = SoundThread.JobType.ADJUSTVOLUME;

                } else if (line.equals("P")) {
                    type = SoundThread.JobType.PLAY;
                } else if (line.equals("S")) {
                    type = SoundThread.JobType.STOP;
                } else if (line.equals("I")) {
                    type = SoundThread.JobType.PITCH;
                } else if (line.equals("A")) {
                    type = SoundThread.JobType.STOPALL;
                } else if (line.equals("V")) {
                    type = SoundThread.JobType.ADJUSTVOLUME;
                } else if (line.equals("H")) {
                    type = SoundThread.JobType.ADJUSTPITCH;
                } else
                    throw new IllegalArgumentException();

                // int channel
                if (version >= 24 && line.equals("I"))
                    channel = 0;
                else
                    channel = Integer.valueOf(reader.readLine());

                // Files before version 34 have their channels moved. A remainder of 0 to 59 is
                // raised by 40 (5 becomes 45, 112 becomes 152), and 60 to 99 is negated (75
                // becomes -75). Negative channels have a negative remainder in Java and are left
                // unchanged.
                if (version <= 33) {
                    // Correct the channel numbers of older files
                    if (channel % 100 >= 0 && channel % 100 < 60) {
                        channel = channel + 40;
                    } else if (channel % 100 >= 60) {
                        channel = -channel;
                        AppUtils.log("Loading: Loaded negative channel.");
                    }
                }

                // float Volume
                if (version >= 24 && !(line.equals("P") || line.equals("V")))
                    volume = 0f;
                else
                    volume = Float.valueOf(reader.readLine());

                // instrument
                if (version <= 3) {

                    // Up to version 3 the file stores list indexes, and values above 15 move up by
                    // 10, so 18 becomes 28.
                    int tmpInstrument = Integer.valueOf(reader.readLine());

                    // keyboard drums were instrument ids 16 - 25. Should be
                    // 26-35
                    if (tmpInstrument > 15)
                        tmpInstrument = tmpInstrument + 10;

                    // two
                    int tmpInstrument2 = Integer.valueOf(reader.readLine());
                    if (tmpInstrument2 > 15)
                        tmpInstrument2 = tmpInstrument2 + 10;

                    // one
                    instrumentOne = Instruments.instruments.get(tmpInstrument);
                    if (instrumentOne == null)
                        // Legacy for the piano sound
                        instrumentOne = Instruments.instruments.get(0);

                    instrumentTwo = Instruments.instruments.get(tmpInstrument2);

                    if (instrumentTwo == null)
                        // Legacy for the piano sound
                        instrumentTwo = Instruments.instruments.get(0);

                    // These flags select which instruments the playback thread loads before the
                    // first note; the index must stay within 0..3332 or this throws and the load
                    // fails.
                    instrumentLoaded[tmpInstrument] = true;
                    instrumentLoaded[tmpInstrument2] = true;

                } else {

                    if (version < 24 || line.equals("P")) {

                        // A first id of 0 is read as 1326 and then goes through the same lookup
                        // and check as any other id.
                        int intInstrumentId = Integer.valueOf(reader.readLine());

                        if (intInstrumentId == 0)
                            intInstrumentId = 1326;

                        int intInstrumentId2 = Integer.valueOf(reader.readLine());

                        // Lookup is by instrument id here, while the preload flags are indexed by
                        // the list index from findInstrumentIndex.
                        instrumentOne = Instruments.getInstrument(intInstrumentId);
                        instrumentTwo = Instruments.getInstrument(intInstrumentId2);

                        // Do not mute, throw exception
                        if (intInstrumentId > 0 && instrumentOne.equals(Instruments.instruments.get(0)))
                            throw new IllegalArgumentException();
                        // A second id of 0 stays allowed and means no second instrument. A
                        // positive id that resolves to entry 0 is unknown, and throwing makes the
                        // whole load fail.
                        if (intInstrumentId2 > 0 && instrumentTwo.equals(Instruments.instruments.get(0)))
                            throw new IllegalArgumentException();

                        instrumentLoaded[Instruments.findInstrumentIndex(intInstrumentId)] = true;
                        instrumentLoaded[Instruments.findInstrumentIndex(intInstrumentId2)] = true;
                    }
                }

                // pitch
                if (version < 20)
                    pitchValue = Integer.valueOf(reader.readLine());
                else if (version < 24 || line.equals("P") || line.equals("H") || line.equals("S"))
                    pitchValue = Float.valueOf(reader.readLine());

                // long time
                time = Long.valueOf(reader.readLine());

                // Versions 2 to 4 store the first effects as booleans, read as 1 or 0.
                effectOne = 0;
                effectTwo = 0;

                // Fourth Timbre and Nocolor. No, we cannot replace them, they
                // were in older files ...
                if (version == 2 || version == 3 || version == 4)
                    effectOne = Boolean.valueOf(reader.readLine()) ? 1 : 0;
                if (version == 3 || version == 4)
                    effectTwo = Boolean.valueOf(reader.readLine()) ? 1 : 0;

                // version 5 - 23, or a played note
                if ((version >= 5 && version < 24) || version >= 24 && line.equals("P")) {
                    // effect One
                    effectOne = Integer.valueOf(reader.readLine());

                    // effect Two
                    effectTwo = Integer.valueOf(reader.readLine());
                }

                // In version 24+ only PLAY and STOP events carry a third effect.
                if ((version >= 11 && version < 24) || version >= 24 && (line.equals("P") || line.equals("S")))
                    effectThree = Integer.valueOf(reader.readLine());

                // effect Four
                if ((version >= 13 && version < 24) || version >= 24 && (line.equals("P")))
                    effectFour = Integer.valueOf(reader.readLine());
                else if (version < 13) {

                    // Files before version 13 have no fourth effect. Effect code 3 moves to
                    // effectFour, and effect code 4 becomes 3.
                    effectFour = 0;

                    // changeChannel and NoColors were moved up and decrease by
                    // 1
                    if (effectOne == 3) {

                        effectFour = 1;
                        effectOne = 0;

                    } else if (effectOne == 4) {

                        effectOne = 3;

                    }

                }

                // Only PITCH events, or any event from versions 6 to 23, carry the pitch field.
                pitch = 0;

                if ((version >= 6 && version < 24) || version >= 24 && line.equals("I"))
                    pitch = Float.valueOf(reader.readLine());

                // Effect values
                if ((version >= 14 && version < 24) || version >= 24 && line.equals("P")) {

                    // A value line exists only for an effect above zero, matching serialize.
                    if (effectOne > 0)
                        effectOneValue = Integer.valueOf(reader.readLine());

                    if (effectTwo > 0)
                        effectTwoValue = Integer.valueOf(reader.readLine());

                    if (effectThree > 0)
                        effectThreeValue = Integer.valueOf(reader.readLine());

                    if (effectFour > 0)
                        effectFourValue = Integer.valueOf(reader.readLine());

                }

                // A STOP event in version 24+ carries the third effect's value when that effect is
                // set.
                if (version >= 24 && line.equals("S"))
                    if (effectThree > 0)
                        effectThreeValue = Integer.valueOf(reader.readLine());

            } catch (Exception e) {

                AppUtils.log("Recorder: Cannot load from file: " + e.getLocalizedMessage());
                throw e;

            }

        }

        /**
         * Writes one field per line without a final newline, in the order the reader expects for
         * each type code. Fields a type does not use are left out.
         */
        public String serialize() {
            StringBuilder content = new StringBuilder();

            if (type == SoundThread.JobType.PLAY) {

                content.append("P");
                content.append("\n");
                content.append(channel);
                content.append("\n");
                content.append(volume);
                content.append("\n");
                // Instruments are saved by id, not by list index, and the reader looks them up the
                // same way.
                content.append(instrumentOne.instrumentId);
                content.append("\n");
                content.append(instrumentTwo.instrumentId);
                content.append("\n");
                content.append(pitchValue);
                content.append("\n");
                content.append(time);
                content.append("\n");
                content.append(effectOne);
                content.append("\n");
                content.append(effectTwo);
                content.append("\n");
                content.append(effectThree);
                content.append("\n");
                content.append(effectFour);

                // Each effect value follows only when its effect is above zero, the same test the
                // reader applies.
                if (effectOne > 0) {

                    content.append("\n");
                    content.append(effectOneValue);

                }

                if (effectTwo > 0) {

                    content.append("\n");
                    content.append(effectTwoValue);

                }

                if (effectThree > 0) {

                    content.append("\n");
                    content.append(effectThreeValue);

                }

                if (effectFour > 0) {

                    content.append("\n");
                    content.append(effectFourValue);

                }

            } else if (type == SoundThread.JobType.STOP) {

                content.append("S");
                content.append("\n");
                content.append(channel);
                content.append("\n");
                content.append(pitchValue);
                content.append("\n");
                content.append(time);
                content.append("\n");
                content.append(effectThree);

                if (effectThree > 0) {

                    content.append("\n");
                    content.append(effectThreeValue);

                }

            } else if (type == SoundThread.JobType.PITCH) {

                // PITCH saves only its time and pitch; the reader sets channel 0 for it.
                content.append("I");
                content.append("\n");
                content.append(time);
                content.append("\n");
                content.append(pitch);

            } else if (type == SoundThread.JobType.STOPALL) {

                content.append("A");
                content.append("\n");
                content.append(channel);
                content.append("\n");
                content.append(time);

            } else if (type == SoundThread.JobType.ADJUSTVOLUME) {

                content.append("V");
                content.append("\n");
                content.append(channel);
                content.append("\n");
                content.append(volume);
                content.append("\n");
                content.append(time);

            } else if (type == SoundThread.JobType.ADJUSTPITCH) {

                content.append("H");
                content.append("\n");
                content.append(channel);
                content.append("\n");
                content.append(pitchValue);
                content.append("\n");
                content.append(time);

            }

            return content.toString();

        }

        /**
         * A field-by-field copy; the two instrument objects are shared with the original.
         */
        public RecordedEvent copy() {
            return new RecordedEvent(type, channel, volume, instrumentOne, instrumentTwo, pitchValue, time,
                    effectOne, effectTwo, effectThree, effectFour, pitch, effectOneValue, effectTwoValue, effectThreeValue, effectFourValue);
        }

        SoundThread.JobType type;

        int effectOne = 0;
        int effectTwo = 0;
        int effectThree = 0;
        int effectFour = 0;

        /**
         * 50 is the value used when a file stores no value for an effect.
         */
        int effectOneValue = 50;
        int effectTwoValue = 50;
        int effectThreeValue = 50;
        int effectFourValue = 50;

        boolean muted = false;

        float pitch; // when adding pitch information: how much was the pitch
        // changed?

        float volume;

        /**
         * Includes the recorder's channel offset at the time the event was recorded.
         */
        int channel;

        Instruments.Instrument instrumentOne;

        Instruments.Instrument instrumentTwo;

        float pitchValue;

        /**
         * Milliseconds from the start of the recording, at the recorded tempo.
         */
        long time; // when exactly did this happen

    }

}
