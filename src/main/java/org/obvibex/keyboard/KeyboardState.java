package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.popup.AppUtils;
import app.popup.CountryHelper;
import kotlin.Pair;

/**
 * Stored half of Keyboard: every value in static fields behind instance getters and setters (the
 * object, its settings instance and Java's Companion share them), persistence, global init, event
 * logging and lifecycle hooks.
 */
public class KeyboardState extends KeyboardBase {
    // Keyboard screen and Settings (persisted). Indices are 1-based into Instruments/BackingTrack.
    static int sampleSize = 1, selectedCount = 1, counterB = 1, sortOrder = 1, iconCount = 1, keyboardType = 1;
    /**
     * These initializers are the defaults that DEFAULTS records, and read falls back to them.
     */
    static int vibLevel = 50, vibType = 1, rotLevel = 50, rotType = 1, fadeLevel = 50, echoLevel = 50;
    static int transpose, frameCount = 4, pitchBend = 2, whiteKeys, blackKeys, silentStart, bpm = 120, clickAccent, clickNormal;
    static float volumeLevel = 1f, volume = 1f;
    static boolean animatedKeys = true, loopMode, softKeys;
    static String noteLabels = "ALL";
    static long guitarTime, accompanimentTime;
    // Account and progress (persisted). accountId: the device account that AppUtils.getAccountName and
    // encodeAccountName read (0: none), the device's own unless changed.
    static String deviceSerial = "", userName = "", password = "", email = "", storagePath = "", lastFileName = "", lastFileUri = "";
    static String lessonProgress = "";
    static long chatId, keyPresses, daysPlayed, playMillis, todayMillis, currentRoomId;
    static int accountId = 1, gold, levelPoints, dataVersion, lessonsMastered, lastServerDay, lastPlayDay, daily10Day, daily30Day, rewardDay;
    static int likes, rated, chosenLesson, roomSeconds, keyboardSeconds, chatSeconds;
    /**
     * Entries are stored joined by "\n", so a code must not contain a newline. read fills at most
     * 3333 slots.
     */
    static final String[] instrumentCodes = new String[3333], drumCodes = new String[3333];
    /**
     * Stored as a comma-separated list of numbers.
     */
    static final ArrayList<Integer> keyCodes = new ArrayList<>();
    // Notification cache of the background service (persisted, read by loadCache)
    static int aboId, replyId;
    static String aboArtist = "", aboSong = "", userText = "";
    // This process only
    static int serverDay = -1, sessionNumber, keyOffset, lastKey;
    static long guitarStart, playStart;
    static boolean needsRefresh, recordingActive, roomClosed, lowMemory, loaded, initDone;
    static Runnable restartCallback, stopCallback;
    static boolean notifyMessages = true, notifyFriends = true, notifyNews = true, notifyAbo = true; // Chat stores them
    static SoundThread soundThread;
    static final Object lock = new Object(); // EventLogThread sends one event at a time

    static {
        Arrays.fill(instrumentCodes, "");
        Arrays.fill(drumCodes, "");
    }

    /**
     * Each name is both a static field of this class and its preference key. A misspelled name
     * makes field() throw IllegalStateException. Renaming a field loses its stored value.
     */
    private static final String[] PERSIST = ("sampleSize selectedCount counterB sortOrder iconCount keyboardType vibLevel vibType rotLevel rotType "
            + "fadeLevel echoLevel transpose frameCount pitchBend whiteKeys blackKeys silentStart bpm volumeLevel volume animatedKeys loopMode softKeys "
            + "noteLabels guitarTime accompanimentTime deviceSerial userName password email storagePath lastFileName lastFileUri chatId keyPresses "
            + "daysPlayed playMillis todayMillis accountId gold levelPoints dataVersion lessonsMastered lastServerDay lastPlayDay daily10Day daily30Day "
            + "rewardDay likes rated chosenLesson roomSeconds keyboardSeconds chatSeconds "
            + "currentRoomId lessonProgress instrumentCodes drumCodes keyCodes").split(" ");
    /**
     * These are written by store together with PERSIST, but read only by loadCache.
     */
    private static final String[] CACHE = {"aboId", "replyId", "aboArtist", "aboSong", "userText"};
    // The values a fresh process starts with: a value its storage lacks is read as this default.
    private static final java.util.Map<String, Object> DEFAULTS = new java.util.HashMap<>();
    static {
        // Static blocks run in textual order, so this records the initial values set above. For
        // the arrays and keyCodes it holds the same objects, which read never uses as defaults.
        for (String n : PERSIST) DEFAULTS.put(n, field(n, null));
    }

