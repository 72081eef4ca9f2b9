/*
 * Drives the keyboard's small status display: it keeps a current Mode, draws that mode's content
 * onto the widget's canvas, and turns presses on its up, down, OK, edit, left and right buttons
 * into changes of the shared settings in Keyboard.instance and BackingTrack. setMode hides all six
 * control buttons and shows those the new mode uses, reloads the recording lists for PLAY and
 * EDIT, and for SAVED, KEYBOARDTYPE and REDIT posts a delayed return to INSTRUMENT. drawDisplay
 * lazily runs initDisplay and then layoutButtons, and refreshes the main button's image whenever
 * the mode differs from the one it last drew. selectPrevious, selectNext, onOkPressed and
 * confirmSelection read the mode to decide whether a press steps an instrument, a backing pattern,
 * an effect level or a recording row, or opens a save dialog. showEditDialog and showPitchMenu
 * build pop-ups that write drum and bass choices straight into BackingTrack.
 */
package org.obvibex.keyboard;

import app.ads.PitchClickListener;
import app.popup.AppUtils;
import app.popup.ImageLoader;
import app.popup.PopupDialog;
import app.popup.PopupMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.Pair;

import java.util.ArrayList;

import org.obvibex.keyboardfree.R;

public final class KeyboardDisplay {
   /**
    * Number of delayed clearRunnable posts still waiting. setMode adds one per timed mode it
    * enters, and onModeTimeout takes one away and acts only when none are left, so entering SAVED
    * twice in a row ends the message after the second delay, not the first.
    */
   private int pendingCloses;
   /**
    * Created with no Looper argument, so it posts onto the looper of the thread that builds this
    * display.
    */
   private final Handler handler = new Handler();
   /**
    * A single shared instance, so every delayed post runs the same onModeTimeout.
    */
   private final Runnable clearRunnable;
   private KeyboardWidget keyboardWidget;
   /**
    * Kept only so drawDisplay can hand it back to initDisplay when the images still have to be
    * loaded.
    */
   private EventRecorder recorder;
   public WidgetButton displayOK;
   public WidgetButton displayDown;
   public WidgetButton displayEdit;
   public WidgetButton displayRight;
   public WidgetButton displayLeft;
   public WidgetButton displayUp;
   /**
    * The large button that shows the current instrument, split, dual, bass, drum or edit icon; the
    * six others are the control buttons that setMode hides and shows.
    */
   public WidgetButton displayButton;
   /**
    * Index of the first of the five rows shown in the AFTERRECORDING list; recordingSelected is
    * the highlighted index into filenames.
    */
   private int recordingScroll;
   /**
    * PLAY and EDIT share this scroll position and playSelected, so switching between those two
    * modes keeps the highlighted row.
    */
   private int playScroll;
   private int playSelected;
   private int recordingSelected;
   /**
    * Parallel to filenames: the same index names a recording and holds its URI, and
    * confirmSelection reads both with one index.
    */
   private ArrayList<String> fileUris;
   private ArrayList<String> filenames;
   /**
    * Filled by confirmSelection in EDIT just before pendingAction runs, so that action can read
    * the chosen recording.
    */
   private String selectedUri;
   private String selectedName;
   /**
    * One bass icon per bass index plus one extra entry. drawDisplay treats null here as "not yet
    * initialised" and reruns initDisplay.
    */
   private Bitmap[] bassBitmaps;
   private Bitmap dualBitmap = null;
   private Bitmap splitBitmap = null;
   private Bitmap editBitmap = null;
   private Paint textPaint;
   private Paint boldPaint;
   private Paint mutedPaint;
   private Mode mode;
   /**
    * The mode seen by the last drawDisplay. Starting as NOTLOADED makes the first draw always
    * refresh the main button's image.
    */
   private Mode previousMode;
   /**
    * Installed by setPendingAction; onOkPressed runs it in REDIT and confirmSelection runs it in
    * EDIT after a valid row is chosen.
    */
   private Runnable pendingAction;
   /**
    * Index 0 is "Off". The lists drawn for ROTO and VIBRA start at index 1, and onOkPressed wraps
    * back to 1, so OK never selects "Off".
    */
   private static final String[] rotationNames = {"Off", "Fast", "Slow", "Voice"};
   private static final String[] vibrationNames = {"Off", "Fast", "Slow", "Xtreme", "Voice"};
   private static final String[] fadeNames = {"Off", "On"};
   private static final String[] echoNames = {"Off", "On"};

   /**
    * The lists, names and mode are set before initDisplay because it ends with setMode(getMode()),
    * which reads mode and may read filenames.
    */
   public KeyboardDisplay(KeyboardWidget widget, EventRecorder recorder) {
      this.fileUris = new ArrayList<>();
      this.filenames = new ArrayList<>();
      this.selectedName = "";
      this.selectedUri = "";
      this.mode = Mode.INSTRUMENT;
      this.previousMode = Mode.NOTLOADED;
      // Bound once here so every later postDelayed in setMode reuses the same Runnable.
      this.clearRunnable = this::onModeTimeout;
      this.initDisplay(widget, recorder);
   }

   // Leaves a temporary mode (saved message, keyboard type, edit hint) once its last timeout has run out.
   private void onModeTimeout() {
      // Only the last pending timeout acts. The mode check means a timeout that fires after the
      // user has moved on to another mode leaves that mode alone.
      if (--this.pendingCloses <= 0) {
         Mode current = this.mode;
         if (current == Mode.SAVED || current == Mode.REDIT || current == Mode.KEYBOARDTYPE) {
            this.setMode(Mode.INSTRUMENT);
            this.keyboardWidget.postInvalidate();
         }
      }
   }

   /**
    * Clamps the index into the table instead of failing: -2 gives "Off" at index 0, 9 gives
    * "Voice", the last entry.
    */
   public final String getVibrationName(int index) {
      if (index <= 0) {
         index = 0;
      } else if (index >= vibrationNames.length) {
         index = vibrationNames.length - 1;
      }

      return vibrationNames[index];
   }

   /**
    * Same clamping as getVibrationName: 4 or more gives "Voice", index 3.
    */
   public final String getRotationName(int index) {
      if (index <= 0) {
         index = 0;
      } else if (index >= rotationNames.length) {
         index = rotationNames.length - 1;
      }

      return rotationNames[index];
   }

   /**
    * Clamped to 0 or 1, so any positive index gives "On".
    */
   public final String getFadeName(int index) {
      if (index <= 0) {
         index = 0;
      } else if (index >= fadeNames.length) {
         index = fadeNames.length - 1;
      }

      return fadeNames[index];
   }

