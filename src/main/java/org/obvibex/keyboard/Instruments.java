/*
 * Builds and holds a process-wide catalogue of sampled instruments and drum sounds, and turns a
 * note on one of them into a sample slot and a playback rate. InstrumentLoader.initialize fills
 * the static instruments list once, under the shared lock, and records the list positions of
 * chosen entries in static index fields. Tune keeps one note with its instrument, channel, volume
 * and pan. Its playSound loads the instrument's samples on first use, asks computeFrequency for a
 * slot and rate, and hands both to SoundManager.playTimed. previewInstrument starts or stops an
 * audible preview, through an EventRecorder or a PreviewThread, and coordinates with them through
 * the static preview count and preview state. Every static getter and setter here, and every
 * loader wrapper for them, works on the same fields, so lookups are meaningful only after
 * initialize has filled the list.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;
import app.popup.ImageLoader;
import app.popup.SoundManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;

import kotlin.text.StringsKt;

import org.obvibex.keyboardfree.R;

/**
 * Every field is static, so all Tune and Instrument objects and the single loader share one
 * catalogue, one set of indices and one pair of preview counters. These values change only through
 * loadInstrumentList and the setters.
 */
public final class Instruments {
    /**
     * These are positions in the instruments list, not instrument ids. Each is set to list.size()
     * - 1 right after the matching add in loadInstrumentList, and stays 0 (the placeholder's
     * position) until loading. With the list built here, for example, guitarIndex becomes 16 and
     * fingerBassIndex 24.
     */
    public static int bongoLowIndex;
    public static int bongoHighIndex;
    public static int openHatIndex;
    public static int sleighBellsIndex;
    public static int baseDrumElectroIndex;
    /**
     * Holds the list index of Bell (45 with the list built here). setPreviewToken writes it after
     * Bell is added, and InstrumentList.bellIndex reads it.
     */
    private static int previewToken;
    /**
     * Holds the index of Xylophon, the last melodic entry (51 with the list built here). Every
     * entry after this index is a single-sample drum sound, and drumCount is measured from this
     * index.
     */
    private static int loadedCount;
    /**
     * Holds the number of entries added after loadedCount, computed at the end of
     * loadInstrumentList. With the drums listed here it comes to 39.
     */
    private static int drumCount;
    /**
     * 0 means idle, 1 means a PreviewThread preview is running and 2 means a recorder preview is
     * running. previewInstrument reads it to decide between starting and stopping, and
     * resetPreviewState clears it when recorder playback ends.
     */
    private static int previewState;
    /**
     * Raised on every previewInstrument call. A PreviewThread compares it with the value it
     * captured at start and plays no further notes once it differs.
     */
    private static int previewCount;
    /**
     * Holds a percentage offset applied to every playback rate as the factor 1 + fineTune * 0.01.
     * For example, 2 gives 1.02 and -5 gives 0.95, and the default 0 leaves rates unchanged.
     */
    private static int fineTune;
    /**
     * Stored and returned here but not read by any code in this file.
     */
    private static long startTime;
    /**
     * Set by initialize to 4 when the SDK level is above 24 and to 0 otherwise. In
     * computeFrequency, three-slot instruments prefer slot 2 from note channel + 24, so the
     * threshold is 28 or 24.
     */
    private static int channel;
    /**
     * Guards initialize, so the list is built once. It is set to true even when loadInstrumentList
     * caught an exception.
     */
    private static boolean ready;
    /**
     * Premium Piano is the first entry after the placeholder, so after loading this is 1.
     */
    public static int premiumPianoIndex;
    public static int electricPianoIndex;
    public static int fingerBassIndex;
    public static int guitarIndex;
    /**
     * Holds the index of E-Guitar (28 with the list built here), written through the loader right
     * after it is added and read by InstrumentList.guitarIndex.
     */
    private static int playState;
    /**
     * Holds the index of Angklung (44 with the list built here), read by
     * InstrumentList.angklungIndex.
     */
    private static int attackLevel;
    public static int baseDrumDiscoIndex;
    public static int snareDiscoIndex;
    public static int drumRollIndex;
    public static int clapDiscoIndex;
    public static int hatDiscoIndex;
    public static int octaveSynthIndex;
    public static int baseDrumPopIndex;
    public static int softCrashIndex;
    public static int hatElectroIndex;
    public static int rideBellIndex;
    public static int hatPopIndex;
    public static int snarePopIndex;
    public static int tomtomHighIndex;
    public static int tomtomLowIndex;
    public static int tomtomMidIndex;
    public static int clapSynthIndex;
    public static int clapRealIndex;
    /**
     * The private constructor lets only code nested in Instruments create a loader, and this field
     * is the single instance created here. The Instrument constructor also uses it for its
     * duplicate-id check.
     */
    public static final InstrumentLoader loader = new InstrumentLoader();

    // All instruments; index 0 is the empty placeholder.
    public static ArrayList<Instrument> instruments = new ArrayList<>();
    /**
     * loadInstrumentList holds this monitor while it clears and refills the list. getLock returns
     * it so other code can synchronize on the same object. The lookup methods in this file do not
     * take it.
     */
    private static final Object lock = new Object();

    /**
     * The loader calls this with E-Guitar's list index, so despite its name the stored value is an
     * index.
     */
    public static final void setPlayState(int state) {
        playState = state;
    }

    /**
     * The value is the index of the last melodic entry, and the drum count is computed from it.
     */
    public static final void setLoadedCount(int count) {
        loadedCount = count;
    }

    public static final int getChannel() {
        return channel;
    }

    public static final int getFineTune() {
        return fineTune;
    }

    public static final boolean isReady() {
        return ready;
    }

    public static final Object getLock() {
        return lock;
    }

    public static final int getPreviewState() {
        return previewState;
    }

    public static final int getPreviewCount() {
        return previewCount;
    }

    public static final long getStartTime() {
        return startTime;
    }

    public static final int getDrumCount() {
        return drumCount;
    }

    public static final int getAttackLevel() {
        return attackLevel;
    }

    public static final int getPreviewToken() {
        return previewToken;
    }

    public static final int getPlayState() {
        return playState;
    }

    public static final int getLoadedCount() {
        return loadedCount;
    }

    public static final void setChannel(int it) {
        channel = it;
    }

    public static final void setFineTune(int it) {
        fineTune = it;
    }

    public static final void setReady(boolean it) {
        ready = it;
    }

    public static final void setPreviewState(int it) {
        previewState = it;
    }

    public static final void setPreviewCount(int it) {
        previewCount = it;
    }

    public static final void setStartTime(long it) {
        startTime = it;
    }

    public static final void setDrumCount(int it) {
        drumCount = it;
    }

    public static final void setAttackLevel(int it) {
        attackLevel = it;
    }

    public static final void setPreviewToken(int it) {
        previewToken = it;
    }

    public static final void setEBassIndex(int it) {
    }

    public static final void setReverseCrashIndex(int it) {
    }

    public static final void setSynthBassIndex(int it) {
    }

    public static final void setViolinHitIndex(int it) {
    }

    /**
     * Forwards to the loader. An id with no match yields the placeholder at index 0, never null,
     * once the list has been filled.
     */
    public static final Instrument getInstrument(int id) {
        return loader.getInstrument(id);
    }

    /**
     * Forwards to the loader. It returns 0 both when the id is missing and for the placeholder,
     * because the search starts at index 1.
     */
    public static final int findInstrumentIndex(int id) {
        return loader.findInstrumentIndex(id);
    }

    /**
     * Only the first call has any effect, because the loader checks the ready flag first.
     */
    public static final void initialize(Context context) {
        loader.initialize(context);
    }

    public static final void setSampleEnabled(boolean enabled) {
    }

    public static final void setCelloIndex(int it) {
    }

