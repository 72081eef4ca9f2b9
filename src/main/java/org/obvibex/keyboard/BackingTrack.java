/*
 * Plays a drum and bass accompaniment in time with a tempo. startPlayback starts a loop thread
 * that turns elapsed clock time into several step counters: whole beats, half-beats, quarter-beats
 * and thirds of a beat. On each pass it hands the current and previous counters to playDrumPattern
 * and playBassPattern, which play a note only when the counter they watch has moved forward. Notes
 * go through sendDrum and sendBass to the SoundThread in midiSender, and are copied to the
 * EventRecorder while it records. The Style objects are built once in init, and the current
 * styles, speed, volumes and bass keys live in static fields shared by the caller and the loop
 * thread. setPlayers and init must run before playback, because the senders read midiSender,
 * recorder and drums without null checks.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;
import app.popup.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;

import org.obvibex.keyboardfree.R;

/* Backing track drums and bass generation, run on a separate thread.
 * 
 * This class is only for calculating which drum beats/bass beats to play and when - 
 * actual sound dispatching is handled in SoundThread.
 * 
 */
public class BackingTrack {
	/**
	 * Holds one backing style: its meter, its id, its unlock and preview data, and per-part arrays
	 * of ten slots indexed by the part number the pattern code passes. The values in sounds are
	 * indices into Instruments.instruments.
	 */
	public static class Style {
		public int beatsPerBar = 4; // Real beats, not steps!
		public String name;
		/**
		 * Selects the case in playDrumPattern or playBassPattern. Bass ids are in the 1000s and
		 * drum ids in the 2000s, and findDrumIndex searches the drums array by this value. The id
		 * does not match the array slot: Calm has id 2020 but sits at index 2.
		 */
		public int id;
		public int tempo = 0;
		/**
		 * The unlocked flag: set from the start for styles with an empty preview key (the key is
		 * the unlock code), and by the unlocks in Achievements and AchievementsSyncThread. The
		 * pattern code in playDrumPattern plays a drum style only when this flag is set.
		 */
		public boolean silent = false; // True for styles without a preview key
		public String previewKey;
		/**
		 * sendDrum checks this per part and skips the note when it is set. sendDrum reads the
		 * style at drums[getSortOrder()], which need not be the style passed to playDrumPattern.
		 */
		public boolean[] muted = new boolean[10];
		/**
		 * Raw resource that preview plays. Zero means no preview, because preview acts only when
		 * this is greater than zero.
		 */
		public int previewRes;
		/**
		 * Added by sendDrum to the pitch of each drum part, after the per-call offset and the
		 * transpose.
		 */
		public int[] offsets = new int[10];
		/**
		 * Filled by setSounds and read by the drum patterns as in.sounds[part]. Slots 8 and 9 are
		 * never set by setSounds and stay 0.
		 */
		public int[] sounds = new int[10];
		/**
		 * setSounds writes the same values here as into sounds, so the two arrays start out equal.
		 */
		public int[] baseSounds = new int[10];
		
		/**
		 * key must not be null, because key.equals would throw a NullPointerException. beatsPerBar
		 * decides where bars fall in every pattern that divides by it.
		 */
		Style(int bpb, String style, int index, int id_, String key, int res, int bpm) {
			beatsPerBar = bpb;
			name = style;
			id = id_;
			previewKey = key;
			previewRes = 	res;

			tempo = bpm;
			if (key.equals("")) silent = true;
		}
		
		/**
		 * Returns this so init can chain it onto the constructor. Parts 0 to 7 get one value each
		 * in both sounds and baseSounds, and a 0 leaves that part on instrument index 0.
		 */
		public Style setSounds(int s1, int s2, int s3, int s4, int s5, int s6, int s7, int s8) {
			sounds[0] = s1;
			baseSounds[0] = s1;
			sounds[1] = s2;
			baseSounds[1] = s2;
			sounds[2] = s3;
			baseSounds[2] = s3;
			sounds[3] = s4;
			baseSounds[3] = s4;
			sounds[4] = s5;
			baseSounds[4] = s5;
			sounds[5] = s6;
			baseSounds[5] = s6;
			sounds[6] = s7;
			baseSounds[6] = s7;
			sounds[7] = s8;
			baseSounds[7] = s8;
			return this;
		}
	}
	
	// Sound output and recorder for the generated beats
	static SoundThread midiSender;
	static EventRecorder recorder;
	
	/**
	 * Makes init build the styles only once. Nothing in this class resets it.
	 */
	private static boolean initialized = false;
	/**
	 * Every bass pattern checks this flag before playing. The drum patterns do not check it, so
	 * drums keep playing while bass is off.
	 */
	private static boolean enabled = false;
	/**
	 * volatile because the loop thread reads it on every pass while other threads clear it through
	 * stopPlayback. A cleared flag ends the loop after its current pass.
	 */
	private static volatile boolean running = false;
	/**
	 * Set by the loop thread to the current time minus the start offset. The setters subtract it
	 * from the current time to get the position in the pattern, so a restarted loop carries on
	 * from that point.
	 */
	private static long startTime = 0;	
	
	/**
	 * Read on every step by most drum patterns to switch to a busier or different variant, so a
	 * change is heard on the next step without a restart.
	 */
	static boolean shuffle = false;

	/**
	 * Slot 0 is the root that every bass pattern reads. A value of -1000 means no key was
	 * supplied, and the patterns only treat a key as new when it is above -1000.
	 */
	private static int[] bassKeys = new int[10];
	
	/**
	 * The styles most recently chosen. setDrum, setBass and setSpeed pass them back into
	 * startPlayback when they restart the loop.
	 */
	private static Style lastDrums, lastBass;
	/**
	 * The patterns compare bassKeys[0] with this value to notice a key change, then store the new
	 * key so the change is handled only once.
	 */
	private static int lastBassNote = 0;
	/**
	 * Holds 120 plus the key. It is only updated at the start of a bar, by the Bass Guitar, Power
	 * Chords, Rock&Roll and Ballad styles, so a key change in the middle of a bar waits until the
	 * next bar.
	 */
	private static int chordRoot = 0;
	/**
	 * Tempo in beats per minute. The loop uses it to turn elapsed seconds into steps.
	 */
	private static float speed;
	/**
	 * Lets a new preview start while a preview, and not a recording, is still playing. It is
	 * cleared by the callback passed to playWithVolume.
	 */
	private static boolean previewing = false;
	
	private static float bassVolume;
	private static float drumVolume;

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets every slot to -1000, then copies keys in from index 0. For example {3, 7} gives {3, 7,
	 * -1000, ...}. An array with more than ten keys throws ArrayIndexOutOfBoundsException.
	 */
	public static void setBassKeys(int[] keys) {
		for (int i = 0; i < bassKeys.length; i++) bassKeys[i] = -1000;
		for (int i = 0; i < keys.length; i++) {
			bassKeys[i] = keys[i];
			AppUtils.log("Changing basskey " + i + " to " + keys[i]);
		}
	}

	/**
	 * While running, restarts the loop with the elapsed milliseconds as the offset, so the new
	 * bass comes in at the current point of the bar. style must not be null while the loop runs,
	 * because playBassPattern reads bassIn.id.
	 */
	public static void setBass(final Style style) {
		if (running) {
			long time = AppUtils.elapsedRealtime();
			long pattern = (time - startTime);
			stopPlayback(false);
			startPlayback(speed, lastDrums, style, drumVolume, bassVolume, pattern);
		}
		// startPlayback already stored the style when the loop was running. This line also stores
		// it when the loop is stopped, so the next start uses it.
		lastBass = style;
	}
	
	/**
	 * A null style is ignored and leaves the current drums in place. Otherwise this works like
	 * setBass, keeping the position in the pattern across the restart.
	 */
	public static void setDrum(final Style style) {
		if (style != null) {
			if (running) {
				long time = AppUtils.elapsedRealtime();
				long pattern = (time - startTime);
				stopPlayback(false);
				startPlayback(speed, style, lastBass, drumVolume, bassVolume, pattern);
			}
			lastDrums = style;
			AppUtils.log("Drum ID is now " + lastDrums.id);
		}
	}
	
	/**
	 * Scales the elapsed time so the beat position stays the same. For example, 10 000 ms at 120
	 * bpm is 20 beats, and changing to 60 bpm gives p = 10000 * 120 / 60 = 20 000 ms, which is
	 * still 20 beats at the new tempo. s must not be zero.
	 */
	public static void setSpeed(float s) {
		try {
			if (running) {
				long time = AppUtils.elapsedRealtime();
				long p = (int) ((time - startTime) * speed / s);
				stopPlayback(false);
				AppUtils.log("Stopped");
				startPlayback(s, lastDrums, lastBass, drumVolume, bassVolume, p);
			}
			speed = s;
		}
		catch (Exception e) {
			AppUtils.log("Exception during ChangeSpeed: " + e.getMessage());
			Keyboard.instance.sendAsync("e", "Exception during ChangeSpeed: " + e.getMessage());
		}
	}
	