   /**
    * Loads every bitmap, builds the seven buttons, fills the drum and bass icon tables, reapplies
    * the mode, then creates the three text paints. layoutButtons has to run afterwards to give the
    * buttons bounds and the paints a text size.
    */
   public final void initDisplay(KeyboardWidget widget, EventRecorder recorder) {
      this.recorder = recorder;
      AppUtils.log("Creating new Display...");
      this.keyboardWidget = widget;

      try {
         this.dualBitmap = ImageLoader.loadBitmap(widget.getContext(), R.drawable.dualmode);
         this.editBitmap = ImageLoader.loadBitmap(widget.getContext(), R.drawable.edit);
         this.splitBitmap = ImageLoader.loadBitmap(widget.getContext(), R.drawable.splitmode);
         Context context = widget.getContext();
         // The main button starts with the icon of the instrument numbered
         // Keyboard.instance.getSampleSize().
         this.setDisplayButton(new WidgetButton(Instruments.instruments.get(Keyboard.instance.getSampleSize()).getIcon()));
         this.setDisplayUp(new WidgetButton(ImageLoader.loadBitmap(context, R.drawable.displayup)));
         this.setDisplayOK(new WidgetButton(ImageLoader.loadBitmap(context, R.drawable.displayok)));
         this.setDisplayEdit(new WidgetButton(ImageLoader.loadBitmap(context, R.drawable.displayedit)));
         this.setDisplayDown(new WidgetButton(ImageLoader.loadBitmap(context, R.drawable.displaydown)));
         this.setDisplayLeft(new WidgetButton(ImageLoader.loadBitmap(context, R.drawable.displayleft)));
         this.setDisplayRight(new WidgetButton(ImageLoader.loadBitmap(context, R.drawable.displayright)));
         Bitmap drumsBitmap = ImageLoader.loadBitmap(context, R.drawable.instrumentdrums);
         // The drum image table is shared through BackingTrack. Entries 1 to drums.length - 1 get
         // the one drum icon, matching the range that selectPrevious and selectNext step the drum
         // index through.
         BackingTrack.drumImages = new Bitmap[BackingTrack.drums.length + 1];
         int drumCount = BackingTrack.drums.length;
         for (int i = 1; i < drumCount; i++) {
            BackingTrack.drumImages[i] = drumsBitmap;
         }

         Bitmap bassBitmap = ImageLoader.loadBitmap(context, R.drawable.instrumentbasspart);
         // Every bass entry, index 0 and the extra last slot included, shares the same icon, so
         // any bass index from selectPrevious or selectNext has an image.
         int bassCount = BackingTrack.bass.length + 1;
         Bitmap[] bitmaps = new Bitmap[bassCount];
         for (int i = 0; i < bassCount; i++) {
            bitmaps[i] = bassBitmap;
         }

         // Assigned only after both tables are built. If anything above throws, bassBitmaps stays
         // null and the next drawDisplay tries initDisplay again.
         this.bassBitmaps = bitmaps;
         // Reapplies the current mode now that the buttons exist. setMode hides and shows them,
         // so it throws while they are unset.
         this.setMode(this.getMode());
      } catch (Exception e) {
         AppUtils.log("Display Init: Error: Cannot load display images.");
         AppUtils.logStackTrace(e);
      }

      // Dark gray centered text for normal labels. Its color also fills the highlight rectangle
      // behind a selected row.
      this.textPaint = new Paint();
      Paint paint = this.textPaint;
      paint.setColor(Color.rgb(60, 60, 60));
      paint.setTypeface(Keyboard.instance.getStandardFont());
      paint.setTextAlign(Paint.Align.CENTER);
      // Same color and alignment as textPaint, in the bold face of the standard font, for titles
      // and level numbers.
      this.boldPaint = new Paint();
      paint = this.boldPaint;
      paint.setColor(Color.rgb(60, 60, 60));
      paint.setTypeface(Typeface.create(Keyboard.instance.getStandardFont(), Typeface.BOLD));
      paint.setTextAlign(Paint.Align.CENTER);
      // Lighter gray text, used for the selected row so it reads on top of the dark highlight
      // rectangle.
      this.mutedPaint = new Paint();
      paint = this.mutedPaint;
      paint.setColor(Color.rgb(148, 150, 148));
      paint.setTypeface(Keyboard.instance.getStandardFont());
      paint.setTextAlign(Paint.Align.CENTER);
   }

   /**
    * The left-hand step. In selection modes it moves one entry back and wraps, in effect modes it
    * lowers the level, and in the recording lists it moves the highlight one row down (to a higher
    * index). The widget is redrawn at the end in every case.
    */
   public final void selectPrevious() {
      Mode current = this.mode;
      Keyboard.SettingsLoader settings;
      // wraps counts returns to the last index; after the third the loops stop, as in selectNext.
      int wraps = 0;
      // SPLIT2 steps counterB, the second instrument of the split, backward over available
      // instruments. With 5 loaded, counterB 1 becomes 0, wraps to 5 and counts one wrap; if 5 is
      // unavailable it keeps going to 4.
      if (current == Mode.SPLIT2) {
         do {
            settings = Keyboard.instance;
            settings.setCounterB(settings.getCounterB() - 1);
            if (settings.getCounterB() < 1) {
               settings.setCounterB(Instruments.loader.getLoadedCount());
               ++wraps;
            }
         } while (!Instruments.instruments.get(settings.getCounterB()).isAvailable() && wraps <= 2);

         this.getDisplayButton().setImage(this.splitBitmap);
         this.mode = Mode.SPLIT2;
      } else if (current == Mode.DUAL) {
         settings = Keyboard.instance;
         if (settings.getSelectedCount() == Instruments.guitarIndex) {
            // When leaving the instrument at Instruments.guitarIndex, the time since getGuitarStart
            // is added to getGuitarTime. The clock restarts below when that instrument is
            // selected again.
            settings.setGuitarTime(settings.getGuitarTime() + (AppUtils.elapsedRealtime() - settings.getGuitarStart()));
         }

         // Instrument indices are 1-based, and stepping below 1 wraps to getLoadedCount().
         do {
            settings = Keyboard.instance;
            settings.setSelectedCount(settings.getSelectedCount() - 1);
            if (settings.getSelectedCount() < 1) {
               settings.setSelectedCount(Instruments.loader.getLoadedCount());
               ++wraps;
            }
         } while (!Instruments.instruments.get(settings.getSelectedCount()).isAvailable() && wraps <= 2);

         if (settings.getSelectedCount() == Instruments.guitarIndex) {
            settings.setGuitarStart(AppUtils.elapsedRealtime());
         }

         this.getDisplayButton().setImage(this.dualBitmap);
         this.mode = Mode.DUAL;
      } else if (current == Mode.DRUMS) {
         do {
            settings = Keyboard.instance;
            settings.setSortOrder(settings.getSortOrder() - 1);
            if (settings.getSortOrder() < 1) {
               settings.setSortOrder(BackingTrack.drums.length - 1);
            }
         } while (!BackingTrack.drums[settings.getSortOrder()].silent);

         BackingTrack.setDrum(BackingTrack.drums[settings.getSortOrder()]);
         this.getDisplayButton().setImage(BackingTrack.drumImages[settings.getSortOrder()]);
      } else if (current == Mode.BASS) {
         settings = Keyboard.instance;
         settings.setIconCount(settings.getIconCount() - 1);
         if (settings.getIconCount() < 1) {
            settings.setIconCount(BackingTrack.bass.length - 1);
         }

         BackingTrack.setBass(BackingTrack.bass[settings.getIconCount()]);
         WidgetButton button = this.getDisplayButton();
         Bitmap[] bitmaps = this.bassBitmaps;
         button.setImage(bitmaps[settings.getIconCount()]);
      } else if (current != Mode.INSTRUMENT && current != Mode.SPLIT1) {
         // In SAVED the arrow dismisses the message and shows the main instrument again.
         if (current == Mode.SAVED) {
            this.getDisplayButton().setImage(Instruments.instruments.get(Keyboard.instance.getSampleSize()).getIcon());
            this.mode = Mode.INSTRUMENT;
         } else if (current == Mode.ECHO) {
            // Levels move in steps of 10 with a floor of 10: 30 becomes 20, and 10 stays 10.
            // drawDisplay shows level / 10, so the lowest shown value is 1.
            settings = Keyboard.instance;
            if (settings.getEchoLevel() > 10) {
               settings.setEchoLevel(settings.getEchoLevel() - 10);
            } else {
               settings.setEchoLevel(10);
            }
         } else if (current == Mode.VIBRA) {
            settings = Keyboard.instance;
            if (settings.getVibrationLevel() > 10) {
               settings.setVibrationLevel(settings.getVibrationLevel() - 10);
            } else {
               settings.setVibrationLevel(10);
            }
         } else if (current == Mode.ROTO) {
            settings = Keyboard.instance;
            if (settings.getRotationLevel() > 10) {
               settings.setRotationLevel(settings.getRotationLevel() - 10);
            } else {
               settings.setRotationLevel(10);
            }
         } else if (current == Mode.FADE) {
            // Fade moves in steps of 5 with a floor of 5, and drawDisplay shows level / 5, so 5
            // shows as 1.
            settings = Keyboard.instance;
            if (settings.getFadeLevel() > 5) {
               settings.setFadeLevel(settings.getFadeLevel() - 5);
            } else {
               settings.setFadeLevel(5);
            }
         } else if (current != Mode.PLAY && current != Mode.EDIT) {
            // Moves the highlight toward the end of the list, stopping at the last entry. Once it
            // passes the fifth visible row the view scrolls by one: with scroll 0 and selected now
            // 5, 5 > 0 + 4, so scroll becomes 1 and rows 1 to 5 are shown.
            if (current == Mode.AFTERRECORDING) {
               if (this.recordingSelected < this.filenames.size() - 1) {
                  this.recordingSelected++;
               }

               int selected = this.recordingSelected;
               int scroll = this.recordingScroll;
               if (selected > scroll + 4) {
                  this.recordingScroll = scroll + 1;
               }
            }
         } else {
            // PLAY and EDIT land here and share playSelected and playScroll, with the same
            // five-row scrolling as the AFTERRECORDING list.
            if (this.playSelected < this.filenames.size() - 1) {
               this.playSelected++;
            }

            int selected = this.playSelected;
            int scroll = this.playScroll;
            if (selected > scroll + 4) {
               this.playScroll = scroll + 1;
            }
         }
      } else {
         // INSTRUMENT and SPLIT1 step the main instrument. The guitar clock is stopped and
         // restarted exactly as in the DUAL branch.
         settings = Keyboard.instance;
         if (settings.getSampleSize() == Instruments.guitarIndex) {
            settings.setGuitarTime(settings.getGuitarTime() + (AppUtils.elapsedRealtime() - settings.getGuitarStart()));
         }

         do {
            settings = Keyboard.instance;
            settings.setSampleSize(settings.getSampleSize() - 1);
            if (settings.getSampleSize() < 1) {
               settings.setSampleSize(Instruments.loader.getLoadedCount());
               ++wraps;
            }
         } while (!Instruments.instruments.get(settings.getSampleSize()).isAvailable() && wraps <= 2);

         if (settings.getSampleSize() == Instruments.guitarIndex) {
            settings.setGuitarStart(AppUtils.elapsedRealtime());
         }

         // Starts a background sample load if needed and sets the icon. Assigning INSTRUMENT here
         // also ends SPLIT1.
         this.selectInstrument(settings.getSampleSize());
         this.mode = Mode.INSTRUMENT;
      }

      this.keyboardWidget.invalidate();
   }

