/*
 * Runs one beat of the recording count-in and re-posts itself on the widget's countdown timer
 * until the count drops below zero. On beats 4 to 1 it plays the widget's four count-in sounds in
 * turn, and on beat 1 it also starts recorder 0. On beat 0 it sets the recording's start time and,
 * in remix stage 1, lifts recorder 0's channels above recorder 1's and starts looping recorder 1's
 * playback. The countdown value lives in the widget and is read and decremented here on each call.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;
import app.popup.SoundManager;

	 public final class CountdownTask implements Runnable {
		final KeyboardWidget widget;
		CountdownTask(KeyboardWidget widget) {
			this.widget = widget;
		}

		@Override public void run() {

			// With the count-in switched off, the counter is forced to 0, so the count-in sounds
			// are skipped and recording starts at once.
			if (KeyboardWidget.Companion.getCountdownDisabled())
				widget.setCountdown(0);

					AppUtils.log("Countdown: "+widget.getCountdown());

					// When the count-in is cancelled, nothing runs and nothing is re-posted, so
					// the chain of posted runs ends here.
					if (!widget.getCountdowncanceled()){
						if (widget.getCountdown() == 4){
							SoundManager.playSoundAsync(widget.getContext(), widget.getOne(), Keyboard.settings.getVolumeLevel());
						}
						if (widget.getCountdown() == 3){
							SoundManager.playSoundAsync(widget.getContext(), widget.getTwo(), Keyboard.settings.getVolumeLevel());
						}
						if (widget.getCountdown() == 2){
							SoundManager.playSoundAsync(widget.getContext(), widget.getThree(), Keyboard.settings.getVolumeLevel());
						}
						if (widget.getCountdown() == 1){
							SoundManager.playSoundAsync(widget.getContext(), widget.getFour(), Keyboard.settings.getVolumeLevel());




							// The offset is reset to 0 before recording starts; beat 0 may then
							// raise it if a remix is in progress.
							widget.getRecorder()[0].channelOffset = 0;
							widget.getRecorder()[0].startRecording(Keyboard.settings.getSoundThread(), Keyboard.settings.getBpm(), () -> {
								widget.getRecordingButton().setActive(!widget.getRecordingButton().isActive());
								widget.postInvalidate();
							});

						}
						if (widget.getCountdown() == 0){

							// With the count-in disabled, beat 1 never ran, so recording has to be
							// started here instead.
							if (KeyboardWidget.Companion.getCountdownDisabled()){
								widget.getRecorder()[0].channelOffset = 0;
								widget.getRecorder()[0].startRecording(Keyboard.settings.getSoundThread(), Keyboard.settings.getBpm(), () -> {
									widget.getRecordingButton().setActive(!widget.getRecordingButton().isActive());
									widget.postInvalidate();
								});
							}

							if (widget.getRecordingStage() == 1){
								AppUtils.log("Recorder 1 has "+widget.getRecorder()[1].events.size()+" events");

								int highestchannel = 0;
								for (EventRecorder.RecordedEvent e : widget.getRecorder()[1].events){
									if (e.channel > highestchannel)
										highestchannel = e.channel;
								}

								// The offset is the next multiple of 1000 above the highest
								// channel: highest 1234 gives 1234 - 234 + 1000 = 2000, and
								// highest 0 gives 1000.
								int remix_channel_start = 1000;
								widget.getRecorder()[0].channelOffset = remix_channel_start+(highestchannel-AppUtils.positiveModulo(highestchannel, remix_channel_start));


								AppUtils.log("Recorder: Channeloffset is now "+widget.getRecorder()[0].channelOffset+" after highestchannel was "+highestchannel);
							}
							else{
								widget.getRecorder()[0].channelOffset = 0;
							}
							// The start time is moved back by the widget's current time, so the
							// new events line up with the playback position that recorder 1
							// resumes from.
							widget.getRecorder()[0].startTime = AppUtils.elapsedRealtime() - KeyboardWidget.Companion.getCurrentTime();
							widget.getRecorder()[0].pendingStart = false;
							// Stage 1 becomes 2 here, so the remix playback is started only once.
							if (widget.getRecordingStage() == 1){
								widget.getRecorder()[1].startPlayback(null, null, Keyboard.settings.isLoopMode(), null, 1f, KeyboardWidget.Companion.getCurrentTime());
								widget.setRecordingStage(2);

								AppUtils.log("Recorder: Remixing ************************************");
							}
							else{
								AppUtils.log("Recorder: NOT REMIXING ***************************");
							}

						}
						// After the decrement, a value of 1 or more gets a normal one-beat delay
						// and a value of 0 gets the early last beat; once it goes below 0 nothing
						// is posted.
						widget.setCountdown(widget.getCountdown()-1);
						if (widget.getCountdown() >= 1){
							// One beat lasts 60000 / bpm ms, so 120 bpm gives 500 ms.
							widget.getCountdownTimer().postDelayed(this, 60000 / Keyboard.settings.getBpm());
						}
						if (widget.getCountdown() == 0){
							// The last beat is posted 30 ms early
							widget.getCountdownTimer().postDelayed(this, 60000 / Keyboard.settings.getBpm() - 30);
						}
		}

	}
	}
