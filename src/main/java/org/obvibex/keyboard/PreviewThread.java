package org.obvibex.keyboard;

import app.popup.AppUtils;

/**
 * Plays a short three-note phrase of one instrument on sound channel 300, and stops once
 * previewInstrument raises the preview count.
 */
public final class PreviewThread extends Thread {
   final Instruments.Instrument instrument;

   PreviewThread(Instruments.Instrument instrument) {
      this.instrument = instrument;
   }

   @Override
   public void run() {
      // Captures the preview count at start. Each note plays only while it is unchanged, so a
      // newer preview request silences this one between notes.
      int previewNumber = Instruments.getPreviewCount();

      try {
         sleep((long)200);
         // The offset is 0 or 5, so the phrase is notes 13, 12, 13 or 18, 17, 18.
         int offset = (int) (Math.random() * 2.0) * 5;
         if (previewNumber == Instruments.getPreviewCount()) {
            Keyboard.instance.getSoundThread().play(SoundThread.JobType.PLAY, 300, 1.0F, this.instrument, Instruments.instruments.get(0), offset + 13, 0, 0, 0, 0, 50, 50, 50, 50);
            sleep((long)200 / 2);
         }

         if (previewNumber == Instruments.getPreviewCount()) {
            Keyboard.instance.getSoundThread().play(SoundThread.JobType.PLAY, 300, 1.0F, this.instrument, Instruments.instruments.get(0), offset + 12, 0, 0, 0, 0, 50, 50, 50, 50);
            sleep((long)600 / 2);
         }

         if (previewNumber == Instruments.getPreviewCount()) {
            Keyboard.instance.getSoundThread().play(SoundThread.JobType.PLAY, 300, 1.0F, this.instrument, Instruments.instruments.get(0), offset + 13, 0, 0, 0, 0, 50, 50, 50, 50);
            sleep((long)1000 / 2);
         }
      } catch (Exception e) {
         AppUtils.logStackTrace(e);
      }

      // Always stops channels 300 to 304 at the end, even after an interruption or an exception.
      for (int i = 300; i < 305; i++) {
         Keyboard.instance.getSoundThread().play(SoundThread.JobType.STOP, i, 0.6F, Instruments.instruments.get(0), Instruments.instruments.get(0), 0.0F, 0, 0, 0, 0, 50, 50, 50, 50);
      }

   }
}