   /**
    * The right-hand step, mirroring selectPrevious. Selection modes move one entry forward and
    * wrap, levels rise, and the recording lists move the highlight one row up (to a lower index).
    * After three wraps without finding an available entry, the settings are saved.
    */
   public final void selectNext() {
      // With no instruments loaded, nothing is stepped or redrawn; the method only saves settings.
      if (Instruments.loader.getLoadedCount() == 0) {
         Keyboard.instance.saveSettings("", false);
      } else {
         Mode current = this.mode;
         int wraps;
         Keyboard.SettingsLoader settings;
         // Forward walk over counterB: above getLoadedCount() it wraps to 1. The loop ends on the
         // first available instrument, or after the third wrap on whatever index it reached.
         if (current == Mode.SPLIT2) {
            wraps = 0;
            while (true) {
               settings = Keyboard.instance;
               settings.setCounterB(settings.getCounterB() + 1);
               if (settings.getCounterB() > Instruments.loader.getLoadedCount()) {
                  settings.setCounterB(1);
                  ++wraps;
               }

               if (Instruments.instruments.get(settings.getCounterB()).isAvailable() || wraps > 2) {
                  this.getDisplayButton().setImage(this.splitBitmap);
                  break;
               }
            }
         } else if (current == Mode.DUAL) {
            settings = Keyboard.instance;
            if (settings.getSelectedCount() == Instruments.guitarIndex) {
               settings.setGuitarTime(settings.getGuitarTime() + (AppUtils.elapsedRealtime() - settings.getGuitarStart()));
            }

            wraps = 0;
            // Same forward walk for the second instrument of DUAL. With 4 loaded, 4 becomes 5, is
            // above the count and wraps to 1.
            do {
               settings = Keyboard.instance;
               settings.setSelectedCount(settings.getSelectedCount() + 1);
               if (settings.getSelectedCount() > Instruments.loader.getLoadedCount()) {
                  settings.setSelectedCount(1);
                  ++wraps;
               }
            } while (!Instruments.instruments.get(settings.getSelectedCount()).isAvailable() && wraps <= 2);

            this.getDisplayButton().setImage(this.dualBitmap);
            if (settings.getSelectedCount() == Instruments.guitarIndex) {
               settings.setGuitarStart(AppUtils.elapsedRealtime());
            }
         } else if (current == Mode.DRUMS) {
            wraps = 0;
            while (true) {
               settings = Keyboard.instance;
               settings.setSortOrder(settings.getSortOrder() + 1);
               // The drum index goes past the last slot when sortOrder + 1 > drums.length, meaning
               // sortOrder has reached drums.length. It wraps to 1, so index 0 is never chosen.
               if (settings.getSortOrder() + 1 > BackingTrack.drums.length) {
                  settings.setSortOrder(1);
                  ++wraps;
               }

               // Unlike selectPrevious, this walk is bounded: after the third wrap it applies
               // whatever drum index it stopped on.
               if (BackingTrack.drums[settings.getSortOrder()].silent || wraps > 2) {
                  AppUtils.log("PlusPressed: Changing Drums style to " + settings.getSortOrder());
                  BackingTrack.setDrum(BackingTrack.drums[settings.getSortOrder()]);
                  this.getDisplayButton().setImage(BackingTrack.drumImages[settings.getSortOrder()]);
                  break;
               }
            }
         } else if (current == Mode.BASS) {
            settings = Keyboard.instance;
            settings.setIconCount(settings.getIconCount() + 1);
            // With bass.length 4, index 3 becomes 4, then 4 + 1 > 4 wraps it to 1, so indices run
            // from 1 to bass.length - 1.
            if (settings.getIconCount() + 1 > BackingTrack.bass.length) {
               settings.setIconCount(1);
            }

            BackingTrack.setBass(BackingTrack.bass[settings.getIconCount()]);
            WidgetButton button = this.getDisplayButton();
            Bitmap[] bitmaps = this.bassBitmaps;
            button.setImage(bitmaps[settings.getIconCount()]);
            // Resetting wraps keeps the save check at the end from firing for branches that never
            // count wraps.
            wraps = 0;
         } else if (current != Mode.INSTRUMENT && current != Mode.SPLIT1) {
            if (current == Mode.SAVED) {
               this.getDisplayButton().setImage(Instruments.instruments.get(Keyboard.instance.getSampleSize()).getIcon());
               this.mode = Mode.INSTRUMENT;
            } else if (current == Mode.VIBRA) {
               settings = Keyboard.instance;
               // Levels rise by 10 with a ceiling of 100 (90 becomes 100, 100 stays 100). Fade
               // uses steps of 5 with a ceiling of 95.
               if (settings.getVibrationLevel() < 100) {
                  settings.setVibrationLevel(settings.getVibrationLevel() + 10);
               } else {
                  settings.setVibrationLevel(100);
               }
            } else if (current == Mode.ROTO) {
               settings = Keyboard.instance;
               if (settings.getRotationLevel() < 100) {
                  settings.setRotationLevel(settings.getRotationLevel() + 10);
               } else {
                  settings.setRotationLevel(100);
               }
            } else if (current == Mode.FADE) {
               settings = Keyboard.instance;
               if (settings.getFadeLevel() < 95) {
                  settings.setFadeLevel(settings.getFadeLevel() + 5);
               } else {
                  settings.setFadeLevel(95);
               }
            } else if (current == Mode.ECHO) {
               settings = Keyboard.instance;
               if (settings.getEchoLevel() < 100) {
                  settings.setEchoLevel(settings.getEchoLevel() + 10);
               } else {
                  settings.setEchoLevel(100);
               }
            } else if (current != Mode.PLAY && current != Mode.EDIT) {
               if (current == Mode.AFTERRECORDING) {
                  // Moves the highlight toward the start of the list. When it goes above the first
                  // visible row, the view scrolls so that row is now the top one.
                  int selected = this.recordingSelected;
                  if (selected > 0) {
                     this.recordingSelected = selected - 1;
                  }

                  selected = this.recordingSelected;
                  if (selected < this.recordingScroll) {
                     this.recordingScroll = Math.max(0, selected);
                  }
               }
            } else {
               int selected = this.playSelected;
               if (selected > 0) {
                  this.playSelected = selected - 1;
               }

               selected = this.playSelected;
               if (selected < this.playScroll) {
                  this.playScroll = Math.max(0, selected);
               }
            }

            wraps = 0;
         } else {
            settings = Keyboard.instance;
            if (settings.getSampleSize() == Instruments.guitarIndex) {
               settings.setGuitarTime(settings.getGuitarTime() + (AppUtils.elapsedRealtime() - settings.getGuitarStart()));
            }

            wraps = 0;
            do {
               settings = Keyboard.instance;
               settings.setSampleSize(settings.getSampleSize() + 1);
               if (settings.getSampleSize() > Instruments.loader.getLoadedCount()) {
                  settings.setSampleSize(1);
                  ++wraps;
               }
            } while (!Instruments.instruments.get(settings.getSampleSize()).isAvailable() && wraps <= 2);

            if (settings.getSampleSize() == Instruments.guitarIndex) {
               settings.setGuitarStart(AppUtils.elapsedRealtime());
            }

            this.selectInstrument(settings.getSampleSize());
            this.mode = Mode.INSTRUMENT;
         }

         this.keyboardWidget.invalidate();
         // Only the SPLIT2, DUAL, DRUMS and main instrument walks count wraps, so only they can
         // lead to this save, and only after they have gone round three times.
         if (wraps > 2) {
            Keyboard.instance.saveSettings("", false);
         }
      }
   }