    // Keyboard screen, effects, Settings switches
    public SoundThread getSoundThread() {
        synchronized (KeyboardState.class) {
            if (soundThread == null) {
                soundThread = new SoundThread();
                // As a daemon the thread never holds up the VM's exit. It is created once under
                // the class lock.
                soundThread.setDaemon(true);
                soundThread.start();
            }
            return soundThread;
        }
    }
    public int getSampleSize() { return sampleSize; }
    public void setSampleSize(int v) { sampleSize = v; }
    public int getSelectedCount() { return selectedCount; }
    public void setSelectedCount(int v) { selectedCount = v; }
    public int getCounterB() { return counterB; }
    public void setCounterB(int v) { counterB = v; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int v) { sortOrder = v; }
    public int getIconCount() { return iconCount; }
    public void setIconCount(int v) { iconCount = v; }
    public int getVibrationLevel() { return vibLevel; }
    public void setVibrationLevel(int v) { vibLevel = v; }
    public int getVibrationIndex() { return vibType; }
    public void setVibrationIndex(int v) { vibType = v; }
    public int getRotationLevel() { return rotLevel; }
    public void setRotationLevel(int v) { rotLevel = v; }
    public int getRotationIndex() { return rotType; }
    public void setRotationIndex(int v) { rotType = v; }
    public int getFadeLevel() { return fadeLevel; }
    public void setFadeLevel(int v) { fadeLevel = v; }
    public int getEchoLevel() { return echoLevel; }
    public void setEchoLevel(int v) { echoLevel = v; }
    public int getKeyboardType() { return keyboardType; }
    public void setKeyboardType(int v) { keyboardType = v; }
    // Duration and loop mode of a STOPALL job; SoundThread ignores both there.
    public int getStopAllDuration() { return 0; }
    public int getStopAllMode() { return 0; }
    public int getTranspose() { return transpose; }
    public void setTranspose(int v) { transpose = v; }
    // Key index of pitch 0 and highest key index of the keyboard widget.
    public int getKeyOffset() { return keyOffset; }
    public void setKeyOffset(int v) { keyOffset = v; }
    public int getLastKey() { return lastKey; }
    public void setLastKey(int v) { lastKey = v; }
    public int getBpm() { return bpm; }
    public void setBpm(int v) { bpm = v; }
    public float getVolumeLevel() { return volumeLevel; }
    public float getVolume() { return volume; }
    // Accented and normal metronome click (SoundManager ids, loaded by the keyboard screen).
    public int getClickAccent() { return clickAccent; }
    public void setClickAccent(int v) { clickAccent = v; }
    public int getClickNormal() { return clickNormal; }
    public void setClickNormal(int v) { clickNormal = v; }
    public int getFrameCount() { return frameCount; }
    public void setFrameCount(int v) { frameCount = v; }
    /**
     * valueOf throws IllegalArgumentException if the stored text is not a NoteLabelMode name.
     */
    public Keyboard.NoteLabelMode getMode() { return Keyboard.NoteLabelMode.valueOf(noteLabels); }
    public void setMode(Keyboard.NoteLabelMode m) { noteLabels = m.name(); }
    public int getPitchBendLevel() { return pitchBend; }
    public void setPitchBendLevel(int v) { pitchBend = v; }
    public boolean isAnimatedKeys() { return animatedKeys; }
    public void setAnimatedKeys(boolean b) { animatedKeys = b; }
    public int getWhiteKeySize() { return whiteKeys; }
    public void setWhiteKeySize(int v) { whiteKeys = v; }
    public int getBlackKeySize() { return blackKeys; }
    public void setBlackKeySize(int v) { blackKeys = v; }
    public boolean isLoopMode() { return loopMode; }
    public void setLoopMode(boolean b) { loopMode = b; }
    public boolean isSoftKeys() { return softKeys; }
    public void setSoftKeys(boolean b) { softKeys = b; }
    public int getSilentStart() { return silentStart; }
    public void setSilentStart(int v) { silentStart = v; }
    public boolean getNeedsRefresh() { return needsRefresh; }
    public void setNeedsRefresh(boolean b) { needsRefresh = b; }
    // Error reports (logException) are on.
    public boolean isErrorReportingOn() { return true; }
    public void setRecordingActive(boolean b) { recordingActive = b; }
    // Guitar play time (ms) and the elapsedRealtime at which the guitar was last selected.
    public long getGuitarTime() { return guitarTime; }
    public void setGuitarTime(long v) { guitarTime = v; }
    public long getGuitarStart() { return guitarStart; }
    public void setGuitarStart(long v) { guitarStart = v; }
    public long getAccompanimentTime() { return accompanimentTime; }
    public void setAccompanimentTime(long v) { accompanimentTime = v; }
    // Room resume: start of the play time counted by updateLastPlayTime.
    public void setPlayStart(long v) { playStart = v; }