	/**
	 * sendBass and sendDrum read these fields on every note, so the change applies from the next
	 * note. A later startPlayback replaces them with its own arguments.
	 */
	public static void setVolume(float bass, float drum) {
		drumVolume = drum;
		bassVolume = bass;
		AppUtils.log("Changing volume to " + drumVolume + " and " + bassVolume);
	}
	
	/**
	 * Turning bass off also stops bass parts 1 to 3, so held notes do not keep sounding. Drum
	 * playback is not affected.
	 */
	public static void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stopBass(1);
			stopBass(2);
			stopBass(3);			
		}
	}
	
	/**
	 * Calls init first if the styles are not built yet. It returns the array index of the drum
	 * style with this id, or 0, the silent style, when no style matches.
	 */
	public static int findDrumIndex(int id) {
		if (drums == null) init(Keyboard.instance.getAppContext());
		for (int i = 0; i < drums.length; i++)
			if (drums[i] != null && drums[i].id == id) return i;
			
		return 0;
	}
	
	// First add new style here, then in playDrumPattern/playBassPattern add what to do
	/**
	 * Create all drum/bass styles and load the drums image
	 * @param context
	 */
	public static void init(Context context) {
		// Only the first call builds the styles. Later calls with another context do nothing.
		if (!initialized) {
			AppUtils.log("Init Backing  ***********************************************");

			initialized = true;
			// Keyboard.instance supplies the localized style names. The context argument is used
			// only to load the drum bitmap.
			Keyboard.SettingsLoader res = Keyboard.instance;
		    // All eighteen bass styles get an empty key, so each is marked silent, meaning
		    // unlocked. playBassPattern does not read that flag.
		    bass = new Style[18];
			bass[0] = new Style(4, res.getResourceString(R.string.BassSilent), 0, 1000, "", 0, 0);
			bass[1] = new Style(4, "Fulls", 1, 1014, "", 0, 0);
			bass[2] = new Style(4, "Halfs", 2, 1017, "", 0, 0);
			bass[3] = new Style(4, "Quarters", 3, 1015, "", 0, 0);
			bass[4] = new Style(4, "Eights", 4, 1016, "", 0, 0);
			bass[5] = new Style(4, "Rock&Roll", 5, 1010, "", 0, 0);
			bass[6] = new Style(4, "Baseline", 6, 1005, "", 0, 0);
			bass[7] = new Style(4, "Offbeat", 7, 1013, "", 0, 0);
			bass[8] = new Style(4, "Synthesizer", 8, 1006, "", 0, 0);
			bass[9] = new Style(4, "Synthesizer 2", 9, 1008, "", 0, 0);
			
			bass[10] = new Style(4, res.getResourceString(R.string.BassSlow), 10, 1001, "", 0, 0);
			bass[11] = new Style(4, res.getResourceString(R.string.BassEasy), 11, 1002, "", 0, 0);
			bass[12] = new Style(4, res.getResourceString(R.string.BassJump), 12, 1003, "", 0, 0);
			bass[13] = new Style(4, res.getResourceString(R.string.BassHarmony), 13, 1004, "", 0, 0);
			bass[14] = new Style(4, res.getResourceString(R.string.BassGuitar), 14, 1007, "", 0, 0);
			bass[15] = new Style(4, "Power Chords", 15, 1009, "", 0, 0);
			bass[16] = new Style(4, res.getResourceString(R.string.Ballad), 16, 1011, "", 0, 0);
			bass[17] = new Style(4, res.getResourceString(R.string.Ballad) + " 2", 17, 1012, "", 0, 0);
			
			// Twenty-two drum slots, indices 0 to 21, each assigned once below. Indices 0, 1, 3, 4
			// and 5 have empty keys and start unlocked. The others start locked and carry a
			// preview resource and a tempo.
			drums = new Style[22];
			drums[0] = new Style(4, res.getResourceString(R.string.DrumsSilent), 0, 2000, "", 0, 0).
					setSounds(0, 0, 0, 0, 0, 0, 0, 0);
			drums[1] = new Style(4, res.getResourceString(R.string.DrumsStandard), 1, 2001, "", 0, 0).
					setSounds(
							Instruments.baseDrumPopIndex,
							Instruments.snarePopIndex,
							Instruments.openHatIndex,
							Instruments.hatPopIndex,
							0,
							0,
							0,
							0);
			drums[2] = new Style(4, "Calm", 2, 2020, "CA9KFFas", R.raw.previewcalm, 300).
					setSounds(
							Instruments.baseDrumElectroIndex,
							Instruments.clapRealIndex,
							0,
							0,
							0,
							0,
							0,
							0
							);
			drums[3] = new Style(4, "Habanera", 3, 2002, "", 0, 0).
					setSounds(
							Instruments.bongoHighIndex,
							Instruments.hatElectroIndex,
							Instruments.bongoLowIndex,
							0,
							0,
							0,
							0,
							0);
			drums[4] = new Style(4, "Jingles", 4, 2003, "", 0, 0).
					setSounds(
							Instruments.sleighBellsIndex,
							Instruments.baseDrumPopIndex,
							Instruments.snarePopIndex,
							Instruments.rideBellIndex,
							Instruments.baseDrumPopIndex,
							0,
							0,
							0);
			drums[5] = new Style(3, res.getResourceString(R.string.DrumsWalt) + " 1", 5, 2004, "", 0, 0).
					setSounds(
							Instruments.baseDrumPopIndex,
							Instruments.snarePopIndex,
							Instruments.hatPopIndex,
							Instruments.softCrashIndex,
							0,
							0,
							0,
							0);
			drums[6] = new Style(3, res.getResourceString(R.string.DrumsWalt) + " 2", 6, 2005, "Walt2zFFasf132", R.raw.previewwalt2, 400).
					setSounds(
							Instruments.baseDrumPopIndex,
							Instruments.snarePopIndex,
							Instruments.hatPopIndex,
							Instruments.softCrashIndex,
							0,
							0,
							0,
							0);
			drumPart = 7;
			drums[7] = new Style(4, res.getResourceString(R.string.DrumsOffbeat), 7, 2006, "OffB49kZAfa539", R.raw.previewoffbeat, 200).
					setSounds(
							Instruments.hatElectroIndex,
							Instruments.openHatIndex,
							Instruments.snarePopIndex,
							Instruments.baseDrumPopIndex,
							Instruments.rideBellIndex,
							Instruments.softCrashIndex,
							0,
							0);
			drums[8] = new Style(4, res.getResourceString(R.string.DrumsHardcore), 8, 2007, "HardCT94BMLapsw", R.raw.previewhardcore, 120).
					setSounds(
							Instruments.softCrashIndex,
							Instruments.softCrashIndex,
							Instruments.baseDrumPopIndex,
							Instruments.snarePopIndex,
							0,
							0,
							0,
							0);
			drums[9] = new Style(4, "Slow Rock", 9, 2008, "SlowR79Rkdas4bvgkkl", R.raw.previewslowrock, 80).
					setSounds(
							Instruments.softCrashIndex,
							Instruments.baseDrumPopIndex,
							Instruments.snarePopIndex,
							Instruments.hatPopIndex,
							0,
							0,
							0,
							0);
			drums[10] = new Style(4, "Mambo", 10, 2009, "MamTzHMN423Cvc", R.raw.previewmambo, 100).
					setSounds(
							Instruments.baseDrumPopIndex,
							Instruments.snarePopIndex,
							Instruments.hatElectroIndex,
							Instruments.softCrashIndex,
							Instruments.tomtomMidIndex,
							Instruments.tomtomLowIndex,
							0,
							0);
			drums[11] = new Style(4, "Rhumba", 11, 2019, "Rh1253", R.raw.previewrhumba, 250).
					setSounds(
							Instruments.baseDrumPopIndex,
							Instruments.rideBellIndex,
							Instruments.snareDiscoIndex,
							Instruments.softCrashIndex,
							0,
							0,
							0,
							0);
			drums[12] = new Style(4, res.getResourceString(R.string.DrumsHawaii), 12, 2010, "Haw5TTkasRyX", R.raw.previewhawai, 60).
					setSounds(
							Instruments.hatElectroIndex,
							Instruments.softCrashIndex,
							Instruments.hatPopIndex,
							Instruments.rideBellIndex,
							Instruments.baseDrumElectroIndex,
							Instruments.tomtomHighIndex,
							Instruments.tomtomMidIndex,
							Instruments.tomtomLowIndex);
			drums[13] = new Style(4, "Hip Hop", 13, 2011, "HH98452984", R.raw.previewhiphop, 150).
					setSounds(
							Instruments.baseDrumElectroIndex,
							Instruments.clapSynthIndex,
							Instruments.softCrashIndex,
							Instruments.hatElectroIndex,
							0,
							0,
							0,
							0);
			drums[14] = new Style(4, "Panda", 14, 2012, "Pa39D53aA", R.raw.previewpanda, 90).
					setSounds(
							Instruments.clapSynthIndex,
							0,
							0,
							0,
							0,
							0,
							0,
							0);
			drums[15] = new Style(3, "Turkish", 15, 2013, "T12AS43G4", R.raw.previewturkish, 120).
					setSounds(
							Instruments.bongoLowIndex,
							Instruments.clapSynthIndex,
							Instruments.rideBellIndex,
							Instruments.softCrashIndex,
							0,
							0,
							0,
							0);
			drums[16] = new Style(4, "Disco 60s", 16, 2014, "DI9AAg235Gsd", R.raw.previewdisco, 80).
					setSounds(
							Instruments.baseDrumElectroIndex,
							Instruments.clapSynthIndex,
							Instruments.hatElectroIndex,
							0,
							0,
							0,
							0,
							0);
			// Slot 21 is filled before slots 17 to 20. Each slot is assigned exactly once, so the
			// order has no effect.
			drums[21] = new Style(4, "Disco 70s", 21, 2015, "DI126F4534a", R.raw.previewdisco70s, 200).
					setSounds(
							Instruments.baseDrumDiscoIndex,
							Instruments.hatElectroIndex,
							Instruments.clapDiscoIndex,
							Instruments.hatDiscoIndex,
							0,
							0,
							0,
							0);
			drums[17] = new Style(4, "Disco 80s", 15, 2016, "DI99TZyycvr", R.raw.previewdisco80s, 160).
					setSounds(
							Instruments.baseDrumDiscoIndex,
							Instruments.hatElectroIndex,
							Instruments.snarePopIndex,
							Instruments.hatDiscoIndex,
							Instruments.softCrashIndex,
							0,
							0,
							0);
			drums[18] = new Style(4, "Soft Jazz", 18, 2018, "SJ126sd6UT", R.raw.previewsoftjazz, 450).
					setSounds(
							Instruments.baseDrumPopIndex,
							Instruments.rideBellIndex,
							Instruments.hatPopIndex,
							Instruments.softCrashIndex,
							0,
							0,
							0,
							0);
			drums[19] = new Style(4, "Jazz", 19, 2017, "JZ219058212", R.raw.previewjazz, 850).
					setSounds(
							Instruments.baseDrumDiscoIndex,
							Instruments.rideBellIndex,
							Instruments.snareDiscoIndex,
							0,
							0,
							0,
							0,
							0);
			drums[20] = new Style(4, res.getResourceString(R.string.March), 20, 2021, "MCH412DDa56", R.raw.previewmarch, 650).
					setSounds(
							Instruments.baseDrumPopIndex,
							Instruments.drumRollIndex,
							Instruments.snarePopIndex,
							Instruments.softCrashIndex,
							0,
							0,
							0,
							0);
			
			// A style chosen before init, for example through setDrum or startPlayback, is kept.
			// Otherwise the silent style at index 0 becomes the default, and bass does the same
			// below.
			if (lastDrums == null)
			{
				AppUtils.log("Backing-Init: resetting lastdrums");
				lastDrums = drums[0];
			}
			if (lastBass == null) lastBass = bass[0];
			
			// If the bitmap fails to load, the error is logged and reported, drumImages stays null
			// and init still completes.
			try {
				Bitmap drumImage = ImageLoader.loadBitmap(context, R.drawable.instrumentdrums);
				// The array has 23 slots. Slots 1 to 21 all hold the same Bitmap object, and slots
				// 0 and 22 stay null.
				drumImages = new Bitmap[drums.length + 1];
				for (int i = 1; i < drums.length; i++) drumImages[i] = drumImage;
			} catch (Exception e) {
				AppUtils.log("Couldn't load Drums image!");
				Keyboard.instance.sendAsync("e", "Backing: Could not load drums image!");
			}			
			AppUtils.log("Init Backing finished ***********************************************");
			
		}
	}
	
	/**
	 * Called once per loop pass. globalStep counts beats and step3b counts half-beats, and the
	 * previous values are those from the last pass. Bar positions use drumIn.beatsPerBar, so the
	 * bass follows the meter of the drums. (120 + key) % 12 folds a key into 0 to 11 for keys of
	 * -120 and up: key 14 gives 2 and key -3 gives 9. Parts 1 to 3 are the bass voices.
	 */
	private static void playBassPattern(int globalStep, int step3b, int previousStepGlobal, int previousStep2Global, int step3, int previousStep3, BackingTrack.Style bassIn, BackingTrack.Style drumIn) {
		switch(bassIn.id) {
		case 1001: // Slow
			if (enabled) {
				// Setting previousStepGlobal to globalStep - 1 only changes this method's copy, so
				// it makes the check pass on this pass alone. The note for the current beat
				// position is played again in the new key, for example the root when the key
				// changes on beat 0 of a bar.
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}
				// Passes only on the first loop pass after the beat counter goes up, so each beat
				// plays at most once.
				if (globalStep > previousStepGlobal) {
					// Slow plays the root at the start of each bar and the fifth, 7 semitones up
					// at 0.7 volume, on beat 2.
					if (globalStep % drumIn.beatsPerBar == 0)
						sendBass(1, bassChannel, (120 + bassKeys[0]) % 12, 1);
					if (globalStep % drumIn.beatsPerBar == 2)
						sendBass(1, bassChannel, (120 + bassKeys[0]) % 12 + 7, 0.7f);
				}
			}
			break;
		case 1002:	// Easy
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}
				if (globalStep > previousStepGlobal) {
					// Easy counts in fixed groups of four beats, whatever drumIn.beatsPerBar is.
					// Beats 1 and 3 use part 10 for the same note, so they do not cut off the note
					// held on part 1.
					int beatStep = globalStep % 4;
					if (beatStep == 0)
						sendBass(1, bassChannel, (120 + bassKeys[0]) % 12 + 12, 1);
					if (beatStep == 1 || beatStep == 3)
						sendBass(10, bassChannel, (120 + bassKeys[0]) % 12 + 12, 0.8f);
					if (beatStep == 2)
						sendBass(1, bassChannel, (120 + bassKeys[0]) % 12 + 7, 0.8f);
				}
			}
			break;
		case 1003:	// Jump
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}
				if (globalStep > previousStepGlobal) {
					// Jump runs on a two-bar cycle, 8 beats in 4/4. Positions 4 and 6 go a further
					// octave up (+24) at 0.6 volume, and the other played positions sound +12 at
					// full volume.
					int beatStep = globalStep % (drumIn.beatsPerBar * 2);
					if (beatStep == 0 || beatStep == 1) 
						playBass(1, bassChannel, (120 + bassKeys[0]) % 12 + 12);
					if (beatStep == 3)
						playBass(1, bassChannel, (120 + bassKeys[0]) % 12 + 12);
					if (beatStep == 4 || beatStep == 6)
						sendBass(1, bassChannel, (120 + bassKeys[0]) % 12 + 12 + 12, 0.6f);
					if (beatStep == 5 || beatStep == 7)
						playBass(1, bassChannel, (120 + bassKeys[0]) % 12 + 12);
				}
			}
			break;
		case 1004: // Harmony
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}
				if (globalStep > previousStepGlobal) {
					// Harmony stacks the root, fifth and octave on parts 1 to 3 at the start of a
					// bar. On beat 2 it sends the fifth on part 3 in place of the octave.
					if (globalStep % drumIn.beatsPerBar == 0)					
						sendBass(1, bassChannel, (120 + bassKeys[0]) % 12, 1);
					if (globalStep % drumIn.beatsPerBar == 0)					
						sendBass(2, bassChannel, (120 + bassKeys[0]) % 12 + 7, 1);
					if (globalStep % drumIn.beatsPerBar == 0)					
						sendBass(3, bassChannel, (120 + bassKeys[0]) % 12 + 12, 1);
					if (globalStep % drumIn.beatsPerBar == 2)
						sendBass(3, bassChannel, (120 + bassKeys[0]) % 12 + 7, 0.7f);
				}
			}
			break;
		case 1005: // Baseline
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}
				if (globalStep > previousStepGlobal) {
					if (globalStep % drumIn.beatsPerBar == 0)
						sendBass(1, bassChannel, (120 + bassKeys[0])  % 12, 1);
					if (globalStep % drumIn.beatsPerBar == 1)
						sendBass(1, bassChannel, (120 + bassKeys[0])  % 12, 1);
					// Plays an extra root on the last beat of a four-bar phrase. In 4/4 that is
					// beat 15 of each 16.
					if (globalStep % (drumIn.beatsPerBar * 4) == drumIn.beatsPerBar * 4 - 1) {
						sendBass(1, bassChannel, (120 + bassKeys[0])  % 12, 1);
					}
					else AppUtils.log("Target was " + (drumIn.beatsPerBar * 4 - 1) + " but we were " + (globalStep % drumIn.beatsPerBar) * 4);
				}
			}
			break;
		case 1006: // Synthesizer
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}
				if (globalStep > previousStepGlobal) {
					// The first bar of each pair repeats the octave note on part 3. In the second
					// bar, beat beatsPerBar - 2 jumps to two octaves (+24). In 4/4 that is beat 6
					// of each 8, since 6 % 8 = 6 is at least 4 and 6 % 4 = 2.
					if ((globalStep % (drumIn.beatsPerBar * 2)) < drumIn.beatsPerBar) {
						if (globalStep % drumIn.beatsPerBar != drumIn.beatsPerBar - 2)
							sendBass(3, bassChannel, (120 + bassKeys[0])  % 12 + 12, 1);
						else sendBass(3, bassChannel, (120 + bassKeys[0])  % 12 + 12, 1);
					}
					// Second half of bar
					else {
						if (globalStep % drumIn.beatsPerBar != drumIn.beatsPerBar - 2)
							sendBass(3, bassChannel, (120 + bassKeys[0])  % 12 + 12, 1);
						else sendBass(3, bassChannel, (120 + bassKeys[0])  % 12 + 24, 0.9f);
					}
				}
			}
			break;
		case 1008: // Synthesizer 2
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
				}
				// Triggers on every half-beat but takes the bar position from globalStep, so both
				// halves of a beat get the same decision. On the last beat of the bar it stops
				// part 3, which leaves a gap before the next bar.
				if (step3b > previousStep2Global) {
					if ((globalStep % drumIn.beatsPerBar) != drumIn.beatsPerBar - 1) 
						sendBass(3, bassChannel, (120 + bassKeys[0])  % 12 + 12, 1);
					else stopBass(3);
				}
			}
			break;				
		case 1007: // Bass Guitar
			if (enabled) {
				// The root only follows a new key at the start of a bar, which keeps a chord
				// change from breaking into the middle of a bar.
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000 && globalStep % drumIn.beatsPerBar == 0){
					chordRoot = 120 + bassKeys[0];
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}
				if (globalStep > previousStepGlobal) {
					if (globalStep % drumIn.beatsPerBar == 0)
						sendBass(1, bassChannel, chordRoot % 12, 1);
					if (globalStep % drumIn.beatsPerBar == 1)
						sendBass(2, bassChannel, chordRoot % 12 + 7, 0.8f);
					// On beat 2 the octave (+12) is played, except in the fourth bar of each
					// four-bar phrase. There +14 is played instead: in 4/4 that is when globalStep
					// % 16 is 14.
					if (globalStep % drumIn.beatsPerBar == 2 && globalStep % (drumIn.beatsPerBar * 4) != drumIn.beatsPerBar * 3 + 2)
						sendBass(1, bassChannel, chordRoot % 12 + 12, 0.9f);
					if (globalStep % drumIn.beatsPerBar == 2 && globalStep % (drumIn.beatsPerBar * 4) == drumIn.beatsPerBar * 3 + 2)
						sendBass(1, bassChannel, chordRoot % 12 + 14, 0.9f);
					if (globalStep % drumIn.beatsPerBar == 3) 
						sendBass(2, bassChannel, chordRoot % 12 + 7, 0.8f);
				}
			}
			break;
		case 1009: // Power Chords
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000 && globalStep % drumIn.beatsPerBar == 0){
					chordRoot = 120 + bassKeys[0];
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}			
				if (globalStep > previousStepGlobal) {
					// Adds a hit on the last beat of every other bar. In 4/4 that is when
					// globalStep % 8 is 3. Part 3 doubles the root an octave down, at -12 to -1
					// because the root is in 0 to 11.
					if (globalStep % (drumIn.beatsPerBar * 2) == drumIn.beatsPerBar - 1) {
						sendBass(1, bassChannel, chordRoot % 12, 1);
						sendBass(3, bassChannel, chordRoot % 12 - 12, 0.9f);					}		
					if (globalStep % drumIn.beatsPerBar == 0)
						sendBass(1, bassChannel, chordRoot % 12, 1);
					if (globalStep % drumIn.beatsPerBar == 0)
						sendBass(3, bassChannel, chordRoot % 12 - 12, 0.9f);
				}
			}
			break;
		case 1010: // Rock&Roll
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000 && globalStep % drumIn.beatsPerBar == 0){
					chordRoot = 120 + bassKeys[0];
					lastBassNote = bassKeys[0];
				}			
				// Rock&Roll steps on half-beats, so one cycle of beatsPerBar * 2 half-beats is one
				// bar. The root plays at position 0, and the fifth (+7) and the note at +6 fill in
				// at the positions listed.
				if (step3b > previousStep2Global) {
					if (step3b % (drumIn.beatsPerBar * 2) == 0)
						sendBass(1, bassChannel, chordRoot % 12, 1);		
					if (step3b % (drumIn.beatsPerBar * 2) == drumIn.beatsPerBar + 2)
						sendBass(3, bassChannel, chordRoot % 12 + 7, 0.9f);		
					if (step3b % (drumIn.beatsPerBar * 4) == 3)
						sendBass(3, bassChannel, chordRoot % 12 + 7, 0.9f);
					if (step3b % (drumIn.beatsPerBar * 2) == 4)
						sendBass(3, bassChannel, chordRoot % 12 + 6, 0.9f);
					if (step3b % (drumIn.beatsPerBar * 2) == 6)
						sendBass(3, bassChannel, chordRoot % 12 + 7, 0.9f);
				}
			}
			break;
		// Plays a two-bar broken chord on the beat grid. Its cycle is beatsPerBar * 2 beats long.
		case 1011: // Ballad
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000 && globalStep % drumIn.beatsPerBar == 0){
					chordRoot = 120 + bassKeys[0];
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}	
				if (globalStep > previousStepGlobal) {
					if (globalStep % (drumIn.beatsPerBar * 2) == 0)
						sendBass(1, bassChannel, chordRoot % 12, 1);		
					if (globalStep % (drumIn.beatsPerBar * 2) == 1)
						sendBass(2, bassChannel, chordRoot % 12 + 7, 0.8f);		
					if (globalStep % (drumIn.beatsPerBar * 2) == 2)
						sendBass(1, bassChannel, chordRoot % 12 + 14, 0.9f);
					// The beatsPerBar >= 4 check matters in 3/4. There position 3 is beatsPerBar,
					// where the root already plays, so without the check the +16 note would sound
					// at the same time.
					if (globalStep % (drumIn.beatsPerBar * 2) == 3 && drumIn.beatsPerBar >= 4)
						sendBass(2, bassChannel, chordRoot % 12 + 16, 0.8f);
					if (globalStep % (drumIn.beatsPerBar * 2) == drumIn.beatsPerBar)
						sendBass(1, bassChannel, chordRoot % 12, 1);		
					if (globalStep % (drumIn.beatsPerBar * 2) == drumIn.beatsPerBar + 1)
						sendBass(2, bassChannel, chordRoot % 12 + 7, 0.8f);		
					if (globalStep % (drumIn.beatsPerBar * 2) == drumIn.beatsPerBar + 2)
						sendBass(1, bassChannel, chordRoot % 12 + 14, 0.9f);
					if (globalStep % (drumIn.beatsPerBar * 2) == drumIn.beatsPerBar + 3)
						sendBass(2, bassChannel, chordRoot % 12 + 12, 0.8f);
				}
			}
			break;
		case 1012: // Ballad 2
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000 && globalStep % drumIn.beatsPerBar == 0){
					chordRoot = 120 + bassKeys[0];
					lastBassNote = bassKeys[0];
					previousStepGlobal = globalStep - 1; // force a new note
				}	
				if (globalStep > previousStepGlobal) {
					if (globalStep % (drumIn.beatsPerBar * 2) == 0)
						sendBass(1, bassChannel, chordRoot % 12, 1);		
					if (globalStep % (drumIn.beatsPerBar * 2) == 1)
						sendBass(2, bassChannel, chordRoot % 12 + 7, 0.8f);		
					if (globalStep % (drumIn.beatsPerBar * 2) == 2)
						sendBass(1, bassChannel, chordRoot % 12 + 12, 0.9f);
				}
			}
			break;
		case 1017: // Halfs
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
				}
				if (globalStep > previousStepGlobal && globalStep % drumIn.beatsPerBar == 0) 
						sendBass(1, bassChannel, (120 + bassKeys[0] - 6) % 12 + 6 - 12, 0.9f);
				if (globalStep > previousStepGlobal && globalStep % drumIn.beatsPerBar == 2)
						sendBass(1, bassChannel, (120 + bassKeys[0] - 6) % 12 + 6, 0.9f); 
			}
			break;
			
		case 1014: // Fulls: one note per bar
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
				}
				// One note per bar, on beat 0, in the 6 to 17 range.
				if (globalStep > previousStepGlobal && globalStep % drumIn.beatsPerBar == 0) 
						sendBass(1, bassChannel, (120 + bassKeys[0] - 6) % 12 + 6, 0.9f);
				}
			break;
			
		case 1015: // Quarters: every beat playing
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
				}
				// Beats 0 and 2 play the lower octave and beats 1 and 3 the upper one, so the bass
				// moves between octaves on each beat.
				if (globalStep > previousStepGlobal && (globalStep % drumIn.beatsPerBar == 0 || globalStep % drumIn.beatsPerBar == 2)) 
						sendBass(1, bassChannel, (120 + bassKeys[0] - 6) % 12 + 6 - 12, 0.9f);
				if (globalStep > previousStepGlobal && (globalStep % drumIn.beatsPerBar == 1 || globalStep % drumIn.beatsPerBar == 3))
						sendBass(1, bassChannel, (120 + bassKeys[0] - 6) % 12 + 6, 0.9f); 
			}
			break;
			
		case 1016: // Eights, double speed
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000){
					lastBassNote = bassKeys[0];
				}
				// Plays on every half-beat. The position is counted against the bass style's own
				// beatsPerBar, not the drums' meter.
				if (step3b > previousStep2Global) {
					if (step3b % bassIn.beatsPerBar == 0) 
						sendBass(1, bassChannel, (120 + bassKeys[0] - 6) % 12 + 6, 0.9f);
					else
						sendBass(1, bassChannel, (120 + bassKeys[0] - 6) % 12 + 6, 0.9f);
				}
			}
			break;
			
		case 1013: // Offbeat
			if (enabled) {
				if (lastBassNote != bassKeys[0] && bassKeys[0] > -1000) {
					lastBassNote = bassKeys[0];
				}
				if (globalStep > previousStepGlobal) {
					// Nothing is sent or stopped on the last beat of a four-bar phrase, so the
					// chord from the beat before keeps sounding.
					if (globalStep % (drumIn.beatsPerBar * 4) != drumIn.beatsPerBar * 4 - 1) {
						// Plays the three-part chord on beats 1 and 3 and on one fill position in
						// a 16-bar cycle. In 4/4 that is beat 62 of 64, which is 62 % 4 = 2, so
						// only the third condition lets it through. On all other beats parts 1 to
						// 3 are stopped.
						if (globalStep % drumIn.beatsPerBar == 1 || globalStep % drumIn.beatsPerBar == 3 ||
								globalStep % (drumIn.beatsPerBar * 16) == drumIn.beatsPerBar * 16 - 2) {
							sendBass(1, bassChannel, (120 + bassKeys[0]) % 12, 0.7f);
							sendBass(2, bassChannel, (120 + bassKeys[0]) % 12 + 7, 0.7f);
							sendBass(3, bassChannel, (120 + bassKeys[0]) % 12 + 12, 0.7f);
						}
						else { 
							stopBass(1);
							stopBass(2);
							stopBass(3);
						}
					}
				}
			}
			break;
		case 1000:
		default:
			break;
		}
		
	}

	/**
	 * Called once per loop pass. globalStep counts beats, step3b half-beats, step4 quarter-beats
	 * and step6 thirds of a beat, each with its previous value. A drum style only plays when
	 * in.silent is set. The part number picks the mute flag, the offset slot and the voice id in
	 * sendDrum.
	 */
	private static void playDrumPattern(int globalStep, int step3b, int step4, int step6, int previousStepGlobal, int previousStep2Global, int previousStep4, int previousStep6, BackingTrack.Style in) {
		switch (in.id) {
		case 2001: // Standard
			if (in.silent) {
				if (globalStep > previousStepGlobal) {
					if (globalStep % 4 == 0 || globalStep % 16 == 1)
						playDrum(0, in.sounds[0]);
					if (globalStep % 4 == 2)
						sendDrum(1, in.sounds[1], 1, 0.87f);
					// Shuffle moves the open hat from once every 16 beats to once every 4 beats.
					if (globalStep % 16 == 0 && !BackingTrack.shuffle)
						sendDrum(8, in.sounds[2], 0, 0.87f);
					if (globalStep % 4 == 0 && BackingTrack.shuffle)
						sendDrum(8, in.sounds[2], 0, 0.87f);
					if (globalStep % 16 == 7)
						playDrum(0, in.sounds[0]);
					
					playDrum(8, in.sounds[3]);
				}
			}
			break;
			
		case 2002: // Habanera
			if (in.silent) {
				// Habanera runs on half-beats. In 4/4 a cycle of 8 half-beats is one bar, and
				// shuffle adds the off-positions 1 and 7.
				if (step3b > previousStep2Global) {
					if (step3b % 4 == 0)
						sendDrum(1, in.sounds[1], 8, 0.3f);
					if (step3b % 4 == 2)
						sendDrum(1, in.sounds[1], 8, 0.15f);
					if (step3b % 4 == 0)
						playDrumOffset(0, in.sounds[0], 8);
					if (step3b % 8 == 1 && BackingTrack.shuffle)
						sendDrum(0, in.sounds[0], 8, 0.7f);
					if (step3b % 8 == 3)
						sendDrum(0, in.sounds[0], 8, 0.7f);
					if (step3b % 8 == 6)
						sendDrum(2, in.sounds[2], 8, 0.8f);
					if (step3b % 8 == 7 && BackingTrack.shuffle)
						sendDrum(2, in.sounds[2], 8, 0.8f);
				}
			}
			break;
			
		case 2003: // Jingle
			if (in.silent) {
				if (globalStep > previousStepGlobal) {
					// The bells play on every beat, full volume on even beats and 0.5 on odd ones.
					if (globalStep % 2 == 0)
						playDrumOffset(0, in.sounds[0], 8);
					if (globalStep % 2 == 1)
						sendDrum(0, in.sounds[0], 8, 0.5f);
					
					if (globalStep % 4 == 0)
						sendDrum(1, in.sounds[1], 8, 0.8f);
					// Shuffle
					if (globalStep % 4 == 1 && BackingTrack.shuffle)
						sendDrum(1, in.sounds[1], 8, 0.8f);
					
					if (globalStep % 4 == 2)
						sendDrum(2, in.sounds[2], 16, 0.65f);
					// Shuffle
					if (globalStep % 4 == 0 && BackingTrack.shuffle)
						sendDrum(3, in.sounds[3], 8, 0.8f);

					if (globalStep % 16 == 15)
						sendDrum(4, in.sounds[4], 8, 0.5f);
				}
			}
			break;
			
		case 2004: // Waltz #1
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// Waltz on half-beats: 6 half-beats make one 3/4 bar and 24 make four bars.
					// The hat on part 2 plays on every whole beat.
					if (step3b % 6 == 0 && BackingTrack.shuffle)
						playDrumOffset(3, in.sounds[3], 8);
					if ((step3b % 24) == 22 && BackingTrack.shuffle)
						sendDrum(3, in.sounds[3], 8, 0.8f);
					if ((step3b % 6) == 0)
						playDrum(0, in.sounds[0]);
					if ((step3b % 6) == 2)
						playDrumOffset(1, in.sounds[1], 8);
					if ((step3b % 6) == 4)
						sendDrum(1, in.sounds[1], 8, 0.8f);
					if ((step3b % 23) == 0 && !BackingTrack.shuffle)
						playDrumOffset(1, in.sounds[1], 8);
					if ((step3b % 2) == 0)
						playDrumOffset(2, in.sounds[2], 6);
				}
			}
			break;
			
		case 2005: // Waltz 2
			if (in.silent) {
				if (step3b > previousStep2Global) {
					if ((step3b % 6) == 0 || (step3b % 24) == 2)
						playDrum(0, in.sounds[0]);
					if ((step3b % 6) == 4)
						playDrumOffset(1, in.sounds[1], 8);
					if ((step3b % 2) == 1 && BackingTrack.shuffle)
						sendDrum(2, in.sounds[2], 6, 0.5f);					
					if ((step3b % 2) == 0)
						playDrumOffset(2, in.sounds[2], 6);
					if ((step3b % 12) == 0 && BackingTrack.shuffle)
						playDrumOffset(3, in.sounds[3], 8);
					if ((step3b % 24) == 0 && !BackingTrack.shuffle)
						playDrumOffset(3, in.sounds[3], 8);
					if ((step3b % 24) == 15)
						playDrum(0, in.sounds[0]);					
				}
			}
			break;
			
		case 2006:  // Offbeat!
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// Position 30 of each 32 half-beats, four bars, is left out, which leaves a
					// short gap before the cycle starts again.
					if ((step3b % 4) == 2 && (step3b % 32) != 30 && !BackingTrack.shuffle)
						playDrum(0, in.sounds[0]);
					if ((step3b % 4) == 2 && (step3b % 32) != 30 && BackingTrack.shuffle)
						playDrumOffset(0, in.sounds[0], 4);
					if ((step3b % 4) == 3 && (step3b % 32) != 31 && (step3b % 8) != 7 && BackingTrack.shuffle)
						sendDrum(0, in.sounds[0], 4, 0.8f);
					if ((step3b % 128) == 32)
						playDrum(4, in.sounds[4]);
					// The check step3b > 0 keeps the crash from sounding on the very first step
					// after a fresh start.
					if ((step3b % 64) == 62 || (step3b % 16 == 0 && step3b > 0))
						sendDrum(1, in.sounds[1], 8, 0.5f);
					if ((step3b % 8) == 4)
						playDrumOffset(2, in.sounds[2], 8);
					if ((step3b % 64) == 0 && BackingTrack.shuffle)
						sendDrum(5, in.sounds[5], 0, 0.5f);
					if ((step3b % 16) == 0 || (step3b % 16) == 8)
						playDrum(3, in.sounds[3]);
					if ((step3b % 16) == 10 && !BackingTrack.shuffle)
						playDrum(3, in.sounds[3]);
				}
			}
			break;
		case 2007: // Hardcore!
			if (in.silent) {
				if (step3b > previousStep2Global) {
					if (step3b % 32 != 0 &&(step3b % 2 == 0) && BackingTrack.shuffle)
						sendDrum(0, in.sounds[0], 8, 1.0f - (0.3f * (globalStep % 2)));
					if (step3b % 32 != 0 &&(step3b % 4 == 0) && !BackingTrack.shuffle)
						sendDrum(0, in.sounds[0], 8, 1.0f - (0.3f * (globalStep % 2)));
					if (step3b % 32 == 0) 
						sendDrum(1, in.sounds[1], 0, 1.0f - (0.5f * (globalStep % 2)));
					if ((step3b % 16) == 0 || (step3b % 16) == 8 || (step3b % 16) == 10)
						playDrum(2, in.sounds[2]);
					if (((step3b % 16) == 1 || (step3b % 16) == 3 || (step3b % 16) == 7) && !BackingTrack.shuffle)
						playDrum(2, in.sounds[2]);
					if ((step3b % 16) == 4 || (step3b % 16) == 12)
						playDrumOffset(3, in.sounds[3], 8);
					if ((step3b % 16) == 15)
						playDrumOffset(3, in.sounds[3], 8);
				}
			}
			break;
			
		case 2008: // Slow Rock
			if (in.silent) {
				if (step3b > previousStep2Global) {
					if ((step3b % 8) == 0 || (step3b % 32) == 2)
						playDrum(1, in.sounds[1]);
					if ((step3b % 8) == 4)
						playDrumOffset(2, in.sounds[2], 8);
					if ((step3b % 2) == 0 || BackingTrack.shuffle)
						sendDrum(3, in.sounds[3], 8, 1.0f - (0.5f * (globalStep % 2)));
					if ((step3b % 32) == 0 && !BackingTrack.shuffle)
						playDrumOffset(0, in.sounds[0], 8);
					if ((step3b % 16) == 0 && BackingTrack.shuffle)
						playDrumOffset(0, in.sounds[0], 8);
					if ((step3b % 32) == 15)
						playDrum(1, in.sounds[1]);
				}
			}
			break;
			
		case 2009: // Mambo!
			if (in.silent) {
				if (globalStep > previousStepGlobal) {
					if ((globalStep % 8) == 0 || (globalStep % 8) == 3)
						playDrum(0, in.sounds[0]);
					// Shuffle
					if ((globalStep % 8) == 1 || ((globalStep % 8) == 4 && BackingTrack.shuffle))
						playDrum(0, in.sounds[0]);
					if ((globalStep % 8) == 2)
						playDrumOffset(1, in.sounds[1], 8);
					if ((globalStep % 8) == 5 && !BackingTrack.shuffle)
						playDrumOffset(1, in.sounds[1], 8);
					// The hat plays on every beat, at 1.0 on even beats and 0.5 on odd ones.
					sendDrum(2, in.sounds[2], 8, 1.0f - (0.5f * (globalStep % 2)));
					if (globalStep % 16 == 0)
						sendDrum(3, in.sounds[3], 8, 0.6f);
					if ((globalStep % 8) == 4 && BackingTrack.shuffle)
						sendDrum(4, in.sounds[4], 12, 0.8f);
					if ((globalStep % 8) == 5 && BackingTrack.shuffle)
						sendDrum(4, in.sounds[4], 10, 0.8f);
					if ((globalStep % 8) == 6)
						playDrumOffset(4, in.sounds[4], 8);
					if ((globalStep % 8) == 7 && !BackingTrack.shuffle)
						sendDrum(5, in.sounds[5], 8, 0.8f);					
				}
				
			}
			break;
			
		case 2010: // Hawaii
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// Hawaii's four-bar cycle is 32 half-beats. Position 0 gets the crash on part
					// 3 in place of the hat, at a different offset and interval with shuffle on.
					if ((step3b % 32) != 0 && (step3b % 2) == 0 && !BackingTrack.shuffle)
						sendDrum(0, in.sounds[0], 8, 1.0f - (0.4f * (globalStep % 2)));
					if ((step3b % 32) != 0 && (step3b % 4) == 0 && BackingTrack.shuffle)
						sendDrum(1, in.sounds[1], 8, 0.4f);
					if ((step3b % 32) != 0 && (step3b % 4) == 2 && BackingTrack.shuffle)
						sendDrum(2, in.sounds[2], 8, 1.0f - (0.4f * (globalStep % 2)));
					if ((step3b % 32) == 0 && !BackingTrack.shuffle)
						sendDrum(3, in.sounds[3], 8, 1.0f - (0.5f * (globalStep % 2)));
					if ((step3b % 16) == 0 && BackingTrack.shuffle)
						sendDrum(3, in.sounds[3], 0, 1.0f - (0.5f * (globalStep % 2)));

					if ((step3b % 8) == 0)
						playDrumOffset(4, in.sounds[4], 8);
					if ((step3b % 8) == 2 && (step3b % 32) != 26 && BackingTrack.shuffle)
						playDrumOffset(4, in.sounds[4], 8);
					if ((step3b % 16) == 4 || (step3b % 16) == 12)
						playDrumOffset(5, in.sounds[5], 8);
					if ((step3b % 16) == 2 || (step3b % 16) == 8)
						playDrumOffset(6, in.sounds[6], 8);
					if ((step3b % 16) == 15)
						playDrumOffset(7, in.sounds[7], 8);
				}
				
			}
			break;
			
		case 2011: // Hip Hop
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// This hat uses Instruments.hatElectroIndex directly instead of in.sounds[3].
					// The mute flag and offset for part 3 still apply.
					if (step3b % 8 == 0 || step3b % 8 == 1 || step3b % 8 == 3 || step3b % 8 == 4 || step3b % 8 == 5)
						if (BackingTrack.shuffle) sendDrum(3, Instruments.hatElectroIndex, 8, 0.6f - (0.1f * (globalStep % 2)));
					if (step3b % 8 == 0)
						playDrumOffset(0, in.sounds[0], 8);
					if (step3b % 8 == 2)
						sendDrum(0, in.sounds[0], 8, 0.8f);
					if (step3b % 8 == 4)
						sendDrum(1, in.sounds[1], 0, 0.8f);
					if (step3b % 8 == 7 && step3b % 32 != 31 && BackingTrack.shuffle)
						sendDrum(1, in.sounds[1], 0, 0.8f);					
					if (step3b % 16 == 0 && BackingTrack.shuffle)
						sendDrum(2, in.sounds[2], 8, 0.4f);
					if (step3b % 32 == 30)
						sendDrum(0, in.sounds[0], 8, 0.8f);
				}
				
			}
			break;
			

			
		case 2012: // Panda
			if (in.silent) {
				if (step3b > previousStep2Global) {
					if ((step3b % 4) == 0)
						playDrumOffset(0, in.sounds[0], 8); 
					else if ((step3b % 2) == 0 && BackingTrack.shuffle)
						playDrumOffset(0, in.sounds[0], 8); 
					if ((step3b % 16) == 15)
						sendDrum(0, in.sounds[0], 8, 0.5f);
				}
			}
			break;
			
		case 2013: // Turkish...
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// Turkish counts 12 half-beats, two 3/4 bars. Every position that is not an
					// accent plays a soft low bongo at offset 10 instead.
					if (step3b % 12 == 0 || (step3b % 6 == 3))
						playDrumOffset(0, in.sounds[0], 0);
					else 
						sendDrum(0, Instruments.bongoLowIndex, 10, 0.3f);
					if (step3b % 12 == 6 || (step3b % 6 == 5))
						sendDrum(0, in.sounds[0], 0, 0.6f);
					if (step3b % 12 == 0 || step3b % 12 == 6)
						sendDrum(1, in.sounds[1], 0, 0.2f);
					if (step3b % 12 == 9) 
						sendDrum(1, in.sounds[1], 2, 0.2f);
					if (step3b % 2 == 0)
						sendDrum(2, in.sounds[2], 8, 0.1f);	
					if (step3b % 2 == 1)
						sendDrum(2, in.sounds[2], 8, 0.05f);	
					// An offset of -8 goes into the pitch through sendDrum, so this crash sounds
					// below the other parts.
					if ((step3b % 12) == 0 || (step3b % 24) == 10)
						if (BackingTrack.shuffle)  sendDrum(3, in.sounds[3], -8, 0.25f);	
 				}
				
			}
			break;
		
		case 2014: // Disco 60s
			if (in.silent) {
				if (step3b > previousStep2Global) {
					if (step3b % 8 == 2 && BackingTrack.shuffle)
						playDrumOffset(1, in.sounds[1], 4);
					if (step3b % 64 == 58 && !BackingTrack.shuffle)
						playDrumOffset(1, in.sounds[1], 4);
					if (step3b % 8 == 4)
						playDrumOffset(1, in.sounds[1], 4);
					if (step3b % 8 == 0 && !BackingTrack.shuffle)
						playDrumOffset(0, in.sounds[0], 0);
					if (step3b % 4 == 0 && BackingTrack.shuffle)
						playDrumOffset(0, in.sounds[0], 0);
					if (step3b % 32 == 30 && !BackingTrack.shuffle)
						playDrumOffset(0, in.sounds[0], 0);
					if (step3b % 4 == 2 && step3b % 64 != 62)
						sendDrum(2, in.sounds[2], 0, 0.5f);
				}
			}
			break;
			
		case 2015: // Disco 70s
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// A fill on the last three half-beats of each 32, and of each 64, with the
					// offset rising from 1 to 3. For example step3b 94: 94 % 64 = 30 is not above
					// 60, and 94 % 32 = 30 is above 28, so the offset is 2.
					if (step3b % 64 > 64 - 4) 
						sendDrum(1, in.sounds[1], step3b % 64 - 60, 0.8f);	
					else if (step3b % 32 > 32 - 4)
						sendDrum(1, in.sounds[1], step3b % 32 - 28, 0.8f);
					
					if (shuffle && (step3b % 128 == 21 || step3b % 128 == 29 || step3b % 128 == 97 || step3b % 128 == 61)) sendDrum(1, in.sounds[1], -30, 0.8f);
					if (shuffle && (step3b % 128 == 21 || step3b % 128 == 29 || step3b % 128 == 77 || step3b % 128 == 69)) sendDrum(1, in.sounds[1], -15, 0.8f);
					if (step3b % 4 == 0) sendDrum(0, in.sounds[0], 0, 1.0f);
					if (step3b % 8 == 4) sendDrum(2, in.sounds[2], 3, 0.8f);
					if (shuffle && (step3b % 8 == 7)) sendDrum(2, in.sounds[2], 3, 0.8f);
					if (!shuffle && (step3b % 32 == 31)) sendDrum(2, in.sounds[2], 3, 0.8f);
					if (step3b % 32 == 14) sendDrum(0, in.sounds[0], 0, 1.0f);
					if (step3b % 2 == 0) sendDrum(3, in.sounds[3], 0, 0.7f);
				}
					
			}
			break;
		
		case 2016: // Disco 80s
			if (in.silent) {
				if (step3b > previousStep2Global) {
					if (step3b % 64 > 64 - 4) 
						sendDrum(1, in.sounds[1], step3b % 64 - 60, 0.8f);	
					else if (step3b % 32 > 32 - 4)
						sendDrum(1, in.sounds[1], step3b % 32 - 28, 0.8f);

					if (step3b % 16 == 13) sendDrum(2, in.sounds[2], 8, 0.8f);
					if (shuffle && step3b % 16 == 15) sendDrum(2, in.sounds[2], 8, 0.8f);
					if (shuffle && step3b % 4 == 2) sendDrum(2, in.sounds[2], 8, 0.8f);
					// This else-if chain plays exactly one of these four on each half-beat, in
					// order: the shuffle accent, the kick on every whole beat, the soft hat on the
					// other even positions, or the loud hat on odd positions.
					if (shuffle && step3b % 32 == 2) sendDrum(4, in.sounds[4], 0, 0.8f); else
					if (step3b % 4 == 0) sendDrum(0, in.sounds[0], 0, 1.0f); else
					if (step3b % 2 == 0) sendDrum(3, in.sounds[3], 8, 0.3f);
					else sendDrum(3, in.sounds[3], 8, 0.7f);

				}
			}
			break;
			
		case 2017: // Jazz
			if (in.silent) {
				// Jazz runs on thirds of a beat, so 6 steps are two beats. The ride volume 0.5 -
				// 0.1 * (step6 % 3) goes 0.5, 0.4, 0.3 across each beat.
				if (step6 > previousStep6) {
					if ((step6 % 6) == 0 || (step6 % 6) == 3 || (step6 % 6) == 5 || BackingTrack.shuffle)
						sendDrum(1, in.sounds[1], 8, 0.5f - (0.1f*(step6 % 3)));
					if ((step6 % 6) == 0 || (step6 % 6) == 2)
						sendDrum(0, in.sounds[0], 0, 0.8f);
					if ((step6 % 6) == 3)
						sendDrum(2, in.sounds[2], 8, 0.8f);
					if ((step6 % 6) == 5)
						sendDrum(2, in.sounds[2], 8, 0.6f);
					if (step6 % 24 == 22)
						sendDrum(2, in.sounds[2], 8, 0.6f);
				}
			}
			break;
			
		case 2018: // Jazz Soft
			if (in.silent) {
				if (step6 > previousStep6) {
					// Same third-of-a-beat grid as Jazz. The kick is softer and plays only every
					// 12 steps, which is four beats.
					if ((step6 % 6) == 3 || (step6 % 6) == 5 || (step6 % 6) == 0)
						sendDrum(1, in.sounds[1], 8, 0.5f - (0.1f*(step6 % 3)));
					if ((step6 % 12) == 0)
						sendDrum(0, in.sounds[0], 8, 0.3f);
					if ((step6 % 12) == 6)
						playDrumOffset(2, in.sounds[2], 8);
					if ((step6 % 6) == 3 && BackingTrack.shuffle)
						sendDrum(3, in.sounds[3], 8, 0.4f);
					if (step6 % 24 == 20)
						sendDrum(0, in.sounds[0], 8, 0.3f);
				}
			}
			break;
			
		
		case 2019: // Rhumba
			if (in.silent) {
				if (step3b > previousStep2Global) {
					if (step3b % 64 == 0 || step3b % 64 == 62) 
						sendDrum(3, in.sounds[3], 0, 0.25f);
					if (step3b % 2 == 0) 
						sendDrum(1, in.sounds[1], 10, 0.4f);
					if (BackingTrack.shuffle && step3b % 2 == 1) 
						sendDrum(1, in.sounds[1], 10, 0.3f);
					if (step3b % 4 == 0)
						sendDrum(0, in.sounds[0], 0, 1.0f);
					if (step3b % 4 == 3) 
						sendDrum(0, in.sounds[0], 0, 0.8f);
					// The part 2 snare plays positions 0, 3, 7, 10 and 12 of each 16 half-beats.
					if (step3b % 16 == 0 || step3b % 16 == 3 || step3b % 16 == 7 || step3b % 16 == 10 || step3b % 16 == 12)
						sendDrum(2, in.sounds[2], 0, 0.5f);
				}
			}
			break;
			
		case 2020: // Calm
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// Kick
					if (step3b % 8 == 0 || step3b % 32 == 31)
						playDrumOffset(0, in.sounds[0], 8);
					if (step3b % 8 == 3) 
						sendDrum(0, in.sounds[0], 8, 0.8f);
					if (!BackingTrack.shuffle && step3b % 8 == 4) 
						sendDrum(1, in.sounds[1], 2, 0.3f);
					if (BackingTrack.shuffle && (step3b % 8 == 2 || step3b % 8 == 6)) 
						sendDrum(1, in.sounds[1], 2, 0.3f);
				}
			}
			break;
			
		case 2021: // March
			if (in.silent) {
				if (step3b > previousStep2Global) {
					// March uses 16 half-beats, two bars. The snare on part 2 and the roll on part
					// 1 alternate, and the crash on part 3 plays once every 64.
					if (step3b % 16 == 2 || (step3b % 16) == 6)
						playDrumOffset(2, in.sounds[2], 8);
					if (BackingTrack.shuffle && ((step3b % 16) == 3 || (step3b % 16) == 7)) 
						sendDrum(2, in.sounds[2], 8, 0.8f);
					if (!BackingTrack.shuffle && ((step3b % 16) == 0 || (step3b % 16) == 4))
						playDrumOffset(1, in.sounds[1], 0);
					if (BackingTrack.shuffle && ((step3b % 8) == 0 || (step3b % 8) == 4))
						playDrumOffset(1, in.sounds[1], 0);
					if ((step3b % 16) == 8) 
						playDrumOffset(1, in.sounds[1], 0);
					if (step3b % 16 == 10 || step3b % 16 == 12)
						playDrumOffset(2, in.sounds[2], 8);
					if (step3b % 32 == 31) 
						playDrumOffset(2, in.sounds[2], 8);
					if (step3b % 64 == 32) 
						playDrumOffset(3, in.sounds[3], 0);
				}
			}
			break;
			
		case 2000:
			
		default:
			break;
			
		}
	}

	
	/**
	 * Shorthand for sendBass at full pattern volume. The result is still scaled by bassVolume.
	 */
	private static void playBass(int part, int sound, int pitch) {
		sendBass(part, sound, pitch, 1f);
	}
		
	private static void sendBass(int part, int sound, int pitch, float volume) {
		// The pattern volume is multiplied by the user's bass volume. For example 0.7 * 0.5 gives
		// 0.35, and the recording gets the same product.
		float newVolume = volume * bassVolume;
		AppUtils.log("Sending bass with " + volume + " and " + bassVolume + " making " + newVolume);
		// Bass voices use ids 2371 and up (part + 2370), kept apart from the drum ids at 1240 and
		// up. The live pitch includes the transpose, but the recorded pitch does not.
		midiSender.play(SoundThread.JobType.PLAY, part + 2000 + 370, newVolume, Instruments.instruments.get(sound), Instruments.instruments.get(0),
				pitch + Keyboard.instance.getTranspose(), 0, 0, 0, 0, 50, 50, 50, 50);
		if (recorder.isRecording()) recorder.recordAction(SoundThread.JobType.PLAY, part + 2000 + 370, volume * bassVolume, Instruments.instruments.get(sound), Instruments.instruments.get(0),
				pitch, 0, 0, 0, 0, 50, 50, 50, 50);
	}
	
	/**
	 * Sends a STOP for the same voice id that sendBass uses for this part, so it ends whatever
	 * note that part holds. While recording, the stop is recorded too.
	 */
	private static void stopBass(int part) {
		midiSender.play(SoundThread.JobType.STOP, part + 2000 + 370, 0, Instruments.instruments.get(0), Instruments.instruments.get(0),
				0, 0, 0, 1, 0, 50, 50, 70, 50);
		if (recorder.isRecording()) recorder.recordAction(SoundThread.JobType.STOP, part + 2000 + 370, 0, Instruments.instruments.get(0), Instruments.instruments.get(0),
				0, 0, 0, 1, 0, 50, 50, 70, 50);
	}
	
	/**
	 * Both helpers call sendDrum at full pattern volume, with no offset or with the given offset.
	 */
	private static void playDrum(int part, int sound) {
		sendDrum(part, sound, 0, 1);
	}
	private static void playDrumOffset(int part, int sound, int offset) {
		sendDrum(part, sound, offset, 1);
	}
	
	/**
	 * getSortOrder() is used as an index into drums for the mute flag and offset, so it must be in
	 * 0 to 21. The pitch is the call's offset plus the transpose plus that style's offset for the
	 * part. For example part 2 gets voice id 1250.
	 */
	private static void sendDrum(int part, int sound, int offset, float volume) {		
		if (!drums[Keyboard.instance.getSortOrder()].muted[part])
		{
			// Drum parts use ids spaced 5 apart (part*5 + 1240), so no two parts share an id. The
			// recording leaves out the transpose, matching sendBass.
			midiSender.play(SoundThread.JobType.PLAY, part * 5 + 1000 + 240, volume * drumVolume, Instruments.instruments.get(sound), Instruments.instruments.get(0),
					offset + Keyboard.instance.getTranspose() + drums[Keyboard.instance.getSortOrder()].offsets[part], 0, 0, 0, 0, 50, 50, 50, 50);
			if (recorder.isRecording()) recorder.recordAction(SoundThread.JobType.PLAY, part * 5 + 1000 + 240, volume * drumVolume, Instruments.instruments.get(sound), Instruments.instruments.get(0),
					offset + drums[Keyboard.instance.getSortOrder()].offsets[part], 0, 0, 0, 0, 50, 50, 50, 50);
		}	
	}
	
	/**
	 * Filled by init, indices 0 to 21. findDrumIndex and sendDrum index into it.
	 */
	public static Style drums[];
	public static int drumPart = 0;
	/**
	 * Filled by init with eighteen styles, indices 0 to 17.
	 */
	public static Style bass[];
	/**
	 * Set by init once the drum bitmap loads, and left null if it fails.
	 */
	static Bitmap drumImages[];
	
    /**
     * Must be called before playback starts, because sendBass, stopBass and sendDrum call both
     * objects without null checks.
     */
    public static void setPlayers(SoundThread player, EventRecorder recorder) {
    	midiSender = player;
    	BackingTrack.recorder = recorder;
    }
	
	
	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * Set when a loop thread is created and cleared by that thread as it exits. startPlayback only
	 * starts a new thread once it is null.
	 */
	private static volatile Thread playThread = null;
	
	// Sound used for all bass parts
	public static int bassChannel = Instruments.fingerBassIndex;
		
	/**
	 * Acts only when midiMan is not recording, and when nothing is playing or the thing playing is
	 * an earlier preview. Styles with previewRes 0 are skipped. Any exception from loading or
	 * playing is caught and ignored.
	 */
	public static void preview(Style style, final EventRecorder midiMan) {
		if (!midiMan.isRecording() && (!midiMan.playing.get() || previewing)) {
			midiMan.stopRecording();
			if (style.previewRes > 0) try {
			    midiMan.loadFromUri(Keyboard.instance.getAppContext(), "", "", style.previewRes);
			    previewing = true;
			    midiMan.playWithVolume(new Runnable() {
		                    // Callback after playing
		                    @Override
		                    public void run() {
		                        previewing = false;
		                    }
		                }, null, false, null, 0.9f);
			} catch (Exception e) { }
		}
	}


	/**
	 * If not running, start new thread
	 */
	public static void startPlayback(final float newSpeed, BackingTrack.Style drumIn, BackingTrack.Style bassIn, float newDrumVolume, float newBassVolume, final long startOffset) {
		// The styles, speed and volumes are stored before the thread check, so they are kept even
		// when no new thread is started.
		AppUtils.log("Backing: Start thread if not null");
		lastDrums = drumIn;
		lastBass = bassIn;
		speed = newSpeed;
		bassVolume = newBassVolume;
		drumVolume = newDrumVolume;
		
		// The loop thread keeps these two references. Changing lastDrums or lastBass later has no
		// effect until the loop is restarted, which is why the setters restart it.
		final BackingTrack.Style drums = drumIn;
		final BackingTrack.Style bass = bassIn;

		// A new thread starts only when the previous loop has exited and cleared playThread. A loop
		// just stopped (setDrum, setBass, setSpeed restart at once) finishes its last pass first.
		Thread stopped = playThread;
		if (stopped != null && !running) try { stopped.join(); } catch (InterruptedException e) { }
		if (playThread == null && !running) {
			AppUtils.log("Backing: Starting thread really");
			running = true;
			playThread = new Thread() {				
				public void run() {
					// Moves the start time back by startOffset milliseconds, so the counters carry
					// on from where the earlier loop stopped.
					startTime = AppUtils.elapsedRealtime() - startOffset;
					int previousStep6 = -1;
					int previousStepGlobal;
					int previousStep2;
					// When resuming, both previous counters are set 50 above the current step, so
					// the step check fails on the first pass and no note fires. After that the
					// real values take over. For example, at 10.4 s and 120 bpm the step is 20 and
					// the previous value 70, so the next note is at step 21. previousStep6 starts
					// at -1, so the Jazz styles still play on that first pass.
					if (startOffset > 0) {
						float seconds = (AppUtils.elapsedRealtime() - startTime) / 1000f;
						previousStepGlobal = (int) (seconds * newSpeed / 60f) + 50;
						previousStep2 = (int) (seconds * newSpeed / 60f * 2f) + 50;
					} else {
						previousStep2 = -1;
						previousStepGlobal = -1;
					}
					int previousStep4 = -1;
					
					// Reads the clock on every pass without sleeping, so a step fires on the first
					// pass after its boundary is crossed.
					while (running) {
						float seconds = (AppUtils.elapsedRealtime() - startTime) / 1000f;
						// For example at 120 bpm after 1.3 s: step = 2, step2 = 5, step4 = 10 and
						// step6 = 7, each truncated from 2.6, 5.2, 10.4 and 7.8.
						int step = (int) (seconds * newSpeed / 60f);
						int step2 = (int) (seconds * newSpeed / 60f * 2f);
						int step4 = (int) (seconds * newSpeed / 60f * 4f);
						int step6 = (int) (seconds * newSpeed / 60f * 3f);
						
						// Drums run before bass on each pass, and both get the same current and
						// previous values.
						playDrumPattern(step, step2, step4, step6, previousStepGlobal, previousStep2, previousStep4, previousStep6, drums);
						playBassPattern(step, step2, previousStepGlobal, previousStep2, step6, previousStep6, bass, drums);
						
						// The previous values are updated only after both pattern calls, so each
						// step counts as new for exactly one pass.
						previousStep6 = step6;
						previousStep4 = step4;						
						previousStep2 = step2;
						previousStepGlobal = step;
					}
					// Clearing this lets the next startPlayback create a new thread, after its
					// join returns.
					playThread = null;				
				}
			};
			// Starts the thread just created. The loop reads running, which was set to true above
			// before the thread existed.
			if (playThread != null && !playThread.isAlive()) playThread.start();
		}
	}
	/**
	 * Only clears the running flag. The loop thread finishes its current pass and exits later, and
	 * this method does not wait for it. With flushNotes, bass parts 1 to 3 are stopped. The
	 * setters pass false, so held bass notes carry on across a restart.
	 */
	public static void stopPlayback(boolean flushNotes) {
		running = false;
		if (flushNotes) {
			stopBass(1);
			stopBass(2);
			stopBass(3);
		}
	}
}