    /**
     * The instruments that achievements unlock, by the indices the loader stores right after
     * adding E-Guitar (playState), Angklung (attackLevel) and Bell (previewToken).
     */
    public static final class InstrumentList {
        /**
         * All three values are 0, the placeholder's position, until loadInstrumentList has run.
         */
        public static int guitarIndex() { return playState; }
        public static int angklungIndex() { return attackLevel; }
        public static int bellIndex() { return previewToken; }
    }

    /**
     * Describes one playable sound: up to five raw sample resource ids, the SoundManager handles
     * they load into on first use, an unlock code and minimum level that decide availability, and
     * display data. Slots are filled from low to high pitch, and a 0 in either array marks an
     * empty slot.
     */
    public static final class Instrument {
        /**
         * Set only through setRequiredLevel; the loader sets it to 1 or 2 on some entries after
         * adding them. It is separate from minLevel, which the constructor sets and isAvailable
         * checks.
         */
        private int requiredLevel;
        /**
         * Raw resource ids by slot, with 0 for no sample. The three-sample constructors leave
         * slots 3 and 4 at 0, so only instruments built with all five slots reach the five-slot
         * branch of computeFrequency.
         */
        private int[] sampleIds;
        /**
         * Parallel to sampleIds, it holds the values returned by SoundManager.loadSound and stays
         * 0 until loadSamples runs. computeFrequency tests these handles, not the resource ids,
         * when it picks a slot.
         */
        private int[] loadedSamples;
        /**
         * Starts true. The constructor clears it only when the unlock code is empty, and after
         * that only setUnlockRequired changes it.
         */
        private boolean unlockRequired;
        private String name;
        private String unlockCode;
        /**
         * In the loader calls, this argument receives a drawable resource id such as
         * R.drawable.instrumentpiano, or 0 for the placeholder.
         */
        private int bankIndex;
        /**
         * isAvailable compares this with Keyboard's last server day. Most entries pass 0, while
         * Boy Choir passes 903 and Xylophon 1099.
         */
        private int minLevel;
        /**
         * In the loader calls this receives plain numbers such as 0, 300 or 5000, not resource
         * ids. It is only stored and returned.
         */
        private int previewResId;
        private float volumeScale;
        private boolean sustainable;
        public int instrumentId;
        public boolean samplesLoaded;
        private int previewRecordingId;
        private Bitmap icon;

        public Instrument(String name, int level, int sample1, int sample2, int sample3, int sample4,
                          int sample5, float volumeScale, int id, String unlockCode,
                          Bitmap previewIcon, int colorBankIndex, int previewResId, int previewRecordingId,
                          boolean sustainable) {

            // These defaults are all a duplicate-id instrument ever gets: an empty name,
            // unlockRequired true, zero sample ids, instrumentId 0 and a null icon. The object is
            // still created and returned to the caller.
            this.sampleIds = new int[5];
            this.loadedSamples = new int[5];
            this.unlockRequired = true;
            this.name = "";
            this.unlockCode = "";
            // Searches the list as it stands now; during loadInstrumentList that is only the
            // entries already added in this pass. Index 0 is never compared, so the placeholder's
            // id 0 does not count as a duplicate.
            if (Instruments.loader.findInstrumentIndex(id) > 0) {
                Keyboard.SettingsLoader settings = Keyboard.instance;
                // The exception is reported only when isErrorReportingOn is true, but the message is
                // always written to the local log.
                if (settings.isErrorReportingOn()) {
                    settings.logException("Error! Cannot create instrument: double id " + id);
                }

                AppUtils.log("Error! Cannot create instrument: double id" + id);
            } else {
                this.bankIndex = colorBankIndex;
                this.minLevel = level;
                this.previewResId = previewResId;
                this.unlockCode = unlockCode;
                // Only an instrument constructed with a non-empty unlock code starts locked. All
                // others are available as soon as their minLevel is reached.
                if (unlockCode.equals("")) {
                    this.unlockRequired = false;
                }

                this.volumeScale = volumeScale;
                this.sustainable = sustainable;
                this.name = name;
                this.instrumentId = id;
                this.samplesLoaded = false;
                this.previewRecordingId = previewRecordingId;
                this.icon = previewIcon;
                // Sample arguments map to slots in argument order, so the first argument is the
                // lowest-pitched slot that computeFrequency can choose.
                this.sampleIds[0] = sample1;
                this.sampleIds[1] = sample2;
                this.sampleIds[2] = sample3;
                this.sampleIds[3] = sample4;
                this.sampleIds[4] = sample5;
                this.loadedSamples[0] = 0;
                this.loadedSamples[1] = 0;
                this.loadedSamples[2] = 0;
                this.loadedSamples[3] = 0;
                this.loadedSamples[4] = 0;
            }

        }

        /**
         * The flag is set before any load, and each slot with id 0 keeps handle 0. Loading runs on
         * the calling thread, so the first playSound for an instrument carries the loading cost.
         */
        public final void loadSamples(Context context) {
            this.samplesLoaded = true;
            if (this.sampleIds[0] != 0) {
                this.loadedSamples[0] = SoundManager.loadSound(context, this.sampleIds[0]);
            } else {
                this.loadedSamples[0] = 0;
            }

            if (this.sampleIds[1] != 0) {
                this.loadedSamples[1] = SoundManager.loadSound(context, this.sampleIds[1]);
            } else {
                this.loadedSamples[1] = 0;
            }

            if (this.sampleIds[2] != 0) {
                this.loadedSamples[2] = SoundManager.loadSound(context, this.sampleIds[2]);
            } else {
                this.loadedSamples[2] = 0;
            }

            if (this.sampleIds[3] != 0) {
                this.loadedSamples[3] = SoundManager.loadSound(context, this.sampleIds[3]);
            } else {
                this.loadedSamples[3] = 0;
            }

            if (this.sampleIds[4] != 0) {
                this.loadedSamples[4] = SoundManager.loadSound(context, this.sampleIds[4]);
            } else {
                this.loadedSamples[4] = 0;
            }

        }

        /**
         * Both conditions must hold. Koto, for example, has minLevel 23 but also a non-empty
         * unlock code, so it stays unavailable on any day until setUnlockRequired(false) is
         * called.
         */
        public final boolean isAvailable() {
            return !this.unlockRequired && this.minLevel <= Keyboard.instance.getLastServerDay();
        }

        public final boolean isUnlockRequired() {
            return this.unlockRequired;
        }

        public final float getVolumeScale() {
            return this.volumeScale;
        }

        /**
         * Returns the internal array itself, so writes by a caller change this instrument.
         */
        public final int[] getSampleIds() {
            return this.sampleIds;
        }

        public final Bitmap getIcon() {
            return this.icon;
        }

        public final int getBankIndex() {
            return this.bankIndex;
        }

        public final boolean isSustainable() {
            return this.sustainable;
        }

        public final String getName() {
            return this.name;
        }

        public final int getPreviewRecordingId() {
            return this.previewRecordingId;
        }

        public final int getPreviewResId() {
            return this.previewResId;
        }

        public final int getRequiredLevel() {
            return this.requiredLevel;
        }

        public final int getMinLevel() {
            return this.minLevel;
        }

        /**
         * Returns the live array, which computeFrequency and playSound index directly.
         */
        public final int[] getLoadedSamples() {
            return this.loadedSamples;
        }

        public final String getUnlockCode() {
            return this.unlockCode;
        }

        /**
         * Besides the constructor, this is the only way to change the lock state, and so the only
         * way a coded instrument becomes available.
         */
        public final void setUnlockRequired(boolean unlockRequired) {
            this.unlockRequired = unlockRequired;
        }

        public final void setRequiredLevel(int level) {
            this.requiredLevel = level;
        }

        /**
         * Places the three samples in slots 0 to 2 and leaves slots 3 and 4 empty, with a preview
         * recording passed by the caller.
         */
        public Instrument(String name, int level, int sample1, int sample2, int sample3, float volumeScale,
                          int id, String unlockCode, Bitmap previewIcon, int colorBankIndex, int previewResId,
                          int previewRecordingId, boolean sustainable) {
            this(name, level, sample1, sample2, sample3, 0, 0, volumeScale, id, unlockCode, previewIcon,
                    colorBankIndex, previewResId, previewRecordingId, sustainable);
        }