    // Account and identity
    public String getDeviceSerial() { return deviceSerial; }
    /**
     * chatId doubles as this timestamp; showStartupDialogs treats nonzero as a stored account.
     */
    public long getCacheTimestamp() { return chatId; }
    public long getChatId() { return chatId; }
    public void setChatId(long id) { chatId = id; }
    public String getUsername() { return userName; }
    public void setUsername(String s) { userName = s; }
    public String getPassword() { return password; }
    public void setPassword(String s) { password = s; }
    // The stored address, else the device's account address.
    public String getEmail(Context c) { return email.isEmpty() ? AppUtils.getAccountName(c, accountId) : email; }
    public void setEmail(String s) { email = s; }
    public int getAccountId() { return accountId; }
    public long getKeyPresses() { return keyPresses; }
    public void setKeyPresses(long v) { keyPresses = v; }
    /**
     * Zero or a negative id gives "".
     */
    public String getChatIdText() { return chatId > 0 ? String.valueOf(chatId) : ""; }
    public int getSessionNumber() { return sessionNumber; }
    public void setSessionNumber(int v) { sessionNumber = v; }
    // The server rejected the stored credentials: forget the account until the next login.
    public void resetLogin(String name) {
        userName = name;
        password = "";
        chatId = 0;
        // The write happens in the background.
        saveSettings("resetLogin", false);
    }
    // Pro exists only in the paid build.
    public boolean isHighQuality() { return false; }
    // Called on OutOfMemoryError: the app runs short of memory (nothing to do with Pro).
    public void setLowMemory(boolean b) { lowMemory = b; }
    public String[] getInstrumentCodes() { return instrumentCodes; }
    public String[] getDrumCodes() { return drumCodes; }
    public ArrayList<Integer> getKeyCodes() { return keyCodes; }