   /**
    * Handles OK in the three list modes: PLAY toggles playback of the highlighted file, EDIT hands
    * the highlighted file to pendingAction, and AFTERRECORDING asks how to save the take just
    * recorded. In any other mode OK returns to INSTRUMENT. closelist is passed on to every
    * PopupDialog built here.
    */
   public final void confirmSelection(ArrayList<Runnable> closelist) {
      Mode current = this.mode;
      if (current == Mode.PLAY) {
         // Recorder slot 1 is used for playback and slot 0 for recording. If playback is running,
         // OK stops it; otherwise the highlighted file is loaded and played.
         if (this.keyboardWidget.getRecorder()[1].playing.get()) {
            this.keyboardWidget.getRecorder()[1].stopRecording();
         } else {
            try {
               EventRecorder player = this.keyboardWidget.getRecorder()[1];
               // The file is found both by a path under external storage (its name plus ".sav")
               // and by its stored URI. An index outside the lists throws inside the try and is
               // only logged.
               player.loadFromUri(
                  this.keyboardWidget.getContext(),
                  Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + this.filenames.get(this.playSelected) + ".sav",
                  this.fileUris.get(this.playSelected),
                  -1
               );
               EventRecorder playback = this.keyboardWidget.getRecorder()[1];
               Runnable onFinished = () -> {
               };
               // Plays with an empty finish callback, repeating when loop mode is on, and keeps
               // the screen on while the widget runs this recorder.
               boolean loopMode = Keyboard.instance.isLoopMode();
               playback.play(onFinished, null, loopMode, this.keyboardWidget);
               this.keyboardWidget.setKeepScreenOn(true);
               this.keyboardWidget.startRecorder(this.keyboardWidget.getRecorder()[1]);
            } catch (Exception e) {
               AppUtils.log("OK Pressed: " + e.getMessage());
            }
         }
      } else if (current == Mode.EDIT) {
         int selected = this.playSelected;
         // The bounds check rejects the -1 that setMode leaves in playSelected when the list is
         // empty.
         if (selected > -1 && selected < this.filenames.size()) {
            this.selectedName = this.filenames.get(this.playSelected);
            this.selectedUri = this.fileUris.get(this.playSelected);
            Runnable action = this.pendingAction;
            if (action != null) {
               action.run();
            }
         }
      } else if (current == Mode.AFTERRECORDING) {
         // Selecting the last entry, where setMode places the cursor, opens the new-file dialog.
         // Any earlier entry asks whether to overwrite that existing file.
         if (this.recordingSelected < this.filenames.size() - 1) {
            AppUtils.log("Save: OVERWRITING OLD RECORDING");
            Context context = this.keyboardWidget.getContext();
            Keyboard.SettingsLoader settings = Keyboard.instance;
            String title = settings.getResourceString(R.string.RecordingOverwrite);
            String cancelText = settings.getResourceString(R.string.Cancel);
            // Cancelling throws the take away: recording stops, the record button goes inactive
            // and the display returns to INSTRUMENT.
            Runnable onCancel = () -> {
               this.setMode(Mode.INSTRUMENT);
               this.keyboardWidget.getRecorder()[0].stopRecording();
               this.keyboardWidget.getRecordingButton().setActive(false);
            };
            String okText = settings.getResourceString(R.string.OK);
            // Saves over the chosen file's path and URI. Only after a successful save does it stop
            // the recorder and show the timed SAVED message.
            Runnable onOk = () -> {
               String name = this.filenames.get(this.recordingSelected);
               EventRecorder target = this.keyboardWidget.getRecorder()[0];
               String path = "MusicKeyboard/Recordings/" + name + ".sav";
               // A failed save keeps the take and the list, so it is not shown as saved.
               if (!target.saveToFile(path, this.fileUris.get(this.recordingSelected))) {
                  return;
               }
               this.keyboardWidget.getRecorder()[0].stopRecording();
               this.setMode(Mode.SAVED);
               this.keyboardWidget.getRecordingButton().setActive(false);
            };
            new PopupDialog(context, closelist, title, cancelText, onCancel, okText, onOk);
         } else {
            Context context = this.keyboardWidget.getContext();
            EditText nameInput = new EditText(context);
            nameInput.setSingleLine();
            int freeNumber = 0;
            int number = 0;

            // find the first "R<n>" name that is not taken yet
            while (freeNumber == 0) {
               // Tries R1, R2 and so on until no entry matches exactly: with entries "R1" and
               // "R2", 1 and 2 are taken and "R3" is suggested. The comparison is case-sensitive.
               ++number;
               int size = this.filenames.size();
               freeNumber = number;

               for (int i = 0; i < size; i++) {
                  if (("R" + number).equals(this.filenames.get(i))) {
                     freeNumber = 0;
                  }
               }
            }

            nameInput.setText("R" + number);
            // drops every typed or pasted character that is not allowed in file names
            InputFilter filter = (source, start, end, dest, dstart, dend) -> {
               // An empty source is a deletion and passes unchanged.
               if (source.length() == 0) {
                  return null;
               }
               StringBuilder kept = new StringBuilder();
               for (int i = start; i < end; i++) {
                  if ("?:\"*|/\\<>".indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
               }
               // Returning null keeps the text as typed; returning the shorter builder replaces
               // it, so a pasted "a/b" arrives as "ab".
               return kept.length() == end - start ? null : kept;
            };
            // Input is capped at 13 characters. The second filter inspects every character of each
            // inserted text.
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13), filter});
            Context dialogContext = this.keyboardWidget.getContext();
            Keyboard.SettingsLoader settings = Keyboard.instance;
            String title = settings.getResourceString(R.string.SaveRecordingAS);
            String cancelText = settings.getResourceString(R.string.Cancel);
            Runnable onCancel = () -> {
               this.setMode(Mode.INSTRUMENT);
               this.keyboardWidget.getRecorder()[0].stopRecording();
               this.keyboardWidget.getRecordingButton().setActive(false);
            };
            String okText = settings.getResourceString(R.string.OK);
            // A copy is needed because number changes in the loop above and a lambda can only
            // capture effectively final locals.
            int defaultNumber = number;
            Runnable onOk = () -> {
               String text = nameInput.getText().toString();
               // Any name over 20 characters is cut to its first 19.
               if (text.length() > 20) {
                  text = text.substring(0, 19);
               }

               // Empty input falls back to the suggested R<n> name.
               String fileName = text.length() == 0 ? "R" + defaultNumber : text;
               Keyboard.SettingsLoader loader = Keyboard.instance;
               AppUtils.log("Save: ToNewFile:" + loader.getStoragePath());
               // A failed save keeps the take and the list, so it is not shown as saved.
               if (!this.keyboardWidget.getRecorder()[0].saveToNewFile(loader.getContext(), "MusicKeyboard/Recordings/", loader.getStoragePath(), fileName + ".sav")) {
                  return;
               }
               this.keyboardWidget.getRecorder()[0].stopRecording();
               this.setMode(Mode.SAVED);
               this.keyboardWidget.getRecordingButton().setActive(false);
            };
            // The name field is placed into the dialog's text area below the title.
            new PopupDialog(dialogContext, closelist, title, cancelText, onCancel, okText, onOk).textLayout.addView(nameInput);
         }
      } else {
         // Any other mode goes back to INSTRUMENT and reselects the main instrument, which reloads
         // its samples if they are missing.
         this.mode = Mode.INSTRUMENT;
         this.selectInstrument(Keyboard.instance.getSampleSize());
         this.keyboardWidget.invalidate();
      }
   }

   /**
    * Decides what OK does in each mode. ROTO and VIBRA cycle the effect type, REDIT runs
    * pendingAction, KEYBOARDTYPE cycles the keyboard type, the three list modes go to
    * confirmSelection, and every other mode steps forward as selectNext does.
    */
   public final void onOkPressed(ArrayList<Runnable> closelist) {
      Mode current = this.mode;
      Keyboard.SettingsLoader settings;
      if (current == Mode.ROTO) {
         settings = Keyboard.instance;
         // Cycles from 1 to rotationNames.length - 1 and then back to 1: with four names, 3 goes
         // to 1, so "Off" at index 0 is skipped.
         if (settings.getRotationIndex() < rotationNames.length - 1) {
            settings.setRotationIndex(settings.getRotationIndex() + 1);
         } else {
            settings.setRotationIndex(1);
         }

         this.keyboardWidget.invalidate();
      } else if (current == Mode.VIBRA) {
         settings = Keyboard.instance;
         // Same cycle over vibrationNames, from 1 to 4, then back to 1.
         if (settings.getVibrationIndex() < vibrationNames.length - 1) {
            settings.setVibrationIndex(settings.getVibrationIndex() + 1);
         } else {
            settings.setVibrationIndex(1);
         }

         this.keyboardWidget.invalidate();
      } else if (current == Mode.REDIT) {
         Runnable action = this.pendingAction;
         if (action != null) {
            action.run();
         }
      } else if (current != Mode.PLAY && current != Mode.EDIT && current != Mode.AFTERRECORDING) {
         if (current == Mode.KEYBOARDTYPE) {
            this.keyboardWidget.cycleKeyboardType();
         } else {
            this.selectNext();
         }
      } else {
         this.confirmSelection(closelist);
      }
   }

   /**
    * Places every button at fixed coordinates of the display artwork, converted to screen units by
    * the widget's scaleX, scaleY and scaleSize, and scales the three paints to match. It relies on
    * initDisplay having created the buttons and paints.
    */
   public final void layoutButtons() {
      WidgetButton button = this.getDisplayButton();
      float x = this.keyboardWidget.scaleX(215);
      float y = this.keyboardWidget.scaleY(47);
      button.setBounds(x, y, this.keyboardWidget.scaleSize(56));
      button = this.getDisplayUp();
      x = this.keyboardWidget.scaleX(276);
      y = this.keyboardWidget.scaleY(55);
      button.setBounds(x, y, this.keyboardWidget.scaleSize(19));
      button = this.getDisplayOK();
      x = this.keyboardWidget.scaleX(276);
      y = this.keyboardWidget.scaleY(76);
      button.setBounds(x, y, this.keyboardWidget.scaleSize(19));
      button = this.getDisplayEdit();
      x = this.keyboardWidget.scaleX(264);
      y = this.keyboardWidget.scaleY(45);
      button.setBounds(x, y, this.keyboardWidget.scaleSize(28));
      button = this.getDisplayDown();
      x = this.keyboardWidget.scaleX(276);
      y = this.keyboardWidget.scaleY(95);
      button.setBounds(x, y, this.keyboardWidget.scaleSize(19));
      button = this.getDisplayLeft();
      x = this.keyboardWidget.scaleX(196);
      y = this.keyboardWidget.scaleY(72);
      button.setBounds(x, y, this.keyboardWidget.scaleSize(19));
      button = this.getDisplayRight();
      x = this.keyboardWidget.scaleX(273);
      y = this.keyboardWidget.scaleY(72);
      button.setBounds(x, y, this.keyboardWidget.scaleSize(19));
      this.textPaint.setTextSize(this.keyboardWidget.scaleSize(12));
      this.boldPaint.setTextSize(this.keyboardWidget.scaleSize(12));
      this.mutedPaint.setTextSize(this.keyboardWidget.scaleSize(12));
      // The arrows' images point their way; OK and edit carry their word.
      this.getDisplayOK().setText("OK", this.textPaint);
      this.getDisplayEdit().setText("Edit", this.textPaint);
   }

   public final WidgetButton getDisplayButton() {
      return this.displayButton;
   }

   public final WidgetButton getDisplayDown() {
      return this.displayDown;
   }

   public final WidgetButton getDisplayEdit() {
      return this.displayEdit;
   }

   public final WidgetButton getDisplayLeft() {
      return this.displayLeft;
   }

   public final WidgetButton getDisplayOK() {
      return this.displayOK;
   }

   public final WidgetButton getDisplayRight() {
      return this.displayRight;
   }

   public final WidgetButton getDisplayUp() {
      return this.displayUp;
   }

   public final String getSelectedName() {
      return this.selectedName;
   }

   public final String getSelectedUri() {
      return this.selectedUri;
   }

   /**
    * Returns the list itself, so a change made by the caller shows up in the next draw.
    */
   public final ArrayList<String> getFilenames() {
      return this.filenames;
   }

   public final Mode getMode() {
      return this.mode;
   }

   public final void setDisplayButton(WidgetButton button) {
      this.displayButton = button;
   }

   public final void setDisplayDown(WidgetButton button) {
      this.displayDown = button;
   }

   public final void setDisplayEdit(WidgetButton button) {
      this.displayEdit = button;
   }

   public final void setDisplayLeft(WidgetButton button) {
      this.displayLeft = button;
   }

   public final void setDisplayOK(WidgetButton button) {
      this.displayOK = button;
   }

   public final void setDisplayRight(WidgetButton button) {
      this.displayRight = button;
   }

   public final void setDisplayUp(WidgetButton button) {
      this.displayUp = button;
   }

   /**
    * The action runs when OK is pressed in REDIT, and in EDIT after a recording is chosen and its
    * name and URI are stored.
    */
   public final void setPendingAction(Runnable action) {
      this.pendingAction = action;
   }

   /**
    * Draws the display for the current mode, then the six control buttons on top. The first call,
    * and any call after a failed initDisplay, loads the images and lays out the buttons first.
    */
   public final void drawDisplay(Canvas canvas) {
      if (this.bassBitmaps == null) {
         this.initDisplay(this.keyboardWidget, this.recorder);
         this.layoutButtons();
      }

      Mode current = this.mode;
      // The main button's image is refreshed only on a change of mode. Within a mode, the stepping
      // methods set the image themselves.
      if (current != this.previousMode) {
         this.previousMode = current;
         if (Instruments.instruments == null) {
            AppUtils.log("there are no Instruments!");
         }

         if (this.mode == Mode.INSTRUMENT) {
            this.getDisplayButton().setImage(Instruments.instruments.get(Keyboard.instance.getSampleSize()).getIcon());
         }

         if (this.mode == Mode.SPLIT2) {
            this.getDisplayButton().setImage(this.splitBitmap);
         }

         if (this.mode == Mode.DUAL) {
            this.getDisplayButton().setImage(this.dualBitmap);
         }

         if (this.mode == Mode.BASS) {
            WidgetButton button = this.getDisplayButton();
            Bitmap[] bitmaps = this.bassBitmaps;
            button.setImage(bitmaps[Keyboard.instance.getIconCount()]);
         }

         if (this.mode == Mode.DRUMS) {
            if (BackingTrack.drumImages == null) {
               AppUtils.log("No Drums today.");
            } else {
               this.getDisplayButton().setImage(BackingTrack.drumImages[Keyboard.instance.getSortOrder()]);
            }
         }

         if (this.mode == Mode.REDIT) {
            this.getDisplayButton().setImage(this.editBitmap);
         }
      }

      KeyboardWidget widget = this.keyboardWidget;
      Keyboard.SettingsLoader settings = Keyboard.instance;
      Mode shown = this.mode;
      // Text paints are center-aligned, so the x values here are the centers of the lines. Modes
      // with two instruments show the main one on the upper line and the second one below.
      if (shown == Mode.INSTRUMENT) {
         if (this.displayButton == null) {
            AppUtils.log("KeyboardWidget onDraw: Impossible: Instrumentbutton is 0");
            return;
         }

         this.getDisplayButton().draw(canvas);
         String text = settings.getSampleSize() + "  " + Instruments.instruments.get(settings.getSampleSize()).getName();
         canvas.drawText(text, widget.scaleX(243), widget.scaleY(113), this.textPaint);
      } else if (shown == Mode.BASS) {
         this.getDisplayButton().draw(canvas);
         String text = settings.getIconCount() + " " + BackingTrack.bass[settings.getIconCount()].name;
         canvas.drawText(text, widget.scaleX(243), widget.scaleY(113), this.textPaint);
      } else if (shown == Mode.DRUMS) {
         this.getDisplayButton().draw(canvas);
         String text = settings.getSortOrder() + " " + BackingTrack.drums[settings.getSortOrder()].name;
         canvas.drawText(text, widget.scaleX(243), widget.scaleY(113), this.textPaint);
      } else if (shown == Mode.DUAL) {
         this.getDisplayButton().draw(canvas);
         String text = settings.getSampleSize() + " " + Instruments.instruments.get(settings.getSampleSize()).getName();
         canvas.drawText(text, widget.scaleX(243), widget.scaleY(99), this.textPaint);
         String second = settings.getSelectedCount() + " " + Instruments.instruments.get(settings.getSelectedCount()).getName();
         canvas.drawText(second, widget.scaleX(243), widget.scaleY(113), this.textPaint);
      } else if (shown == Mode.SPLIT1) {
         // SPLIT1 shows only the prompt and no icon, since the split point is picked on the keys.
         canvas.drawText("choose key", widget.scaleX(243), widget.scaleY(86), this.textPaint);
      } else if (shown == Mode.SPLIT2) {
         this.getDisplayButton().draw(canvas);
         String text = settings.getSampleSize() + " " + Instruments.instruments.get(settings.getSampleSize()).getName();
         canvas.drawText(text, widget.scaleX(243), widget.scaleY(99), this.textPaint);
         String second = settings.getCounterB() + " " + Instruments.instruments.get(settings.getCounterB()).getName();
         canvas.drawText(second, widget.scaleX(243), widget.scaleY(113), this.textPaint);
      } else if (shown == Mode.PLAY) {
         // Shows five rows starting at playScroll. Row baselines are 12 units apart from 66, and
         // the highlight runs from 10 above to 2 below the baseline: with scroll 2, row 4 has
         // baseline 90 and a rectangle from 80 to 92.
         canvas.drawText("Play Recording", widget.scaleX(238), widget.scaleY(53), this.boldPaint);
         int first = this.playScroll;
         int end = Math.min(first + 5, this.filenames.size());
         for (int i = first; i < end; i++) {
            if (this.playSelected == i) {
               canvas.drawRect(
                  widget.scaleX(197),
                  widget.scaleY((i - this.playScroll) * 12 + 66 - 10),
                  widget.scaleX(277),
                  widget.scaleY((i - this.playScroll) * 12 + 66 + 2),
                  this.textPaint
               );
            }

            Paint paint;
            if (this.playSelected == i) {
               paint = this.mutedPaint;
            } else {
               paint = this.textPaint;
            }

            // Names over 12 characters are cut to 11 plus an ellipsis: "MyLongRecording" is drawn
            // as "MyLongRecor...".
            String name = this.filenames.get(i);
            if (name.length() > 12) {
               name = name.substring(0, 11) + "...";
            }

            canvas.drawText(name, widget.scaleX(238), widget.scaleY((i - this.playScroll) * 12 + 66), paint);
         }
      } else if (shown == Mode.EDIT) {
         // Same five-row layout as PLAY, over the same list and highlight, under a different
         // title.
         canvas.drawText("Edit Recording", widget.scaleX(238), widget.scaleY(53), this.boldPaint);
         int first = this.playScroll;
         int end = Math.min(first + 5, this.filenames.size());
         for (int i = first; i < end; i++) {
            if (this.playSelected == i) {
               canvas.drawRect(
                  widget.scaleX(197),
                  widget.scaleY((i - this.playScroll) * 12 + 66 - 10),
                  widget.scaleX(277),
                  widget.scaleY((i - this.playScroll) * 12 + 66 + 2),
                  this.textPaint
               );
            }

            Paint paint;
            if (this.playSelected == i) {
               paint = this.mutedPaint;
            } else {
               paint = this.textPaint;
            }

            String name = this.filenames.get(i);
            if (name.length() > 12) {
               name = name.substring(0, 11) + "...";
            }

            canvas.drawText(name, widget.scaleX(238), widget.scaleY((i - this.playScroll) * 12 + 66), paint);
         }
      } else if (shown == Mode.AFTERRECORDING) {
         // Same layout again, driven by recordingScroll and recordingSelected.
         canvas.drawText("Save Recording", widget.scaleX(238), widget.scaleY(53), this.boldPaint);
         int first = this.recordingScroll;
         int end = Math.min(first + 5, this.filenames.size());
         for (int i = first; i < end; i++) {
            if (this.recordingSelected == i) {
               canvas.drawRect(
                  widget.scaleX(197),
                  widget.scaleY((i - this.recordingScroll) * 12 + 66 - 10),
                  widget.scaleX(277),
                  widget.scaleY((i - this.recordingScroll) * 12 + 66 + 2),
                  this.textPaint
               );
            }

            Paint paint;
            if (this.recordingSelected == i) {
               paint = this.mutedPaint;
            } else {
               paint = this.textPaint;
            }

            String name = this.filenames.get(i);
            if (name.length() > 12) {
               name = name.substring(0, 11) + "...";
            }

            canvas.drawText(name, widget.scaleX(238), widget.scaleY((i - this.recordingScroll) * 12 + 66), paint);
         }
      } else if (shown == Mode.SAVED) {
         canvas.drawText("Saved!", widget.scaleX(243), widget.scaleY(86), this.textPaint);
      } else if (shown == Mode.VIBRA) {
         canvas.drawText("Vibration", widget.scaleX(243), widget.scaleY(53), this.boldPaint);
         canvas.drawText("Lvl", widget.scaleX(288), widget.scaleY(54), this.boldPaint);
         // The level is shown in tens: 70 is drawn as 7.
         String level = "" + Keyboard.instance.getVibrationLevel() / 10;
         canvas.drawText(level, widget.scaleX(288), widget.scaleY(90), this.boldPaint);
         int count = vibrationNames.length;
         // Lists the types from index 1, each 15 units apart, starting at baseline 68. The
         // highlight for index 1 spans 56 to 72.
         for (int i = 1; i < count; i++) {
            if (Keyboard.instance.getVibrationIndex() == i) {
               int offset = (i - 1) * 15;
               canvas.drawRect(
                  widget.scaleX(203),
                  widget.scaleY(offset + 59 - 3),
                  widget.scaleX(273),
                  widget.scaleY(offset + 75 - 3),
                  this.textPaint
               );
            }

            Paint paint;
            if (Keyboard.instance.getVibrationIndex() == i) {
               paint = this.mutedPaint;
            } else {
               paint = this.textPaint;
            }

            canvas.drawText(vibrationNames[i], widget.scaleX(238), widget.scaleY((i - 1) * 15 + 71 - 3), paint);
         }
      } else if (shown == Mode.FADE) {
         canvas.drawText("Fade In", widget.scaleX(238), widget.scaleY(86), this.boldPaint);
         canvas.drawText("Lvl", widget.scaleX(288), widget.scaleY(54), this.boldPaint);
         // Fade is shown in fives: 45 is drawn as 9.
         String level = "" + Keyboard.instance.getFadeLevel() / 5;
         canvas.drawText(level, widget.scaleX(288), widget.scaleY(90), this.boldPaint);
      } else if (shown == Mode.ROTO) {
         canvas.drawText("Rotation", widget.scaleX(243), widget.scaleY(56), this.boldPaint);
         canvas.drawText("Lvl", widget.scaleX(288), widget.scaleY(54), this.boldPaint);
         String level = "" + Keyboard.instance.getRotationLevel() / 10;
         canvas.drawText(level, widget.scaleX(288), widget.scaleY(90), this.boldPaint);
         int count = rotationNames.length;
         // Same list as VIBRA, shifted 6 units lower: index 1 has baseline 77 and a highlight from
         // 65 to 81.
         for (int i = 1; i < count; i++) {
            if (Keyboard.instance.getRotationIndex() == i) {
               int offset = (i - 1) * 15;
               canvas.drawRect(
                  widget.scaleX(203),
                  widget.scaleY(offset + 59 + 6),
                  widget.scaleX(273),
                  widget.scaleY(offset + 75 + 6),
                  this.textPaint
               );
            }

            Paint paint;
            if (Keyboard.instance.getRotationIndex() == i) {
               paint = this.mutedPaint;
            } else {
               paint = this.textPaint;
            }

            canvas.drawText(rotationNames[i], widget.scaleX(238), widget.scaleY((i - 1) * 15 + 71 + 6), paint);
         }
      } else if (shown == Mode.ECHO) {
         canvas.drawText("Echo", widget.scaleX(238), widget.scaleY(86), this.boldPaint);
         canvas.drawText("Lvl", widget.scaleX(288), widget.scaleY(54), this.boldPaint);
         String level = "" + Keyboard.instance.getEchoLevel() / 10;
         canvas.drawText(level, widget.scaleX(288), widget.scaleY(90), this.boldPaint);
      } else if (shown == Mode.REDIT) {
         this.getDisplayButton().draw(canvas);
      } else if (shown == Mode.KEYBOARDTYPE) {
         // Only keyboard types 1, 2 and 3 have a label; any other value leaves this area empty.
         if (Keyboard.instance.getKeyboardType() == 1) {
            canvas.drawText("Ionian", widget.scaleX(245), widget.scaleY(79), this.boldPaint);
            canvas.drawText("(Europe)", widget.scaleX(245), widget.scaleY(94), this.boldPaint);
         } else if (Keyboard.instance.getKeyboardType() == 2) {
            canvas.drawText("Pentatonic", widget.scaleX(245), widget.scaleY(79), this.boldPaint);
            canvas.drawText("(Chinese)", widget.scaleX(245), widget.scaleY(94), this.boldPaint);
         } else if (Keyboard.instance.getKeyboardType() == 3) {
            canvas.drawText("Maqam Bayati", widget.scaleX(245), widget.scaleY(79), this.boldPaint);
            canvas.drawText("(Arab)", widget.scaleX(245), widget.scaleY(94), this.boldPaint);
         }
      }

      // The control buttons are drawn in every mode. Which ones are shown is settled by the hide
      // and show calls in setMode.
      this.getDisplayUp().draw(canvas);
      this.getDisplayDown().draw(canvas);
      this.getDisplayLeft().draw(canvas);
      this.getDisplayRight().draw(canvas);
      this.getDisplayOK().draw(canvas);
      this.getDisplayEdit().draw(canvas);
   }

   /**
    * Must stay in the same order and length as the list given to setFileUris, since the same index
    * is read from both.
    */
   public final void setFilenames(ArrayList<String> filenames) {
      this.filenames = filenames;
   }

   /**
    * Clamped to 0 or 1 like getFadeName.
    */
   public final String getEchoName(int index) {
      if (index <= 0) {
         index = 0;
      } else if (index >= echoNames.length) {
         index = echoNames.length - 1;
      }

      return echoNames[index];
   }

   public final void setFileUris(ArrayList<String> fileUris) {
      this.fileUris = fileUris;
   }

   /**
    * Opens the bass editor in BASS and the drum pattern editor otherwise. The choices in both
    * write straight into BackingTrack as they are made; OK only resumes playback if it was paused
    * and saves the settings.
    */
   public final void showEditDialog(Context context, KeyboardWidget widget, ArrayList<Runnable> closelist) {
      // pause the backing track while editing and restart it when the dialog closes
      boolean restart;
      if (BackingTrack.isRunning()) {
         widget.toggleStart();
         restart = true;
      } else {
         restart = false;
      }

      LinearLayout layout;
      PopupDialog dialog;
      if (this.mode == Mode.BASS) {
         dialog = new PopupDialog(
            context,
            closelist,
            "<b>Edit bass line instrument</b>",
            "Reset",
            () -> {
               // Reset reopens the dialog so it shows the restored value. The backing track is
               // restarted first, so the new dialog sees it running and pauses it again.
               if (restart) {
                  widget.toggleStart();
               }

               // Reset puts the bass line back on the finger bass instrument.
               BackingTrack.bassChannel = Instruments.fingerBassIndex;
               Keyboard.instance.saveSettings("");
               this.showEditDialog(context, widget, closelist);
            },
            "OK",
            () -> {
               if (restart) {
                  widget.toggleStart();
               }

               Keyboard.instance.saveSettings("");
            }
         );
         layout = new LinearLayout(context);
         layout.setOrientation(LinearLayout.VERTICAL);
         LinearLayout row = new LinearLayout(context);
         Keyboard.SettingsLoader settings = Keyboard.instance;
         row.setPadding(0, settings.dp(15.0F), 0, settings.dp(10.0F));
         row.addView(settings.createDefaultTextView(context, "Instrument:"));
         row.setGravity(Gravity.CENTER_VERTICAL);
         int bassChannel = BackingTrack.bassChannel;
         TextView name = settings.createDefaultTextView(context, Instruments.instruments.get(bassChannel).getName() + " ▾");
         name.setClickable(true);
         name.setBackgroundColor(Color.rgb(170, 170, 170));
         name.setPadding(settings.dp(10.0F), settings.dp(3.0F), settings.dp(10.0F), settings.dp(3.0F));
         // The menu lists every available instrument from 1 to getLoadedCount(). A choice changes
         // the bass channel at once and starts loading its samples on a new thread if they are not
         // loaded yet.
         name.setOnClickListener(clicked -> {
            PopupMenu menu = new PopupMenu((Activity) context, name, closelist);
            int count = Instruments.loader.getLoadedCount();
            for (int index = 1; index <= count; index++) {
               if (Instruments.instruments.get(index).isAvailable()) {
                  // Copied so each menu entry's lambda captures its own index.
                  int selected = index;
                  menu.addSizedItem(
                     0,
                     0,
                     Keyboard.instance.createSizedTextView(context, Instruments.instruments.get(index).getName(), 5.0),
                     () -> {
                        BackingTrack.bassChannel = selected;
                        name.setText(Instruments.instruments.get(selected).getName() + " ▾");
                        Instruments.Instrument instrument = Instruments.instruments.get(BackingTrack.bassChannel);
                        if (!instrument.samplesLoaded) {
                           new Thread(() -> instrument.loadSamples(context)).start();
                        }
                     }
                  );
               }
            }
         });
         name.setMinimumWidth(settings.getScreenWidth() / 4);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         params.setMargins(settings.dp(10.0F), 0, settings.dp(10.0F), 0);
         row.addView(name, params);
         layout.addView(row);
      } else {
         dialog = new PopupDialog(
            context,
            closelist,
            "<b>Edit drum pattern \"" + BackingTrack.drums[Keyboard.instance.getSortOrder()].name + "\":</b>",
            "Reset",
            () -> {
               if (restart) {
                  widget.toggleStart();
               }

               for (int index = 0; index < 10; index++) {
                  BackingTrack.drums[Keyboard.instance.getSortOrder()].sounds[index] = BackingTrack.drums[Keyboard.instance.getSortOrder()].baseSounds[index];
                  AppUtils.log("Drums: reset " + index + " is now " + BackingTrack.drums[Keyboard.instance.getSortOrder()].sounds[index]);
               }

               for (int index = 0; index < 10; index++) {
                  BackingTrack.drums[Keyboard.instance.getSortOrder()].offsets[index] = 0;
               }

               for (int index = 0; index < 10; index++) {
                  BackingTrack.drums[Keyboard.instance.getSortOrder()].muted[index] = false;
               }

               Keyboard.instance.saveSettings("");
               this.showEditDialog(context, widget, closelist);
            },
            "OK",
            () -> {
               if (restart) {
                  widget.toggleStart();
               }

               Keyboard.instance.saveSettings("");
            }
         );
         layout = new LinearLayout(context);
         layout.setOrientation(LinearLayout.VERTICAL);

         for (int i = 0; i < 10; i++) {
            Keyboard.SettingsLoader settings = Keyboard.instance;
            // Only channels whose base sound is nonzero get a row. Labels count from 1, so channel
            // index 0 is shown as "Channel 1".
            if (BackingTrack.drums[settings.getSortOrder()].baseSounds[i] != 0) {
               LinearLayout row = new LinearLayout(context);
               row.addView(settings.createDefaultTextView(context, "Channel " + (i + 1) + ":"));
               row.setGravity(Gravity.CENTER_VERTICAL);
               int sound = BackingTrack.drums[settings.getSortOrder()].sounds[i];
               TextView name = settings.createDefaultTextView(context, Instruments.instruments.get(sound).getName() + " ▾");
               name.setClickable(true);
               name.setBackgroundColor(Color.rgb(170, 170, 170));
               name.setPadding(settings.dp(10.0F), settings.dp(3.0F), settings.dp(10.0F), settings.dp(3.0F));
               // Copied so the click lambdas below capture this row's channel.
               int channel = i;
               name.setOnClickListener(clicked -> {
                  PopupMenu menu = new PopupMenu((Activity) context, name, closelist);
                  // Drum sounds are the getDrumCount() entries stored right after the
                  // getLoadedCount() instruments.
                  int first = Instruments.loader.getLoadedCount() + 1;
                  int last = Instruments.loader.getLoadedCount() + Instruments.loader.getDrumCount();
                  for (int index = first; index <= last; index++) {
                     int selected = index;
                     menu.addSizedItem(
                        0,
                        0,
                        Keyboard.instance.createSizedTextView(context, Instruments.instruments.get(index).getName(), 5.0),
                        () -> {
                           BackingTrack.drums[Keyboard.instance.getSortOrder()].sounds[channel] = selected;
                           name.setText(Instruments.instruments.get(selected).getName() + " ▾");
                           Instruments.Instrument instrument = Instruments.instruments.get(BackingTrack.drums[Keyboard.instance.getSortOrder()].sounds[channel]);
                           if (!instrument.samplesLoaded) {
                              new Thread(() -> instrument.loadSamples(context)).start();
                           }
                        }
                     );
                  }
               });
               name.setMinimumWidth(settings.getScreenWidth() / 4);
               LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               params.setMargins(settings.dp(10.0F), 0, settings.dp(10.0F), 0);
               row.addView(name, params);
               TextView pitch = settings.createDefaultTextView(context, this.formatPitch(BackingTrack.drums[settings.getSortOrder()].offsets[i]) + " ▾");
               pitch.setClickable(true);
               pitch.setBackgroundColor(Color.rgb(170, 170, 170));
               pitch.setPadding(settings.dp(10.0F), settings.dp(3.0F), settings.dp(10.0F), settings.dp(3.0F));
               // The pitch chooser opens through PitchClickListener, which receives this display
               // and the channel index.
               pitch.setOnClickListener(new PitchClickListener(context, pitch, closelist, this, i));
               row.addView(pitch);
               ImageView mute = new ImageView(context);
               mute.setPadding(settings.dp(10.0F), 0, settings.dp(10.0F), 0);
               mute.setImageResource(R.drawable.lautsprecher);
               // A muted channel's speaker icon is drawn at half opacity (alpha 128 of 255).
               if (BackingTrack.drums[settings.getSortOrder()].muted[i]) {
                  mute.setImageAlpha(128);
               }

               mute.setClickable(true);
               // Each tap flips the channel's muted flag in the current pattern and updates the
               // icon to match.
               mute.setOnClickListener(clicked -> {
                  BackingTrack.drums[Keyboard.instance.getSortOrder()].muted[channel] = !BackingTrack.drums[Keyboard.instance.getSortOrder()].muted[channel];
                  if (BackingTrack.drums[Keyboard.instance.getSortOrder()].muted[channel]) {
                     mute.setImageAlpha(128);
                  } else {
                     mute.setImageAlpha(255);
                  }
               });
               row.addView(mute);
               layout.addView(row);
            }
         }
      }

      // Both the content and the text area wrap their content, and the dialog box is centered in
      // its parent.
      dialog.textLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      dialog.textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      dialog.box.setLayoutParams(boxParams);
   }

   // Opens the pitch menu of a drum channel; called by PitchClickListener.
   public static void showPitchMenu(Context context, TextView pitch, ArrayList closelist, KeyboardDisplay display, int channel, View view) {
      // Offers eleven offsets from +10 down to -10 in steps of 2. A choice writes the offset into
      // the current pattern for that channel and updates the label, for example "+ 4" or "-6".
      PopupMenu menu = new PopupMenu((Activity) context, pitch, closelist);
      for (int step = 10; step >= -10; step -= 2) {
         int offset = step;
         menu.addSizedItem(0, 0, Keyboard.instance.createSizedTextView(context, display.formatPitch(step), 5.0), () -> {
            BackingTrack.drums[Keyboard.instance.getSortOrder()].offsets[channel] = offset;
            pitch.setText(display.formatPitch(offset) + " ▾");
         });
      }
   }

   /**
    * Must not run before the buttons exist, since it starts by hiding all six. Left and right go
    * to the selection modes, with edit added for DRUMS and BASS; up, down and OK go to the three
    * list modes; up and down go to the four effect modes; any other mode shows none.
    */
   public final void setMode(Mode mode) {
      this.getDisplayUp().hide();
      this.getDisplayDown().hide();
      this.getDisplayLeft().hide();
      this.getDisplayRight().hide();
      this.getDisplayOK().hide();
      this.getDisplayEdit().hide();
      if (mode == Mode.EDIT || mode == Mode.PLAY) {
         Keyboard.SettingsLoader settings = Keyboard.instance;
         // The first list in the pair holds the URIs and the second the names. AFTERRECORDING does
         // not reload them and uses whatever lists are already set.
         Pair<ArrayList<String>, ArrayList<String>> files = settings.collectRecordingFiles(settings.getContext());
         this.fileUris = files.getFirst();
         this.filenames = files.getSecond();
      }

      if (mode != Mode.INSTRUMENT
         && mode != Mode.BASS
         && mode != Mode.DRUMS
         && mode != Mode.DUAL
         && mode != Mode.SPLIT2) {
         if (mode != Mode.PLAY && mode != Mode.AFTERRECORDING && mode != Mode.EDIT) {
            if (mode == Mode.FADE
               || mode == Mode.ROTO
               || mode == Mode.ECHO
               || mode == Mode.VIBRA) {
               this.getDisplayUp().show();
               this.getDisplayDown().show();
            }
         } else {
            // A playSelected of 0 is taken as "no choice yet" and moves to the last file, scrolled
            // so it sits in the bottom row: with 8 files, selected 7 and scroll 3 show rows 3 to
            // 7. An empty list leaves -1 and 0.
            if ((mode == Mode.PLAY || mode == Mode.EDIT) && this.playSelected == 0) {
               this.playSelected = this.filenames.size() - 1;
               this.playScroll = Math.max(0, this.playSelected - 4);
            }

            this.getDisplayUp().show();
            this.getDisplayDown().show();
            this.getDisplayOK().show();
         }
      } else {
         if (mode == Mode.DRUMS || mode == Mode.BASS) {
            this.getDisplayEdit().show();
         }

         this.getDisplayLeft().show();
         this.getDisplayRight().show();
      }

      // The cursor starts on the last entry, which confirmSelection treats as a new file, with the
      // last five rows visible: 8 entries give scroll 3, and 3 entries give 0.
      if (mode == Mode.AFTERRECORDING) {
         this.recordingSelected = this.filenames.size() - 1;
         this.recordingScroll = Math.max(0, this.filenames.size() - 5);
      }

      AppUtils.log("Mode set to " + mode);
      // This compares with the mode last drawn, not with the mode being replaced.
      if (mode != this.previousMode) {
         this.keyboardWidget.invalidate();
      }

      // Assigned only after the buttons and lists are prepared for the new mode.
      this.mode = mode;
      // SAVED lasts 2 seconds, KEYBOARDTYPE 4 and REDIT 6. Each post adds to pendingCloses so that
      // only the last timeout acts.
      if (mode == Mode.SAVED) {
         ++this.pendingCloses;
         this.handler.postDelayed(this.clearRunnable, 2000L);
      }

      if (mode == Mode.KEYBOARDTYPE) {
         ++this.pendingCloses;
         this.handler.postDelayed(this.clearRunnable, 4000L);
      }

      if (mode == Mode.REDIT) {
         ++this.pendingCloses;
         this.handler.postDelayed(this.clearRunnable, 6000L);
      }
   }

   /**
    * Sets the icon at once and does not wait for the samples: if they are not loaded, they load on
    * a new thread.
    */
   private final void selectInstrument(int index) {
      if (!Instruments.instruments.get(index).samplesLoaded) {
         new Thread(() -> Instruments.instruments.get(index).loadSamples(this.keyboardWidget.getContext())).start();
      }

      this.getDisplayButton().setImage(Instruments.instruments.get(index).getIcon());
   }

   /**
    * Zero and positive offsets get a plus sign and a space ("+ 0", "+ 4"); negative ones keep
    * their own minus sign ("-4").
    */
   private final String formatPitch(int offset) {
      String text;
      if (offset >= 0) {
         text = "+ " + offset;
      } else {
         text = "" + offset;
      }

      return text;
   }

   /**
    * NOTLOADED appears only as the starting value of previousMode. SAVED, KEYBOARDTYPE and REDIT
    * are timed modes that onModeTimeout ends. PLAY, EDIT and AFTERRECORDING are the list modes.
    */
   public enum Mode {
      NOTLOADED,
      INSTRUMENT,
      DRUMS,
      BASS,
      DUAL,
      SPLIT1,
      SPLIT2,
      AFTERRECORDING,
      SAVED,
      VIBRA,
      ROTO,
      FADE,
      ECHO,
      REDIT,
      PLAY,
      EDIT,
      KEYBOARDTYPE
   }
}
