/*
 * Wraps Android audio behind static state: one shared SoundPool for short effects, a MediaPlayer
 * for file playback and a MediaRecorder for microphone capture. loadSound creates the pool lazily
 * under lock and records each resource with its sample id. Because of that list, a repeated load
 * returns the existing id, and playOrReload can reload a sound whose playback returns 0. The play
 * methods count plays. A background logcat reader weighs track-creation failures against that
 * count. release drops the pool and the list, and the next loadSound builds them again.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.obvibex.keyboardfree.R;

public class SoundManager {

    public static int soundPoolCreations = 0;
    /**
     * The value -1 means unset; the first pool creation picks 12 or 20 by API level, and release
     * keeps the value for later pools.
     */
    public static int maxStreams = -1;
    /**
     * Goes up for each new load and down in the load-complete callback, so it holds the number of
     * loads not yet finished.
     */
    public static volatile AtomicInteger loadCount = new AtomicInteger();
    /**
     * Only the play methods increment this, and they do so outside the lock; logcatLoop divides by
     * it.
     */
    public static long playCount = 0;

    public static SoundPool soundPool = null;
    public static final Object lock = new Object();
    public static Thread logcatThread = null;

    public static long trackFailures = 0;
    private static boolean logcatListening = false;
    /**
     * These two accumulate only in playTimed, as the sample count and the summed milliseconds of
     * each play call.
     */
    public static long latencySamples = 0;
    public static long latencyTotal = 0;


    // let's keep track ourselves
    public static ArrayList<SoundEntry> loadedSounds = new ArrayList<>();

    /**
     * Maps a raw resource to the sample id SoundPool's load() returned for it.
     */
    static class SoundEntry // keep these guys. We may want to reload them.
    {
        int resId;
        int sampleId;

        public SoundEntry(int resId, int sampleId) {
            this.resId = resId;
            this.sampleId = sampleId;
        }
    }


    static MediaRecorder recorder;

    public static int loadSound(Context context, int resId) {

        // check latency
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // Only logs the device output sample rate; nothing below depends on it.
        if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String dm = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            AppUtils.log("Latency: Sample rate would be: " + dm);
        }


        AppUtils.log("XX: Loading sound " + resId);

        synchronized (SoundManager.lock) {
            if (soundPool == null) {
                loadedSounds.clear(); // renew
                AppUtils.log("SDK is " + SDK_INT);

                soundPoolCreations++;
                // API 24 and later build the pool with game-usage sonification attributes; older
                // releases use the legacy constructor on the music stream.
                if (SDK_INT >= Build.VERSION_CODES.N) {

                    if (maxStreams == -1) {
                        maxStreams = 12; // limit setting, current value
                    }

                    SoundPool.Builder sPB = new SoundPool.Builder();

                    AudioAttributes aB = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                    sPB.setAudioAttributes(aB);
                    sPB.setMaxStreams(maxStreams);
                    soundPool = sPB.build();
                    AppUtils.log("A Created Soundpool: with " + maxStreams + " streams.");
                } else {
                    AppUtils.log("B Created Soundpool: with " + maxStreams + " streams.");
                    if (maxStreams == -1) {
                        maxStreams = 20;
                    }
                    soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
                }

            }

            // This runs on every load, but the listener flag makes it start a thread only once.
            startLogcatListener();

            // do not reload sounds currently, we still have them.
            for (int i = 0; i < loadedSounds.size(); i++) {
                if (loadedSounds.get(i).resId == resId) {
                    if (resId == R.raw.sent)
                        AppUtils.log("SOUNDPOOL: Not loading SENT - already loaded as " + loadedSounds.get(i).sampleId);
                    return loadedSounds.get(i).sampleId;
                }
            }

            // load
            int sound = soundPool.load(context, resId, 1);
            loadedSounds.add(new SoundEntry(resId, sound));
            if (resId == R.raw.sent)
                AppUtils.log("SOUNDPOOL: SEND SOUND loaded as " + sound + " ressource " + resId);

            loadCount.incrementAndGet();

            AppUtils.log("Soundpool: Setting Loadcount to " + loadCount);

            // count down once loading completes
            soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
                onLoadComplete(sp, sampleId, status);
            });

            return sound;
        }
    }

    /**
     * Decrements whatever the status is, so failed loads are counted down too.
     */
    private static void onLoadComplete(SoundPool sp, int sampleId, int status) {
        loadCount.decrementAndGet();
        AppUtils.log("Soundpool: Setting Loadcount to " + loadCount);
    }

    public static int playSound(int sampleId) {
        if (soundPool == null) {
            AppUtils.log("PlaySound ERROR: SoundPool is 0");
            return 0;
        }
        // do our count
        playCount++;

        // returns id
        int id = soundPool.play(sampleId, 1, 1, 1, 0, 1f);
        return id;
    }

    // returns IDs
    public static int playTimed(int sampleId, float volumeLeft, float volumeRight, int loop, float rate) {

        // This caller passes loop here, and a value of 0 is sent on as 1.
        if (loop == 0)
            loop = 1; // never pass 0

        // do not allow 0.5, 1 or 2
        if (rate > 0.499 && rate < 0.501)
            rate = 0.501f;
        if (rate > 1.999 && rate < 2.001)
            rate = 1.999f;
        if (rate > 0.999 && rate < 1.001)
            rate = 1.001f;

        if (soundPool == null) {
            AppUtils.log("PlaySound ERROR: SoundPool is 0");
            return 0;
        }
        // do our count
        playCount++;
        long start = AppUtils.elapsedRealtime(); // measure play latency

        // returns id
        int id = soundPool.play(sampleId, Math.min(1, volumeLeft), Math.min(1, volumeRight), loop, 0, rate);

        // Measures only how long the play call itself blocks, in elapsed-realtime milliseconds.
        long delta = AppUtils.elapsedRealtime() - start;
        latencySamples++;
        latencyTotal += delta;

        // latencySamples is at least 1 here, so the integer division is defined; the printed
        // latency is read from the clock a second time.
        AppUtils.log("Latency of SoundPool: " + (AppUtils.elapsedRealtime() - start) + " Average: " + (latencyTotal / latencySamples));

        return id;

    }

    public static int playOrReload(Context context, int sampleId, float volume) {

        if (soundPool == null) {
            AppUtils.log("PlaySound ERROR: SoundPool is 0");
            return 0;
        }
        // do our count
        playCount++;

        // returns id
        int id = soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);

        AppUtils.log("SOUNDPOOL: Playing Sound " + sampleId + " and got result " + id + ". Loaded Sounds was : " + loadedSounds.toString());
        // An id of 0 is taken as a dead sample that needs reloading from its resource.
        if (id == 0) {
            // reload this soundstream, check if we have this
            synchronized (lock) {
                // Searches from the end so that removing the match cannot shift any entry not yet
                // checked.
                for (int i = loadedSounds.size() - 1; i >= 0; i--) {
                    if (loadedSounds.get(i).sampleId == sampleId) {
                        // found
                        AppUtils.log("SOUNDPOOL: Replacing dead sound and reloading resource " + loadedSounds.get(i).resId);
                        // The dead entry is dropped first, so loadSound loads the resource again
                        // and lists it under the new sample id.
                        int resId = loadedSounds.remove(i).resId;
                        // loadSound locks the same monitor, and Java monitors are reentrant, so
                        // this nested call does not block.
                        id = soundPool.play(loadSound(context, resId), volume, volume, 1, 0, 1.0f);
                        return id;
                    }
                }
                // freak out, we didn't even know this sound !!!
                AppUtils.log("SOUNDPOOL: Critical: Cannot reload the sound - we don't know it!");
            }
        }
        return id;
    }

    public static void playSoundAsync(Context context, int sampleId, float volume) {
        // Each call starts a new thread, so the reload path never runs on the caller's thread.
        Thread t = new Thread(() -> playSoundDirect(context, sampleId, volume));
        t.start();
    }

    private static void playSoundDirect(Context context, int sampleId, float volume) {
        playOrReload(context, sampleId, volume);
    }


    public static void release() {

        synchronized (lock) {
            // release the soundpool
            AppUtils.log("Soundpool: Releasing all");

            // maxStreams, soundPoolCreations and loadCount are left as they are.
            if (soundPool != null)
                soundPool.release();
            soundPool = null;
            loadedSounds.clear();
        }
    }

    /**
     * Unlike playTimed, this leaves a rate of 1.0 unchanged and only moves 0.5 and 2.
     */
    public static void setRate(int id, float rate) {
        // do not allow 0.5 or 2
        if (rate > 0.499 && rate < 0.501)
            rate = 0.501f;
        if (rate > 1.999 && rate < 2.001)
            rate = 1.999f;

        if (soundPool != null)
            soundPool.setRate(id, rate);
    }

    public static void setVolume(int id, float volume) {
        if (soundPool != null)
            soundPool.setVolume(id, Math.min(1, volume), Math.min(1, volume));
    }

    public static void setStereoVolume(int id, float volumeLeft, float volumeRight) {
        if (soundPool != null)
            soundPool.setVolume(id, Math.min(1, volumeLeft), Math.min(1, volumeRight));
    }

    static MediaPlayer player;

    public static void playFile(String path, Runnable after) {
        try {

            AppUtils.log("Playing back " + path);
            // Only one player exists at a time, so a new call cuts off any file still playing.
            if (player != null)
                player.release();
            player = new MediaPlayer();
            player.setDataSource(path);
            // prepare blocks until the file is ready, so this runs synchronously on the caller's
            // thread.
            player.prepare();
            player.start();
            // The listeners are attached after start, and when after is null playback simply runs
            // to the end.
            if (after != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        after.run();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        after.run();
                        return false;
                    }
                });
            }
            player.setScreenOnWhilePlaying(true); // don't turn screen off
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private static MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder recorder, int what, int extra) {
            AppUtils.log("Error: " + what + ", " + extra);
        }
    };
    private static MediaRecorder.OnInfoListener recorderInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder recorder, int what, int extra) {
            AppUtils.log("Warning: " + what + ", " + extra);
        }
    };

    public static boolean startRecording(Activity activity, String filename) {

        // Returns false when the permission is not yet granted; recording does not start.
        if (!AppUtils.requestAudioPermission(activity, "android.permission.RECORD_AUDIO")) return false;

        AppUtils.log("Permission AUDIO already granted!");
        recorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format and the format before the
        // encoder.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // AMR_NB gsm encoder
        // The output goes to the given name inside the app's private files directory.
        recorder.setOutputFile(activity.getFilesDir() + "/" + filename);
        recorder.setOnErrorListener(recorderErrorListener);
        recorder.setOnInfoListener(recorderInfoListener);
        try {
            recorder.prepare();
            recorder.start();
        } catch (RuntimeException e) {
            // A busy microphone makes start throw a plain RuntimeException.
            e.printStackTrace();
            // On failure the recorder is released and cleared, so stopRecording then does nothing.
            recorder.release();
            recorder = null;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return false;
        }
        return true;

    }

    public static void stopRecording() {
        if (recorder == null)
            return;

        // stop throws when nothing was recorded yet; the recorder is released all the same.
        try {
            // Any exception from stop still propagates after the finally block has released the
            // recorder.
            recorder.stop();
        } finally {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    public static void unloadSound(int id) {
        synchronized (lock) {
            if (soundPool != null) {
                AppUtils.log("SOUNDPOOL: UNLOADING SOUNDS");
                soundPool.unload(id);
                // delete from list as well
                for (int i = 0; i < loadedSounds.size(); i++) {
                    if (loadedSounds.get(i).sampleId == id) {
                        loadedSounds.remove(i);
                        return;
                    }
                }
            }
        }
    }

    public static void startLogcatListener() {
        {
            AppUtils.log("SoundPool: logcat listening is " + logcatListening);
            // The flag is set before the thread starts, so calls that follow do not start a second
            // reader.
            if (!logcatListening) {
                logcatListening = true;

                logcatThread = new Thread(() -> {

                    logcatLoop();
                });
                logcatThread.setPriority(Thread.MIN_PRIORITY);
                logcatThread.start();

            }
        }
    }

    // counts AudioFlinger track failures reported in logcat
    private static void logcatLoop() {
        AppUtils.log("SoundPool: started thread.");
        Process process = null;


        try {

            // Clears the existing log buffer so that older lines are not counted; the clear
            // process is not waited for.
            new ProcessBuilder()
                    .command("logcat", "-c")
                    .redirectErrorStream(true)
                    .start();

            // The reader blocks on the live log stream, and the loop ends only when that stream
            // closes.
            process = Runtime.getRuntime().exec("logcat");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Failures are counted only once at least one play has happened, which also keeps
                // the division nonzero.
                if (playCount > 0) {
                    if (line.contains("AudioFlinger could not create track"))
                    {
                        trackFailures++;
                        // For example, 3 failures over 200 plays print a rate of 1.5%.
                        AppUtils.log("Soundpool XX: status: Count is  " + trackFailures + " of " + playCount + " Rate: " + (trackFailures / (double) playCount * 100) + "%");
                    }
                }
            }
            AppUtils.log("streams: exiting.");
        } catch (IOException e) {
            AppUtils.log("Exception streams in logcatlistener: " + e.toString());
        }
        // Resetting the flag lets the next loadSound start a new reader.
        logcatListening = false;
    }

    // stop or silence a stream
    public static void stopStream(int id, boolean brute) {
        // From API 25, brute resets the rate and stops the stream; the friendly path only mutes
        // the stream and drops its priority to 0, so it keeps running silently.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            if (brute) {
                // brutal
                if (soundPool != null) {
                    soundPool.setRate(id, 1.0f);
                    soundPool.stop(id);
                }
            } else {

                if (soundPool != null) {
                    // friendly
                    soundPool.setPriority(id, 0);
                    soundPool.setVolume(id, 0, 0);
                }
            }
        else {
            // OLD LEGACY SDK
            if (soundPool != null) {
                // friendly
                soundPool.setPriority(id, 0);
                soundPool.setVolume(id, 0, 0);
            }
        }
    }
}