    // Progress, achievements, statistics
    public int getGold() { return gold; }
    public void setGold(int v) { gold = v; }
    public int getLevelPoints() { return levelPoints; }
    public void setLevelPoints(int v) { levelPoints = v; }
    /**
     * Values outside the int range are truncated by the cast.
     */
    public void setLevelPoints(long v) { levelPoints = (int) v; }
    public int getDataVersion() { return dataVersion; }
    public void setDataVersion(int v) { dataVersion = v; }
    public int getLessonsMastered() { return lessonsMastered; }
    public void setLessonsMastered(int v) { lessonsMastered = v; }
    // Today's server day (-1 until the sync told it) and the last server day ever seen.
    public int getServerDay() { return serverDay; }
    public int getLastServerDay() { return lastServerDay; }
    /**
     * Both are set, so lastServerDay always ends up equal to the newest day the sync gave.
     */
    public void setServerDay(int day) { serverDay = day; lastServerDay = day; }
    public long getDaysPlayed() { return daysPlayed; }
    public void setDaysPlayed(int v) { daysPlayed = v; }
    /**
     * Whole minutes only: 119999 ms gives 1.
     */
    public int getPlayMinutes() { return (int) (playMillis / 60000); }
    public float getTodayMinutes() { return todayMillis / 60000f; }
    public int lastDaily10Day() { return daily10Day; }
    public void setLastDaily10Day(int v) { daily10Day = v; }
    public int lastDaily30Day() { return daily30Day; }
    public void setLastDaily30Day(int v) { daily30Day = v; }
    public int getLastChallengeDay() { return rewardDay; }
    public void setLastChallengeDay(int v) { rewardDay = v; }
    // Chart playback and recording modes of the paid build; this build has neither.
    public int getPlaybackMode() { return 0; }
    public int recordingMode() { return 0; }
    public int getLikes() { return likes; }
    public void setLikes(int v) { likes = v; }
    public int getRatedToday() { return rated; }
    public void setRatedToday(int v) { rated = v; }
    public int getChosenLesson() { return chosenLesson; }
    public void setChosenLesson(int v) { chosenLesson = v; }
    // Statistics counters in seconds: room ("ro"), keyboard ("kb") and chat ("ch").
    public int getRoomSeconds() { return roomSeconds; }
    public void setRoomSeconds(int v) { roomSeconds = v; }
    public int getKeyboardSeconds() { return keyboardSeconds; }
    public void setKeyboardSeconds(int v) { keyboardSeconds = v; }
    public int getChatSeconds() { return chatSeconds; }
    public void setChatSeconds(int v) { chatSeconds = v; }
    public boolean isMessagesEnabled() { return notifyMessages; }
    public void setMessagesEnabled(boolean b) { notifyMessages = b; }
    public boolean isFriendsEnabled() { return notifyFriends; }
    public void setFriendsEnabled(boolean b) { notifyFriends = b; }
    public boolean isNewsEnabled() { return notifyNews; }
    public void setNewsEnabled(boolean b) { notifyNews = b; }
    public boolean isAboEnabled() { return notifyAbo; }
    public void setAboEnabled(boolean b) { notifyAbo = b; }
    public int getAboId() { return aboId; }
    public void setAboId(int v) { aboId = v; }
    public String getAboArtist() { return aboArtist; }
    public void setAboArtist(String s) { aboArtist = s; }
    public String getAboSong() { return aboSong; }
    public void setAboSong(String s) { aboSong = s; }
    public int getReplyId() { return replyId; }
    public void setReplyId(int v) { replyId = v; }
    public String getUserText() { return userText; }
    public void setUserText(String s) { userText = s; }
    // Last recording loaded in the Studio: name and URI.
    public String getLastFileName() { return lastFileName; }
    public void setLastFileName(String s) { lastFileName = s; }
    public String getLastFileUri() { return lastFileUri; }
    public void setLastFileUri(String s) { lastFileUri = s; }
    // Newest public-room message the user has seen (the room waves while Chat has a newer one).
    public long getCurrentRoomId() { return currentRoomId; }
    public void setCurrentRoomId(long v) { currentRoomId = v; }
    public String getStoragePath() { return storagePath; }
    public void setStoragePath(String s) { storagePath = s; }

    // Init, persistence, logging, lifecycle
    /**
     * Global init: countries, instruments, lessons, backing styles. It runs once per process;
     * contexts, settings and the lifecycle tracker come with the process (KeyboardApp).
     */
    public void initAll(Context ctx) {
        synchronized (KeyboardState.class) {
            Context c = ctx.getApplicationContext();
            // The check is inside the lock, so a second caller waits and then returns here.
            if (initDone) return;
            // checkDay comes first, so a new day is counted before anything reads the counters.
            checkDay();
            CountryHelper.initEntries(c);
            CountryHelper.detectRtl(ctx);
            Lessons.loadLessons(c);
            BackingTrack.init(c);
            // This runs after the lessons and backing styles are loaded, because it writes into
            // them.
            applyStored();
            new TlsSetupThread(c).start();
            // The username fetch only runs when an account is stored.
            if (chatId != 0) new UsernameFetchThread().start();
            startSession("", false);
            // This is set last, so an exception above leaves it false and the next call retries.
            initDone = true;
        }
    }

    /** Settings screen: the stored values must be there before its views are set. */
    public void load(Activity a) { initAll(a); }