        /**
         * This form also passes no preview recording (0), which previewInstrument treats as "preview
         * with PreviewThread" rather than recorder playback.
         */
        public Instrument(String name, int level, int sample1, int sample2, int sample3, float volumeScale,
                          int id, String unlockCode, Bitmap previewIcon, int colorBankIndex, int previewResId,
                          boolean sustainable) {
            this(name, level, sample1, sample2, sample3, 0, 0, volumeScale, id, unlockCode, previewIcon,
                    colorBankIndex, previewResId, 0, sustainable);
        }
    }

    /**
     * Represents one note to play: a possibly fractional note number, its instrument, a sound
     * channel, volume, pan and a gain that scales the playback rate. playSound plays it at once,
     * and playInBackground does the same on a new thread.
     */
    public static final class Tune {
        /**
         * A single shared instance holding the channel-to-volume and channel-to-balance curves.
         */
        public static final CurveHelper curveHelper = new CurveHelper();
        public Instrument instrument;
        /**
         * Holds the rate last computed by playSound and stays 0 until the first play. It does not
         * include gain.
         */
        private float pitch;
        /**
         * Multiplies the rate passed to playTimed, not the volume. A gain of 2 with a computed
         * rate of 1.0 therefore plays the sample at rate 2.0.
         */
        private float gain;
        /**
         * Stored as a float so the six-argument constructor can take fractional notes. The int
         * constructors convert exactly.
         */
        private float note;
        private long startTime;
        private int channel;
        private float volume;
        private float pan;

        /**
         * Uses channel 1 and full volume and pan.
         */
        public Tune(int note, long startTime, Instrument instrument) {
            this.gain = 1.0F;
            this.note = (float)note;
            this.startTime = startTime;
            this.setInstrument(instrument);
            this.channel = 1;
            this.volume = 1.0F;
            this.pan = 1.0F;
        }

        /**
         * Used by playInBackground's lambda, which discards the value from playSound.
         */
        private void runPlay(Tune tune) {
            tune.playSound();
        }

        /**
         * Plays the note once and returns the value from SoundManager.playTimed. With no instrument it
         * plays nothing and returns 0.
         */
        public final int playSound() {
            // A Tune without an instrument plays nothing and yields 0.
            if (this.getInstrument() == null) {
                return 0;
            } else {
                Instrument current = this.getInstrument();
                // Loads every non-empty slot on first use, using the application context held by
                // Keyboard.instance.
                if (!current.samplesLoaded) {
                    current = this.getInstrument();
                    current.loadSamples(Keyboard.instance.getAppContext());
                }

                // Reads the loader's fine-tune and channel at play time, so changes to them affect
                // notes played afterwards.
                Pair<Integer, Float> pair = this.computeFrequency();
                this.pitch = pair.second;
                AppUtils.log("Tune: Playing sound on " + this.volume + " and " + this.pan);
                current = this.getInstrument();
                int[] samples = current.getLoadedSamples();
                // Plays the handle of the chosen slot, which may be 0 when the instrument has no
                // sample there at all, as with the placeholder.
                return SoundManager.playTimed(samples[pair.first], this.volume, this.pan, this.channel,
                        pair.second * this.gain);
            }
        }

        /**
         * Starts a new thread for each call and does not wait for it or keep it. The value from
         * playSound is discarded.
         */
        public void playInBackground() {
            Tune tune = this;
            Thread playThread = new Thread(() -> runPlay(tune));
            playThread.start();
        }

        public final float getPitch() {
            return this.pitch;
        }

        public final Instrument getInstrument() {
            return this.instrument;
        }

        public final float getNote() {
            return this.note;
        }