    // Unlock codes are indexed like Instruments.instruments and BackingTrack.drums, lesson progress like Lessons.lessons.
    private static void applyStored() {
        for (int i = 0; i < Instruments.instruments.size() && i < instrumentCodes.length; i++) {
            Instruments.Instrument inst = Instruments.instruments.get(i);
            // An instrument unlocks only when its non-empty code equals the stored code at the
            // same index. An empty unlock code never matches.
            if (!inst.getUnlockCode().isEmpty() && inst.getUnlockCode().equals(instrumentCodes[i])) inst.setUnlockRequired(false);
        }
        for (int i = 0; i < BackingTrack.drums.length && i < drumCodes.length; i++) {
            BackingTrack.Style s = BackingTrack.drums[i];
            // Null style slots are skipped.
            if (s != null && !s.previewKey.isEmpty() && s.previewKey.equals(drumCodes[i])) s.silent = true;
        }
        // An empty progress string gives [""], which is skipped. split drops the trailing empty
        // entry that store's final comma leaves. A non-numeric entry throws NumberFormatException.
        String[] p = lessonProgress.split(",");
        for (int i = 0; i < p.length && i < Lessons.lessons.size(); i++) if (!p[i].isEmpty()) Lessons.lessons.get(i).progress = Integer.parseInt(p[i]);
    }

    /** Reads the stored values once per process, so a later call cannot undo unsaved changes. */
    public void loadPreferences(Context c) {
        synchronized (KeyboardState.class) {
            if (loaded) return;
            read(c, PERSIST);
            // The fine tune is stored under "tempo", outside PERSIST.
            Instruments.setFineTune(prefs(c).getInt("tempo", 0)); // the Settings fine tune
            loaded = true;
            if (deviceSerial.isEmpty()) {
                // This is 16 hex characters from a random UUID. It is created once and stored at
                // once, so it stays the same across starts.
                deviceSerial = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                store(c, false);
            }
        }
    }

    /**
     * There is no once-only guard, so each call overwrites the cache fields with what storage
     * holds.
     */
    public void loadCache(Context c) { synchronized (KeyboardState.class) { read(c, CACHE); } }

    /** Gives this process a session number unless the service already gave it one (negative). */
    public void startSession(String tag, boolean service) {
        // Gives 1 to 1000000. Any nonzero number already set, negative included, is kept.
        if (sessionNumber == 0) sessionNumber = 1 + new Random().nextInt(1000000);
        AppUtils.log("Session " + sessionNumber + " started " + tag + (service ? " by the service" : ""));
    }

    /** Writes all persisted values; commitNow writes synchronously instead of in the background. */
    public void saveSettings(String tag, boolean commitNow) {
        AppUtils.log("Saving settings " + tag);
        // getContext is null before initializeContext; nothing is saved then.
        Context c = getContext();
        if (c != null) store(c, commitNow);
    }
    public void saveSettings(String tag) { saveSettings(tag, false); }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("keyboard", Context.MODE_PRIVATE); }

    private static void store(Context c, boolean commitNow) {
        synchronized (KeyboardState.class) {
            // While the lessons are not loaded, the stored lessonProgress is kept instead of being
            // overwritten with nothing.
            if (!Lessons.lessons.isEmpty()) {
                StringBuilder b = new StringBuilder();
                for (Lessons.Lesson l : Lessons.lessons) b.append(l.progress).append(',');
                lessonProgress = b.toString();
            }
            SharedPreferences.Editor e = prefs(c).edit().putInt("tempo", Instruments.getFineTune());
            for (String[] names : new String[][]{PERSIST, CACHE}) {
                for (String n : names) {
                    Object v = field(n, null);
                    // Each key is stored with its field's current type, and read dispatches the
                    // same way. Changing a field's type would make SharedPreferences throw
                    // ClassCastException on the old stored value.
                    if (v instanceof Integer) e.putInt(n, (Integer) v);
                    else if (v instanceof Long) e.putLong(n, (Long) v);
                    else if (v instanceof Float) e.putFloat(n, (Float) v);
                    else if (v instanceof Boolean) e.putBoolean(n, (Boolean) v);
                    else if (v instanceof String[]) e.putString(n, TextUtils.join("\n", (String[]) v));
                    else if (v instanceof List) e.putString(n, TextUtils.join(",", (List<?>) v));
                    else e.putString(n, (String) v);
                }
            }
            // commit blocks until written; apply returns at once and writes later.
            if (commitNow) e.commit(); else e.apply();
        }
    }

    private static void read(Context c, String[] names) {
        SharedPreferences p = prefs(c);
        for (String n : names) {
            Object v = field(n, null);
            // A missing key resets the value. Arrays are blanked in place and keyCodes is cleared.
            // Other PERSIST fields go back to their default. CACHE fields are not in DEFAULTS and
            // keep their current value.
            if (!p.contains(n)) {
                if (v instanceof String[]) Arrays.fill((String[]) v, "");
                else if (v instanceof List) keyCodes.clear();
                else if (DEFAULTS.containsKey(n)) field(n, DEFAULTS.get(n));
                continue;
            }
            // The 0 and false fallbacks are never used, since contains was checked above.
            if (v instanceof Integer) field(n, p.getInt(n, 0));
            else if (v instanceof Long) field(n, p.getLong(n, 0));
            else if (v instanceof Float) field(n, p.getFloat(n, 0));
            else if (v instanceof Boolean) field(n, p.getBoolean(n, false));
            else if (v instanceof String[]) {
                // The limit -1 keeps trailing empty entries, so indices stay aligned. The final
                // arrays are filled in place. Stored entries beyond 3333 are dropped, and slots
                // beyond the stored count keep their value.
                String[] a = (String[]) v, s = p.getString(n, "").split("\n", -1);
                System.arraycopy(s, 0, a, 0, Math.min(a.length, s.length));
            } else if (v instanceof List) {
                keyCodes.clear();
                // A non-numeric entry throws NumberFormatException.
                for (String s : p.getString(n, "").split(",")) if (!s.isEmpty()) keyCodes.add(Integer.valueOf(s));
            } else field(n, p.getString(n, ""));
        }
    }

    // Reads the static field n, or sets it when value is not null.
    private static Object field(String n, Object value) {
        try {
            // getDeclaredField sees only this class's fields, not KeyboardBase's. null is the
            // receiver because every field is static.
            Field f = KeyboardState.class.getDeclaredField(n);
            // A null value means "read", so a field can never be set to null through here.
            if (value == null) return f.get(null);
            // Boxed values unbox into primitive fields. A type mismatch throws
            // IllegalArgumentException, which is not caught below.
            f.set(null, value);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendAsync(String event, String data) { new EventLogThread(event, data).start(); }
    public void logEvent(String event, String data) { sendAsync(event, data); }
    public void log(String event, String data) { sendAsync(event, data); }
    public void logException(String message) { sendAsync("e", message); }
    public Object getLock() { return lock; }

    /** Downloads the account state (AchievementsSyncThread), stores it and shows it in the room if the room is shown. */
    public void startSyncTask() {
        Achievements.AchievementHelper.downloadAchievements(() -> {
            saveSettings("sync", false);
            Activity a = getActivity();
            // The UI is only touched when the current activity is Room. The work is posted to the
            // UI thread because the callback's thread is not assumed to be the UI thread.
            if (a instanceof Room) a.runOnUiThread(() -> {
                RoomManager.INSTANCE.fetchAchievements();
                RoomManager.INSTANCE.updatePoster();
                RoomManager.INSTANCE.updateTodoList();
                RoomManager.INSTANCE.showStatsError();
            });
        }, null, 0, "", "");
    }
    /** Uploads the statistics counters; they are cleared only when the server took them. */
    public void startWorker() { new StatisticsUploadThread().start(); }

    /** Adds the play time since the last mark (Room resume or the last call) and moves the mark. */
    public void updateLastPlayTime() {
        synchronized (KeyboardState.class) {
            long now = AppUtils.elapsedRealtime();
            // checkDay runs before adding, so on a new day the whole interval since the mark
            // counts toward the fresh today.
            checkDay();
            // A playStart of 0 means no mark yet: the first call only sets the mark.
            if (playStart > 0) {
                playMillis += now - playStart;
                todayMillis += now - playStart;
            }
            playStart = now;
        }
    }

    // A new local date counts one more day played and restarts the minutes of today.
    private static void checkDay() {
        long now = System.currentTimeMillis();
        // This is the local day number: epoch ms plus the zone's offset, daylight time included,
        // divided by 86400000 ms per day.
        int today = (int) ((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
        // Any change counts as a new day, including a step back after a time zone change.
        if (today != lastPlayDay) {
            lastPlayDay = today;
            daysPlayed++;
            todayMillis = 0;
        }
    }

    public void setRestartCallback(Runnable r) { restartCallback = r; }
    public void setStopCallback(Runnable r) { stopCallback = r; }
    public void setRoomClosed(boolean b) { roomClosed = b; }

    /**
     * The saved recordings (.sav), oldest first: their URIs and names without extension. Below the
     * scoped-storage SDK they are files in MusicKeyboard/Recordings, above it documents in the
     * folder the user picked (getStoragePath).
     */
    public Pair<ArrayList<String>, ArrayList<String>> collectRecordingFiles(Context c) {
        ArrayList<Object[]> found = new ArrayList<>();
        try {
            // This compares the SDK level with Q.
            if (getColumnCount() < getSdkThreshold()) {
                // listFiles returns null when the folder is missing or unreadable.
                File[] files = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings").listFiles();
                if (files != null) for (File f : files) found.add(new Object[]{f.lastModified(), Uri.fromFile(f).toString(), f.getName()});
            } else if (!storagePath.isEmpty()) {
                DocumentFile dir = DocumentFile.fromTreeUri(c, Uri.parse(storagePath));
                if (dir != null) for (DocumentFile f : dir.listFiles()) found.add(new Object[]{f.lastModified(), f.getUri().toString(), f.getName()});
            }
        } catch (RuntimeException e) {
            // Whatever was collected before the failure is still returned.
            AppUtils.log("Recordings: cannot list " + e);
        }
        // Sorted by last-modified time, oldest first. A document whose time is unknown reports 0
        // and comes first.
        found.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        ArrayList<String> uris = new ArrayList<>(), names = new ArrayList<>();
        for (Object[] f : found) {
            String name = (String) f[2];
            // A document may have no name. Only names ending in ".sav" are kept, and the match is
            // case-sensitive.
            if (name == null || !name.endsWith(".sav")) continue;
            uris.add((String) f[1]);
            // Removes the 4 characters of ".sav": "song.sav" gives "song".
            names.add(name.substring(0, name.length() - 4));
        }
        return new Pair<>(uris, names);
    }

    /** Turns a downloaded private chat file of the chat c, encrypted for this user's name (key) and the friend's, into dst. */
    public void prepareFile(Context c, String src, String dst, String key) throws IOException {
        File in = new File(src);
        byte[] data = new byte[(int) in.length()];
        try (DataInputStream s = new DataInputStream(new FileInputStream(in))) {
            s.readFully(data);
        }
        // Decrypted before dst is opened: a file that does not decrypt leaves no empty dst behind,
        // which the chat would take for the cached picture or voice message.
        byte[] plain = privateFileCipher(Cipher.DECRYPT_MODE, data, key, ((Chat) c).getFriendName());
        try (FileOutputStream out = new FileOutputStream(dst)) {
            out.write(plain);
        }
    }

    /**
     * AES (as AppUtils.aesEncrypt/aesDecrypt) of a private chat file; the key is the MD5 of the two
     * names of the chat in order, the same for sender and receiver.
     */
    public static byte[] privateFileCipher(int mode, byte[] data, String name, String other) throws IOException {
        // Lowercasing with Locale.ENGLISH gives the same key whatever the case and the device
        // language.
        String a = name.toLowerCase(Locale.ENGLISH), b = other.toLowerCase(Locale.ENGLISH);
        try {
            Cipher cipher = Cipher.getInstance("AES");
            // The names are sorted so both sides build the same text, for example "Bob" and
            // "alice" give "alice\nbob". The newline keeps "ab"+"c" apart from "a"+"bc". MD5's 16
            // bytes make an AES-128 key.
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest((a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a).getBytes("UTF-8")), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Cipher failures, including a file that does not decrypt with this key, reach the
            // caller as IOException.
            throw new IOException(e);
        }
    }
}