        // Picks the sample slot and the playback rate for this note.
        public final Pair<Integer, Float> computeFrequency() {
            // Every branch uses a rate of the form 0.5 * 2^((note + k) / 12) times the fine-tune
            // factor, where k depends on the slot and the path. On the three-slot path, slot 0
            // reaches rate 1.0 at note 1, slot 1 at note 13 and slot 2 at note 37. On the
            // five-slot path, slot 2 instead reaches 1.0 at note 13.
            Pair<Integer, Float> pair;
            // if the last (most octaves higher) note is set, use it
            Instrument current = this.getInstrument();
            // In the list built here only Premium Piano fills slot 4, so every other instrument
            // takes the three-slot paths below.
            if (current.getLoadedSamples()[4] != 0) {
                if (this.note > 28.0F) {
                    // With all five slots loaded, each slot covers one octave of notes and the
                    // rate is 0.5 * 2^((note + shift - 1) / 12) times the fine-tune factor. Slot 4
                    // takes notes above 28, slot 3 takes 17 to 28, slot 2 takes 5 to 16, slot 1
                    // takes -7 to 4, and slot 0 takes -8 and below. For example, note 13 in slot 2
                    // gives 0.5 * 2^(12/12) = 1.0, and note 25 in slot 3 gives 0.5 *
                    // 2^((25-12-1)/12) = 1.0. So each slot plays at its recorded rate one note
                    // above its octave boundary.
                    pair = new Pair<>(4, (float) (0.5 * Math.pow(2.0, (this.note - 24 - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                } else if (this.note > 16.0F) {
                    pair = new Pair<>(3, (float) (0.5 * Math.pow(2.0, (this.note - 12 - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                } else if (this.note > 4.0F) {
                    pair = new Pair<>(2, (float) (0.5 * Math.pow(2.0, (this.note - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                } else if (this.note > -8.0F) {
                    pair = new Pair<>(1, (float) (0.5 * Math.pow(2.0, (this.note + 12 - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                } else {
                    pair = new Pair<>(0, (float) (0.5 * Math.pow(2.0, (this.note + 24 - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                }
            } else if (this.note >= Instruments.loader.getChannel() + 24) {
                current = this.getInstrument();
                if (current.getLoadedSamples()[2] != 0) {
                    pair = new Pair<>(2, (float) (0.5 * Math.pow(2.0, (this.note - 12.0F - 12.0F - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                } else {
                    current = this.getInstrument();
                    // Qanun has no slot 2, so a high note such as 28 falls back to slot 1 at 0.5 *
                    // 2^(27/12), about 2.37.
                    if (current.getLoadedSamples()[1] != 0) {
                        pair = new Pair<>(1, (float) (0.5 * Math.pow(2.0, (this.note - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                    } else {
                        pair = new Pair<>(0, (float) (0.5 * Math.pow(2.0, (this.note + 12 - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                    }
                }
            } else if (this.note >= 8.0F) {
                current = this.getInstrument();
                if (current.getLoadedSamples()[1] != 0) {
                    pair = new Pair<>(1, (float) (0.5 * Math.pow(2.0, (this.note - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                } else {
                    current = this.getInstrument();
                    if (current.getLoadedSamples()[2] != 0) {
                        pair = new Pair<>(2, (float) (0.5 * Math.pow(2.0, (this.note - 12.0F - 12.0F - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                    } else {
                        // Drum entries fill only slot 0, so every note on them ends up here or in
                        // the matching fallbacks. Note 13, for example, gives 0.5 * 2^(24/12) =
                        // 2.0.
                        pair = new Pair<>(0, (float) (0.5 * Math.pow(2.0, (this.note + 12 - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                    }
                }
            } else {
                current = this.getInstrument();
                if (current.getLoadedSamples()[0] != 0) {
                    pair = new Pair<>(0, (float) (0.5 * Math.pow(2.0, (this.note + 12 - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                } else {
                    current = this.getInstrument();
                    if (current.getLoadedSamples()[1] != 0) {
                        pair = new Pair<>(1, (float) (0.5 * Math.pow(2.0, (this.note - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                    } else {
                        // Slot 2 is chosen without checking it. An instrument with no loaded slot,
                        // such as the placeholder, therefore gets slot 2, and Voice Male and
                        // Violin Hit, which fill only slot 2, play every note from there.
                        pair = new Pair<>(2, (float) (0.5 * Math.pow(2.0, (this.note - 12.0F - 12.0F - 1) / 12.0F)) * (Instruments.loader.getFineTune() * 0.01F + 1.0F));
                    }
                }
            }

            return pair;
        }

        public final void setInstrument(Instrument instrument) {
            this.instrument = instrument;
        }

        /**
         * Returns this so the gain can be chained onto construction.
         */
        public final Tune setGain(float gain) {
            this.gain = gain;
            return this;
        }

        @Override
        public String toString() {
            // trimIndent drops the leading and trailing blank lines and the shared indentation,
            // leaving one value per line. Unlike playSound, this needs a non-null instrument
            // because it reads instrumentId.
            float note = this.note;
            long startTime = this.startTime;
            Instrument current = this.getInstrument();
            return StringsKt.trimIndent("\n            Tune\n            2\n            " + note + "\n            " + startTime + "\n            " + current.instrumentId + "\n            " + this.channel + "\n            " + this.volume + "\n            \n            ");
        }

        /**
         * Pan is set to the same value as volume here.
         */
        public Tune(int note, long startTime, Instrument instrument, int channel, float volume) {
            this.gain = 1.0F;
            this.note = (float)note;
            this.startTime = startTime;
            this.setInstrument(instrument);
            this.channel = channel;
            this.volume = volume;
            this.pan = volume;
        }

        public Tune(float note, long startTime, Instrument instrument, int channel, float volume, float pan) {
            this.gain = 1.0F;
            this.note = note;
            this.startTime = startTime;
            this.setInstrument(instrument);
            this.channel = channel;
            this.volume = volume;
            this.pan = pan;
        }

        /**
         * Maps a channel number to a volume or a balance using only its last two digits. A
         * negative channel gives 0.5 for both.
         */
        public static final class CurveHelper {
            private CurveHelper() {
            }

            /**
             * Volume falls as the last two digits rise, from 1.14 at 0 to 0.15 at 99. For example,
             * channel 250 gives 1.14 - 0.50 = 0.64 and channel 14 gives 1.0. A negative channel is
             * logged before 0.5 is returned.
             */
            public final float volumeFromChannel(int channel) {
                if (channel < 0) {
                    AppUtils.log("Loading: Negative channel arrived in Volume! " + channel);
                }

                return channel < 0 ? 0.5F : 1.14F - channel % 100 / 100.0F;
            }

            /**
             * Balance rises with the last two digits, from 0.16 at 0 to 1.15 at 99; channel 250
             * gives 0.66. Unlike volumeFromChannel, a negative channel is not logged here.
             */
            public final float balanceFromChannel(int channel) {
                return channel < 0 ? 0.5F : channel % 100 / 100.0F + 0.16F;
            }
        }

    }

    /**
     * Builds the catalogue and answers lookups by id, both over Instruments.instruments. Its many
     * getters and setters forward to Instruments' statics, so the loader and Instruments share one
     * state. It also runs the instrument preview.
     */
    public static final class InstrumentLoader {
        private InstrumentLoader() {
        }

        /**
         * The list is cleared first, so a repeated call rebuilds it instead of appending. Order
         * matters throughout: each index field is read as list.size() - 1 right after its add, and
         * several entries reuse the icon at an earlier index. Inserting or moving an entry
         * therefore shifts every later index, and inserting one before Xylophon also changes
         * loadedCount and drumCount.
         */
        private final void loadInstrumentList(Context context) {
            try {
                synchronized (Instruments.getLock()) {
                    AppUtils.log("Loading Instruments...............................................................................");
                    Instruments.instruments.clear();
                    ArrayList<Instrument> list = Instruments.instruments;
                    // The placeholder must stay at index 0. Lookups fall back to it,
                    // findInstrumentIndex skips it, and previews pass it as the second instrument.
                    // It has no samples and id 0.
                    list.add(new Instrument("(empty)", 0, 0, 0, 0, 0.0F, 0, "", ImageLoader.loadBitmap(context, R.drawable.instrumentempty), 0, 100, R.raw.previewpiano, false));
                    // The only five-slot entry, and the only one that can reach slot 4 in
                    // computeFrequency. Its icon is reused below through list.get(1), so it must
                    // remain at index 1.
                    list.add(new Instrument("Premium Piano", 0, R.raw.instrumentpremiumpianoc0, R.raw.instrumentpremiumpianoc1,
                            R.raw.instrumentpremiumpianoc2, R.raw.instrumentpremiumpianoc3, R.raw.instrumentpremiumpianoc4,
                            0.9F, 1361, "", ImageLoader.loadBitmap(context, R.drawable.instrumentpiano), R.drawable.instrumentpiano, 0,
                            R.raw.previewpremiumpiano, true));
                    // shared is the same object as this, so index setters called through it write
                    // the same statics.
                    InstrumentLoader shared = Instruments.loader;
                    Instruments.premiumPianoIndex = list.size() - 1;
                    list.add(new Instrument("Simple Piano", 0, R.raw.pianoc0, R.raw.pianoc, R.raw.pianoc2, 0.9F, 1010, "",
                            ImageLoader.loadBitmap(context, R.drawable.instrumentpiano), R.drawable.instrumentpiano, 0, R.raw.previewpiano, true));
                    list.add(new Instrument("Grand Piano", 0, R.raw.instrumentgrandlow, R.raw.instrumentgrand, R.raw.instrumentgrandhigh,
                            0.9F, 1314, "", list.get(1).getIcon(), R.drawable.instrumentpiano, 0, R.raw.previewgrand, true));
                    // Slot 0 is empty, so notes below 8 fall back to slot 1 at 0.5 * 2^((note - 1)
                    // / 12).
                    list.add(new Instrument("E-Piano", 0, 0, R.raw.instrumentepiano, R.raw.instrumentepianohigh, 0.9F, 1015, "",
                            list.get(1).getIcon(), R.drawable.instrumentpiano, 300, R.raw.previewepiano, true));
                    Instruments.electricPianoIndex = list.size() - 1;
                    list.add(new Instrument("Organ", 0, 0, R.raw.instrumentorgan, R.raw.instrumentorganhigh, 0.9F, 1020, "",
                            ImageLoader.loadBitmap(context, R.drawable.instrumentorgan), R.drawable.instrumentorgan, 0, R.raw.previeworgan, true));
                    list.add(new Instrument("Ch. Organ", 0, R.raw.instrumentchurchorganlow, R.raw.instrumentchurchorgan,
                            R.raw.instrumentchurchorganhigh, 0.9F, 1311, "ORG6AAS5341s", ImageLoader.loadBitmap(context, R.drawable.instrumentorgan),
                            R.drawable.instrumentorgan, 110, R.raw.previewchurchorgan, true));
                    list.add(new Instrument("Synth", 0, R.raw.instrumentsawlow, R.raw.instrumentsaw, R.raw.instrumentsawhigh,
                            0.85F, 1030, "SyntK521as", ImageLoader.loadBitmap(context, R.drawable.instrumentsynthesizer), R.drawable.instrumentsynthesizer, 350,
                            R.raw.previewsynth, true));
                    Instruments.octaveSynthIndex = list.size() - 1;
                    list.add(new Instrument("Synth 2", 0, 0, R.raw.instrumentsynthesizer2, R.raw.instrumentsynthesizer2high,
                            0.85F, 1149, "Sy2TQasju", ImageLoader.loadBitmap(context, R.drawable.instrumentsynthesizer), R.drawable.instrumentsynthesizer, 120,
                            R.raw.previewsynth2, true));
                    list.add(new Instrument("Synth 3", 0, R.raw.instrumentsynth3c1, R.raw.instrumentsynth3c2,
                            R.raw.instrumentsynth3c3, 0.3F, 1332, "8BS48gB88", ImageLoader.loadBitmap(context, R.drawable.instrumentsynthesizer),
                            R.drawable.instrumentsynthesizer, 950, R.raw.previewsynth3, true));
                    // Applies to the entry just added; the same pattern is repeated after later
                    // entries.
                    list.get(list.size() - 1).setRequiredLevel(1);
                    list.add(new Instrument("8-Bit Synth", 0, R.raw.instrument8synth1c1, R.raw.instrument8synth1c2,
                            R.raw.instrument8synth1c3, 0.1F, 1331, "8BS48gB88", ImageLoader.loadBitmap(context, R.drawable.instrument8bit), R.drawable.instrument8bit,
                            650, R.raw.preview8bitsynth, true));
                    list.get(list.size() - 1).setRequiredLevel(1);
                    list.add(new Instrument("8-Bit", 0, R.raw.instrument8bitc0, R.raw.instrument8bitc1,
                            R.raw.instrument8bitc2, 0.1F, 1330, "8B12rTrds", ImageLoader.loadBitmap(context, R.drawable.instrument8bit), R.drawable.instrument8bit, 2050,
                            R.raw.preview8bit, true));
                    list.get(list.size() - 1).setRequiredLevel(1);
                    // Only slot 2 is filled, so every note takes computeFrequency's slot 2
                    // fallbacks. Note 37, for example, plays at rate 1.0.
                    list.add(new Instrument("Voice Male", 0, 0, 0, R.raw.instrumentvocalhigh, 0.85F, 1040, "RR3729VOICE",
                            ImageLoader.loadBitmap(context, R.drawable.instrumentvocal), R.drawable.instrumentvocal, 320, R.raw.previewvoice, true));
                    list.add(new Instrument("Voice Female", 0, R.raw.instrumentfemalelow, R.raw.instrumentfemale,
                            R.raw.instrumentfemalehigh, 0.85F, 1327, "A45EVOFE", ImageLoader.loadBitmap(context, R.drawable.instrumentvocal), R.drawable.instrumentvocal,
                            500, R.raw.previewfemale, true));
                    // Has minLevel 903 as well as an unlock code, so isAvailable needs both an
                    // unlock and a server day of at least 903.
                    list.add(new Instrument("Boy Choir", 903, 0, R.raw.instrumentboyschoirc0, R.raw.instrumentboyschoirc15,
                            0.8F, 1354, "BC123f$22", ImageLoader.loadBitmap(context, R.drawable.instrumentvocal), R.drawable.instrumentvocal, 600, R.raw.previewboychoir,
                            true));
                    list.get(list.size() - 1).setRequiredLevel(1);
                    list.add(new Instrument("Choir", 0, 0, R.raw.instrumentchoir, R.raw.instrumentchoirhigh, 0.9F, 1312,
                            "CHO91aA5fAbv", ImageLoader.loadBitmap(context, R.drawable.instrumentvocal), R.drawable.instrumentvocal, 230, R.raw.previewchoir, true));
                    list.add(new Instrument("Guitar", 0, R.raw.instrumentguitarc0, R.raw.instrumentguitarc1,
                            R.raw.instrumentguitarc2, 0.87F, 1045, "", ImageLoader.loadBitmap(context, R.drawable.instrumentguitar), R.drawable.instrumentguitar, 0,
                            R.raw.previewguitar, true));
                    Instruments.guitarIndex = list.size() - 1;
                    list.add(new Instrument("Soft Guitar", 0, R.raw.instrumentsoftguitarc0, R.raw.instrumentsoftguitarc1,
                            R.raw.instrumentsoftguitarc2, 0.87F, 1320, "", ImageLoader.loadBitmap(context, R.drawable.instrumentguitar), R.drawable.instrumentguitar, 0,
                            R.raw.previewsoftguitar, true));
                    list.add(new Instrument("Sitar", 0, R.raw.instrumentsitarlow, R.raw.instrumentsitar,
                            R.raw.instrumentsitarhigh, 0.87F, 1046, "Si59A534G51q", ImageLoader.loadBitmap(context, R.drawable.instrumentsitar),
                            R.drawable.instrumentsitar, 330, R.raw.previewsitar, true));
                    list.add(new Instrument("Koto", 23, R.raw.instrumentkotoc0, R.raw.instrumentkotoc1,
                            R.raw.instrumentkotoc2, 0.87F, 1344, "Ko4FGas3a.3", ImageLoader.loadBitmap(context, R.drawable.instrumentkoto), R.drawable.instrumentkoto,
                            1200, R.raw.previewkoto, true));
                    list.add(new Instrument("Oud", 0, 0, R.raw.instrumentoud, R.raw.instrumentoudhigh, 0.85F, 1050,
                            "HK123OUD", ImageLoader.loadBitmap(context, R.drawable.instrumentoud), R.drawable.instrumentoud, 115, R.raw.previewoud, true));
                    list.add(new Instrument("Qanun", 889, R.raw.instrumentqanunc0, R.raw.instrumentqanunc1, 0, 0.9F, 1356,
                            "QAN643ffA2", ImageLoader.loadBitmap(context, R.drawable.instrumentqanun), R.drawable.instrumentqanun, 350, R.raw.previewqanun, true));
                    list.add(new Instrument("Mandolin", 865, R.raw.instrumentmandolinc0, R.raw.instrumentmandolinc1,
                            R.raw.instrumentmandolinc2, 0.6F, 1355, "MAN75ASh442", ImageLoader.loadBitmap(context, R.drawable.instrumentoud), R.drawable.instrumentoud,
                            950, R.raw.previewmandolin, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    // Uses the form without a preview recording, so previewInstrument plays it
                    // through a PreviewThread instead of the recorder.
                    list.add(new Instrument("Deep Bass", 0, 0, R.raw.instrumentdeepbass, R.raw.instrumentdeepbasshigh, 0.2F,
                            1352, "", ImageLoader.loadBitmap(context, R.drawable.instrumentbass), R.drawable.instrumentbass, 0, true));
                    list.add(new Instrument("Finger Bass", 0, R.raw.instrumentbass, 0, R.raw.instrumentbasshigh, 0.8F, 1060,
                            "BASSZ442#3G", ImageLoader.loadBitmap(context, R.drawable.instrumentbass), R.drawable.instrumentbass, 140, true));
                    Instruments.fingerBassIndex = list.size() - 1;
                    // Takes Finger Bass's icon through fingerBassIndex, so this add must come
                    // after that index is set.
                    list.add(new Instrument("Mute Bass", 0, R.raw.instrumentsynthbass, 0, R.raw.instrumentsynthbasshigh,
                            0.8F, 1065, "SYNTHG451AA", list.get(Instruments.fingerBassIndex).getIcon(), R.drawable.instrumentbass, 140, R.raw.previewsynthbass,
                            true));
                    list.add(new Instrument("Synth Bass", 0, R.raw.instrumentsynthbassnew, 0,
                            R.raw.instrumentsynthbasshighnew, 0.8F, 1324, "SYNTHG451AA", list.get(Instruments.fingerBassIndex).getIcon(),
                            R.drawable.instrumentbass, 140, R.raw.previewsynthbassnew, true));
                    shared.setSynthBassIndex(list.size() - 1);
                    list.add(new Instrument("E-Bass", 0, 0, R.raw.instrumentebass, R.raw.instrumentebasshigh, 0.75F, 1070,
                            "EBASSfAAds", list.get(Instruments.fingerBassIndex).getIcon(), R.drawable.instrumentbass, 160, R.raw.previewebass, true));
                    shared.setEBassIndex(list.size() - 1);
                    // Stores sustainable as false, unlike most melodic entries here. The next line
                    // records its index as the guitar index used by InstrumentList.
                    list.add(new Instrument("E-Guitar", 0, 0, R.raw.instrumenteguitar, R.raw.instrumenteguitarhigh, 0.6F,
                            1080, "GY123Guitar#", ImageLoader.loadBitmap(context, R.drawable.instrumenteguitar), R.drawable.instrumenteguitar, 330, R.raw.previeweguitar,
                            false));
                    shared.setPlayState(list.size() - 1);
                    list.add(new Instrument("Marshall", 0, R.raw.instrumentmarshalllow, R.raw.instrumentmarshallmid,
                            R.raw.instrumentmarshallhigh, 0.4F, 1153, "MS891245GG", ImageLoader.loadBitmap(context, R.drawable.instrumenteguitar),
                            R.drawable.instrumenteguitar, 1300, R.raw.previewmarshall, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Powerchord", 0, 0, R.raw.instrumentpowerchord2, R.raw.instrumentpowerchord2high,
                            0.7F, 1152, "PC12462!1", ImageLoader.loadBitmap(context, R.drawable.instrumenteguitar), R.drawable.instrumenteguitar, 700,
                            R.raw.previewpowerchord, true));
                    list.add(new Instrument("Melodica", 0, 0, R.raw.instrumentmelodica, R.raw.instrumentmelodicahigh, 0.7F,
                            1090, "MelTZ56a4", ImageLoader.loadBitmap(context, R.drawable.instrumentmelodica), R.drawable.instrumentmelodica, 290, R.raw.previewmelodika,
                            true));
                    list.add(new Instrument("Trumpet", 0, R.raw.instrumenttrumpetc0, R.raw.instrumenttrumpetc1,
                            R.raw.instrumenttrumpetc2, 0.7F, 1100, "TrumpF7FHFas", ImageLoader.loadBitmap(context, R.drawable.instrumenttrumpet),
                            R.drawable.instrumenttrumpet, 440, R.raw.previewtrumpet, true));
                    list.add(new Instrument("Trombone", 370, R.raw.instrumenttrombonec0, R.raw.instrumenttrombonec1,
                            R.raw.instrumenttrombonec2, 0.6F, 1346, "Tr!b4412", ImageLoader.loadBitmap(context, R.drawable.instrumenttrombone), R.drawable.instrumenttrombone,
                            3000, R.raw.previewtrombone, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Flute", 10, 0, R.raw.instrumentflutec1, R.raw.instrumentflutec2, 0.5F, 1345,
                            "Fl1235.Adfc", ImageLoader.loadBitmap(context, R.drawable.instrumentflute), R.drawable.instrumentflute, 600, R.raw.previewfloete, true));
                    list.add(new Instrument("Transv. Flute", 875, R.raw.instrumentquerfloetec0, R.raw.instrumentquerfloetec1,
                            R.raw.instrumentquerfloetec2, 0.7F, 1358, "TRFL562adf!fa", ImageLoader.loadBitmap(context, R.drawable.instrumentquerflute),
                            R.drawable.instrumentquerflute, 3700, R.raw.previewquerflute, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Bali Flute", 0, 0, R.raw.instrumentbaliflute, R.raw.instrumentbaliflutehigh,
                            0.5F, 1115, "F7GGKD1549Xg", ImageLoader.loadBitmap(context, R.drawable.instrumentflute), R.drawable.instrumentflute, 500,
                            R.raw.previewbaliflute, true));
                    list.add(new Instrument("Strings", 0, R.raw.instrumentstringsc0, R.raw.instrumentstringsc1,
                            R.raw.instrumentstringsc2, 0.9F, 1326, "StrWz3VBBd", ImageLoader.loadBitmap(context, R.drawable.instrumentviolin), R.drawable.instrumentviolin,
                            5000, R.raw.previewstrings, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Violin Hit", 0, 0, 0, R.raw.instrumentviolinstaccato, 0.9F, 1120,
                            "VioHitH*KKm3m", ImageLoader.loadBitmap(context, R.drawable.instrumentviolin), R.drawable.instrumentviolin, 190, R.raw.previewviolinhit, false));
                    shared.setViolinHitIndex(list.size() - 1);
                    // Reuses the icon of the entry just added, Violin Hit.
                    list.add(new Instrument("Violin Run", 0, 0, R.raw.instrumentviolinsuspense,
                            R.raw.instrumentviolinsuspensehigh, 0.7F, 1130, "VioRun.GGZIi9v", list.get(list.size() - 1).getIcon(),
                            R.drawable.instrumentviolin, 290, R.raw.previewviolinrun, true));
                    list.add(new Instrument("Cute Violin", 0, R.raw.instrumentgeigeverylow, R.raw.instrumentgeigelow,
                            R.raw.instrumentgeigehigh, 0.5F, 1148, "VI.12DFDF9QKys", ImageLoader.loadBitmap(context, R.drawable.instrumentviolin),
                            R.drawable.instrumentviolin, 1200, R.raw.previewviolin, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Pro Violin", 45, R.raw.instrumentfiddlec0, R.raw.instrumentfiddlec1,
                            R.raw.instrumentfiddlec2, 0.5F, 1343, "VProF34412ds", ImageLoader.loadBitmap(context, R.drawable.instrumentviolin), R.drawable.instrumentviolin,
                            5000, R.raw.previewproviolin, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    // list.size() - 1 here is still Pro Violin, so Viola shares its icon.
                    list.add(new Instrument("Viola", 0, R.raw.instrumentviolac0, R.raw.instrumentviolac1,
                            R.raw.instrumentviolac2, 0.8F, 1323, "", list.get(list.size() - 1).getIcon(), R.drawable.instrumentviolin, 0,
                            R.raw.previewviola, true));
                    list.add(new Instrument("Cello", 0, R.raw.instrumentcello, 0, R.raw.instrumentcellohigh, 0.7F, 1140,
                            "CelZZKa!sdTma", ImageLoader.loadBitmap(context, R.drawable.instrumentcello), R.drawable.instrumentcello, 150, R.raw.previewcello, true));
                    shared.setCelloIndex(list.size() - 1);
                    list.add(new Instrument("Angklung", 0, R.raw.instrumentangklunglow, R.raw.instrumentangklung,
                            R.raw.instrumentangklunghigh, 0.7F, 1145, "G23A5AngKlung!", ImageLoader.loadBitmap(context, R.drawable.instrumentangklung),
                            R.drawable.instrumentangklung, 600, R.raw.previewangklung, true));
                    // Stores Angklung's index, which InstrumentList.angklungIndex returns.
                    shared.setAttackLevel(list.size() - 1);
                    list.add(new Instrument("Bell", 0, 0, R.raw.instrumentbell, R.raw.instrumentbellhigh, 0.9F, 1147,
                            "HU1319O#HBell.", ImageLoader.loadBitmap(context, R.drawable.instrumentbell), R.drawable.instrumentbell, 180, R.raw.previewbell, true));
                    // Stores Bell's index, which InstrumentList.bellIndex returns.
                    shared.setPreviewToken(list.size() - 1);
                    list.add(new Instrument("Harmonica", 0, R.raw.instrumentharmonicalow, R.raw.instrumentharmonicamid,
                            R.raw.instrumentharmonicahigh, 0.6F, 1151, "HM81Fdd2.", ImageLoader.loadBitmap(context, R.drawable.instrumentharmonica),
                            R.drawable.instrumentharmonica, 500, R.raw.previewharmonica, true));
                    list.add(new Instrument("Saxophone", 0, 0, R.raw.instrumentsaxophone, R.raw.instrumentsaxophonehigh,
                            0.7F, 1110, "Sax*5ZRgfT", ImageLoader.loadBitmap(context, R.drawable.instrumentsaxophone), R.drawable.instrumentsaxophone, 1400, R.raw.previewsax,
                            true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Harp", 0, R.raw.instrumentharplow, R.raw.instrumentharp,
                            R.raw.instrumentharphigh, 0.9F, 1315, "HP401a6!dd", ImageLoader.loadBitmap(context, R.drawable.instrumentharp), R.drawable.instrumentharp,
                            1500, R.raw.previewharp, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Accordion", 0, R.raw.instrumentaccordeonc0, R.raw.instrumentaccordeonc1,
                            R.raw.instrumentaccordeonc2, 0.6F, 1328, "Ac!4r3712dd", ImageLoader.loadBitmap(context, R.drawable.instrumentaccordeon),
                            R.drawable.instrumentaccordeon, 4000, R.raw.previewaccordion, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    // Only slot 1 is filled; a note below 8 checks slot 0, then uses slot 1.
                    list.add(new Instrument("Acc. Vibe", 0, 0, R.raw.instrumentaccordeonvibec1, 0, 0.6F, 1329, "4Ac12rTrds",
                            ImageLoader.loadBitmap(context, R.drawable.instrumentaccordeon), R.drawable.instrumentaccordeon, 7500, R.raw.previewaccordionvibe, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    list.add(new Instrument("Xylophon", 1099, R.raw.instrumentxylophonec0, R.raw.instrumentxylophonec1,
                            R.raw.instrumentxylophonec2, 0.95F, 1360, "X!45234K34", ImageLoader.loadBitmap(context, R.drawable.instrumentxylophon),
                            R.drawable.instrumentxylophon, 2000, R.raw.previewxylophone, true));
                    list.get(list.size() - 1).setRequiredLevel(2);
                    // Marks the boundary between melodic entries and drums. Any new melodic
                    // instrument must be added above this line to stay on the melodic side.
                    shared.setLoadedCount(list.size() - 1);
                    // Drum entries fill only slot 0 and use the form without a preview recording,
                    // so each is previewed through a PreviewThread. Later drums reuse this entry's
                    // icon through baseDrumPopIndex.
                    list.add(new Instrument("Basedrum Pop", 0, R.raw.drumsbasehiphop, 0, 0, 0.95F, 1347, "", ImageLoader.loadBitmap(context, R.drawable.instrumentdrums),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.baseDrumPopIndex = list.size() - 1;
                    list.add(new Instrument("Basedrum Echo", 0, R.raw.basedrum, 0, 0, 0.95F, 1150, "", ImageLoader.loadBitmap(context, R.drawable.instrumentdrums),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Basedrum E", 0, R.raw.drumselectrobasedrum2, 0, 0, 0.95F, 1290, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.baseDrumElectroIndex = list.size() - 1;
                    list.add(new Instrument("Basedrum Disco", 0, R.raw.drumsdiscobase, 0, 0, 0.95F, 1316, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.baseDrumDiscoIndex = list.size() - 1;
                    list.add(new Instrument("Basedrum Rock", 0, R.raw.drumsbaserock, 0, 0, 0.95F, 1353, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Basedrum 8Bit 1", 0, R.raw.drumsbase8bit, 0, 0, 0.95F, 1333, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Basedrum 8Bit 2", 0, R.raw.drumsbase8bit2, 0, 0, 0.95F, 1334, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Snare Pop", 0, R.raw.snarehiphop, 0, 0, 0.95F, 1348, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.snarePopIndex = list.size() - 1;
                    list.add(new Instrument("Snare Soft", 0, R.raw.snaresoft, 0, 0, 0.95F, 1349, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Snare Echo", 0, R.raw.snare, 0, 0, 0.95F, 1160, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Snare Disco", 0, R.raw.drumsdiscosnare, 0, 0, 0.95F, 1318, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.snareDiscoIndex = list.size() - 1;
                    list.add(new Instrument("Snare 8Bit 1", 0, R.raw.drumssnare8bit1, 0, 0, 0.95F, 1335, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Snare 8Bit 2", 0, R.raw.drumssnare8bit2, 0, 0, 0.95F, 1336, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Drum Roll", 0, R.raw.trommelwirbel, 0, 0, 0.95F, 1321, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.drumRollIndex = list.size() - 1;
                    list.add(new Instrument("Hat Pop", 0, R.raw.hihathiphop, 0, 0, 0.95F, 1350, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.hatPopIndex = list.size() - 1;
                    list.add(new Instrument("Hat Echo", 0, R.raw.hat, 0, 0, 0.95F, 1170, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Hat Electro", 0, R.raw.electrohat, 0, 0, 0.95F, 1190, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.hatElectroIndex = list.size() - 1;
                    list.add(new Instrument("Hat Disco", 0, R.raw.drumsdiscohat, 0, 0, 0.95F, 1317, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.hatDiscoIndex = list.size() - 1;
                    list.add(new Instrument("Soft Crash", 0, R.raw.openhat, 0, 0, 0.95F, 1270, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.softCrashIndex = list.size() - 1;
                    list.add(new Instrument("Open Hat", 0, R.raw.drumshighhatopenhiphop, 0, 0, 0.95F, 1351, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.openHatIndex = list.size() - 1;
                    list.add(new Instrument("Closed Hat 8Bit", 0, R.raw.drumshatclosed8bit, 0, 0, 0.95F, 1337, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Open Hat 8Bit", 0, R.raw.drumshatopen8bit, 0, 0, 0.95F, 1338, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Ridebell", 0, R.raw.ridebell, 0, 0, 0.95F, 1230, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.rideBellIndex = list.size() - 1;
                    list.add(new Instrument("Cowbell 8Bit", 0, R.raw.drumscow8bit, 0, 0, 0.95F, 1339, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Crash", 0, R.raw.crash, 0, 0, 0.95F, 1180, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    list.add(new Instrument("Reverse Crash", 0, R.raw.reversecrash, 0, 0, 0.95F, 1281, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    shared.setReverseCrashIndex(list.size() - 1);
                    list.add(new Instrument("Clap Real", 0, R.raw.clapreal, 0, 0, 0.95F, 1300, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.clapRealIndex = list.size() - 1;
                    list.add(new Instrument("Clap Synth", 0, R.raw.clap, 0, 0, 0.95F, 1240, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.clapSynthIndex = list.size() - 1;
                    list.add(new Instrument("Clap Disco", 0, R.raw.drumsdiscoclap, 0, 0, 0.95F, 1319, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.clapDiscoIndex = list.size() - 1;
                    list.add(new Instrument("Clap 8Bit", 0, R.raw.drumsclap8bit, 0, 0, 0.95F, 1340, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Tomtom Low", 0, R.raw.tomlow, 0, 0, 0.95F, 1220, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    Instruments.tomtomLowIndex = list.size() - 1;
                    list.add(new Instrument("Tomtom Mid", 0, R.raw.tommid, 0, 0, 0.95F, 1210, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.tomtomMidIndex = list.size() - 1;
                    list.add(new Instrument("Tomtom High", 0, R.raw.tomhigh, 0, 0, 0.95F, 1200, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.tomtomHighIndex = list.size() - 1;
                    list.add(new Instrument("Tomtom Low 8Bit", 0, R.raw.drumstomlow8bit, 0, 0, 0.95F, 1341, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Tomtom High 8Bit", 0, R.raw.drumstomhigh8bit, 0, 0, 0.95F, 1342, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    list.add(new Instrument("Bongo Low", 0, R.raw.bongolow, 0, 0, 0.95F, 1250, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.bongoLowIndex = list.size() - 1;
                    list.add(new Instrument("Bongo High", 0, R.raw.bongohigh, 0, 0, 0.95F, 1260, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.bongoHighIndex = list.size() - 1;
                    list.add(new Instrument("Sleigh Bells", 0, R.raw.drumsleighbells, 0, 0, 0.95F, 1280, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, false));
                    Instruments.sleighBellsIndex = list.size() - 1;
                    list.add(new Instrument("Maraca", 0, R.raw.maraca, 0, 0, 0.95F, 1322, "", list.get(Instruments.baseDrumPopIndex).getIcon(),
                            R.drawable.instrumentdrums, 0, true));
                    // Counts the entries after the melodic boundary: with the drums added above,
                    // the list ends at index 90, so 90 - 51 gives 39.
                    shared.setDrumCount(list.size() - 1 - shared.getLoadedCount());
                }
            } catch (Exception e) {
                // Any exception during building is reported through Keyboard and logged. The list
                // keeps whatever entries were added before the failure, and initialize still marks
                // the loader ready.
                Keyboard.instance.sendAsync("e", "Could not load instruments!");
                AppUtils.logStackTrace(e);
            }

        }

        /**
         * Passed to the recorder as its end-of-playback callback, so a finished recorder preview
         * returns the preview state to idle.
         */
        private static final void resetPreviewState() {
            Instruments.setPreviewState(0);
        }

        public final void setPlayState(int state) {
            Instruments.setPlayState(state);
        }

        public final void setReverseCrashIndex(int it) {
            Instruments.setReverseCrashIndex(it);
        }

        public final void setSynthBassIndex(int it) {
            Instruments.setSynthBassIndex(it);
        }

        public final void setViolinHitIndex(int it) {
            Instruments.setViolinHitIndex(it);
        }

        public final void setLoadedCount(int count) {
            Instruments.setLoadedCount(count);
        }

        /**
         * Scans from index 1 in list order, skips null entries and returns the first match, so a
         * repeated id would resolve to the earlier entry. On no match it returns the placeholder,
         * which requires a filled list; on an empty list get(0) throws IndexOutOfBoundsException.
         */
        public final Instrument getInstrument(int id) {
            for (int i = 1; i < Instruments.instruments.size(); i++) {
                if (Instruments.instruments.get(i) != null) {
                    Instrument tempI = Instruments.instruments.get(i);
                    if (tempI.instrumentId == id) {
                        return Instruments.instruments.get(i);
                    }
                }
            }
            return Instruments.instruments.get(0);
        }

        /**
         * Uses the same scan as getInstrument but returns the position. The Instrument constructor
         * relies on the result being greater than 0 to spot a duplicate id.
         */
        public final int findInstrumentIndex(int id) {
            for (int i = 1; i < Instruments.instruments.size(); i++) {
                if (Instruments.instruments.get(i) != null) {
                    Instrument tempI = Instruments.instruments.get(i);
                    if (tempI.instrumentId == id) {
                        return i;
                    }
                }
            }
            return 0;
        }

        /**
         * The ready flag makes repeat calls do nothing. The channel and sample settings are
         * applied before the list is built.
         */
        public final void initialize(Context context) {
            if (!this.isReady()) {
                Keyboard.SettingsLoader settings = Keyboard.instance;
                // The value chosen here moves computeFrequency's high-slot threshold for
                // three-slot instruments between notes 24 and 28.
                this.setChannel(settings.getSdkLevel() > 24 ? 4 : 0);
                this.setSampleEnabled(!settings.isHighQuality());
                this.loadInstrumentList(context);
                AppUtils.log("Sample Init *************************");
                // Set after loading whether or not it succeeded, because loadInstrumentList
                // catches its own exceptions.
                this.setReady(true);
            }
        }

        /**
         * Toggles an instrument preview. The preview count is raised on every call, which makes
         * any running PreviewThread stop before its next note. Preview state 2 means a recorder
         * playback preview is running, 1 means a PreviewThread preview is running, and 0 means
         * idle.
         */
        public final void previewInstrument(Instrument i, EventRecorder recorder) {
            AppUtils.log("Previewing instrument .........................................");
            // The count is raised before the start-or-stop decision, so even a start request
            // silences a PreviewThread that is still playing.
            Instruments.setPreviewCount(Instruments.getPreviewCount() + 1);

            // A new preview starts only when the recorder is not recording, and either nothing is
            // playing or what plays is no preview of ours. Any other state, such as a running
            // recorder preview, is treated as a request to stop.
            if (!recorder.isRecording() && (!recorder.playing.get() || Instruments.getPreviewState() == 0)) {
                recorder.stopRecording();

                // An instrument with a preview recording is previewed through the recorder. The
                // callback resets the preview state to 0 when playback ends, and loading or
                // playback errors are ignored.
                if (i.getPreviewRecordingId() > 0) {
                    Instruments.setPreviewState(2);
                    try {
                        recorder.loadFromUri(Keyboard.instance.getAppContext(), "", "", i.getPreviewRecordingId());
                        recorder.playWithVolume(() -> resetPreviewState(), null, false, null, 1.1F);
                    } catch (Exception e) { }
                } else {
                    // Instruments without one use PreviewThread. The preview state is set
                    // after the thread starts, which PreviewThread does not read.
                    new PreviewThread(i).start();
                    // Marks a PreviewThread preview as running, so the next call takes the stop
                    // branch and sends STOP jobs.
                    Instruments.setPreviewState(1);
                }
            } else {
                // stop the running preview
                if (Instruments.getPreviewState() == 2) {
                    recorder.stopRecording();
                }
                if (Instruments.getPreviewState() == 1) {
                    Keyboard.SettingsLoader settings = Keyboard.instance;
                    SoundThread soundThread = settings.getSoundThread();
                    SoundThread.JobType stop = SoundThread.JobType.STOP;
                    // Stops sound channels 300 to 303, including channel 300 on which
                    // PreviewThread plays its notes. The placeholder fills the second instrument
                    // argument.
                    soundThread.play(stop, 300, 1.0F, i, Instruments.instruments.get(0), 0.0F, 0, 0, 0, 0, 50, 50, 50, 50);
                    settings.getSoundThread().play(stop, 301, 1.0F, i, Instruments.instruments.get(0), 0.0F, 0, 0, 0, 0, 50, 50, 50, 50);
                    settings.getSoundThread().play(stop, 302, 1.0F, i, Instruments.instruments.get(0), 0.0F, 0, 0, 0, 0, 50, 50, 50, 50);
                    settings.getSoundThread().play(stop, 303, 1.0F, i, Instruments.instruments.get(0), 0.0F, 0, 0, 0, 0, 50, 50, 50, 50);
                }

                // The state returns to idle on this branch whether or not anything was stopped.
                Instruments.setPreviewState(0);
            }
        }

        /**
         * The getters and setters from here on only forward to Instruments' statics, so reading
         * through the loader or through Instruments gives the same value.
         */
        public final int getChannel() {
            return Instruments.getChannel();
        }

        public final int getFineTune() {
            return Instruments.getFineTune();
        }

        public final boolean isReady() {
            return Instruments.isReady();
        }

        public final long getStartTime() {
            return Instruments.getStartTime();
        }

        public final int getDrumCount() {
            return Instruments.getDrumCount();
        }

        public final int getAttackLevel() {
            return Instruments.getAttackLevel();
        }

        public final int getPreviewToken() {
            return Instruments.getPreviewToken();
        }

        public final int getPlayState() {
            return Instruments.getPlayState();
        }

        public final int getLoadedCount() {
            return Instruments.getLoadedCount();
        }

        public final void setChannel(int it) {
            Instruments.setChannel(it);
        }

        public final void setFineTune(int it) {
            Instruments.setFineTune(it);
        }

        public final void setReady(boolean it) {
            Instruments.setReady(it);
        }

        public final void setSampleEnabled(boolean enabled) {
            Instruments.setSampleEnabled(enabled);
        }

        public final void setStartTime(long it) {
            Instruments.setStartTime(it);
        }

        public final void setDrumCount(int it) {
            Instruments.setDrumCount(it);
        }

        public final void setAttackLevel(int it) {
            Instruments.setAttackLevel(it);
        }

        public final void setPreviewToken(int it) {
            Instruments.setPreviewToken(it);
        }

        public final void setCelloIndex(int it) {
            Instruments.setCelloIndex(it);
        }

        public final void setEBassIndex(int it) {
            Instruments.setEBassIndex(it);
        }
    }
}
