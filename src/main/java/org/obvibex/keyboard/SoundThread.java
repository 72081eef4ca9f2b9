/*
 * Runs a keyboard sound engine on its own thread. Callers post Job records through play, setPitch,
 * adjustPitch and adjustVolume into a blocking queue. run() moves them into a pending list,
 * applies each to a list of live Sound records, and then recomputes every sound's release decay,
 * fade-in, tremolo and vibrato against the clock on each pass. Starting and stopping streams goes
 * to SoundManager either directly or, when threaded is set, as SoundEvent messages to a second
 * render thread that calls playSound and stopStream. The loop blocks only when no job is pending
 * and no sound is live. It ends on an interrupt, and then it interrupts the render thread.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;
import app.popup.SoundManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class SoundThread extends Thread {

  /**
   * One live voice: up to two SoundManager streams (left and right instrument) plus the values the
   * loop applies on every pass. Several fields hold something other than their names say, as set
   * in run(): volume is the right stream's base rate, sampleLength the echo switch used on
   * release, startOffset the echo level, fadeTime the tremolo depth, loopCount the vibrato depth,
   * panPercent the fade-in speed, targetTime the play job's age at start, and lastUpdateTime the
   * start time that modulation phases count from.
   */
  public static final class Sound{
    private float basePitch;
    /**
     * A sound being released after a replay of its id is shifted by 500, so lookups by the
     * caller's id skip it.
     */
    private int soundId; // output of job.getsoundid
    private float pitchRatio;
    private int sampleLength;
    private int startOffset;
    private int fadeMode;
    private int panPercent;
    private float volume;
    private Instruments.Instrument rightInstrument;
    private Instruments.Instrument leftInstrument;
    /**
     * A release waits this many ms past the stop, plus the 10 ms margin of the decay check, before
     * the first decay step.
     */
    private long targetTime;
    /**
     * Stream handle from playSound. 0 means no stream yet, which in threaded mode lasts until the
     * render thread has started it; volume, rate and decay work all skip a sound until this is
     * above 0.
     */
    private int leftChannel;
    private int rightChannel;
    private float currentLeftVolume;
    private float currentRightVolume;
    private long lastUpdateTime;
    /**
     * Stays 0 until the first stop. A later STOP leaves a non-zero value alone, and each decay
     * step moves it 20 ms ahead.
     */
    private long pendingStopTime;
    /**
     * Set by ADJUSTPITCH and cleared at the end of every sound pass, so the new rate is written at
     * most once.
     */
    private boolean pitchChanged;
    private boolean stopping;
    private int fadeTime;
    private int modulationType;
    private long startTime;
    private int vibratoMode;
    private int loopCount;
    /**
     * Set by ADJUSTVOLUME to force one stereo-volume write on the next sound pass, even when no
     * effect is active.
     */
    private boolean needsUpdate;

    /**
     * Both pitch factors start at 1, so the rate product is neutral until a play sets them. Both
     * instruments default to entry 0 of Instruments.instruments, which must exist.
     */
    public Sound() {

      pitchRatio = 1.0f;
      basePitch = 1.0f;
      leftInstrument = Instruments.instruments.get(0);
      rightInstrument = Instruments.instruments.get(0);
    }

    public final void setSoundId(int soundId) {
      this.soundId = soundId;
    }

    public final void setSampleLength(int sampleLength) {
      this.sampleLength = sampleLength;
    }

    public final void setStartOffset(int startOffset) {
      this.startOffset = startOffset;
    }

    public final void setFadeMode(int fadeMode) {
      this.fadeMode = fadeMode;
    }

    public final void setPanPercent(int panPercent) {
      this.panPercent = panPercent;
    }

    public final void setBasePitch(float basePitch) {
      this.basePitch = basePitch;
    }

    public final void setVolume(float volume) {
      this.volume = volume;
    }

    public final void setLeftInstrument(Instruments.Instrument instrument) {
      leftInstrument = instrument;
    }

    public final void setRightInstrument(Instruments.Instrument instrument) {
      rightInstrument = instrument;
    }

    public final void setTargetTime(long targetTime) {
      this.targetTime = targetTime;
    }

    public final void setLeftChannel(int leftChannel) {
      this.leftChannel = leftChannel;
    }

    public final void setRightChannel(int rightChannel) {
      this.rightChannel = rightChannel;
    }

    public final void setLastUpdateTime(long lastUpdateTime) {
      this.lastUpdateTime = lastUpdateTime;
    }

    public final void setCurrentLeftVolume(float currentLeftVolume) {
      this.currentLeftVolume = currentLeftVolume;
    }

    public final void setCurrentRightVolume(float currentRightVolume) {
      this.currentRightVolume = currentRightVolume;
    }

    public final void setPendingStopTime(long pendingStopTime) {
      this.pendingStopTime = pendingStopTime;
    }

    public final void setPitchChanged(boolean pitchChanged) {
      this.pitchChanged = pitchChanged;
    }

    public final void setPitchRatio(float pitchRatio) {
      this.pitchRatio = pitchRatio;
    }

    public final void setModulationType(int modulationType) {
      this.modulationType = modulationType;
    }

    public final void setFadeTime(int fadeTime) {
      this.fadeTime = fadeTime;
    }

    public final void setStopping(boolean stopping) {
      this.stopping = stopping;
    }

    public final void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    public final void setVibratoMode(int vibratoMode) {
      this.vibratoMode = vibratoMode;
    }

    public final void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
    }

    public final void setNeedsUpdate(boolean needsUpdate) {
      this.needsUpdate = needsUpdate;
    }

    public final int getSoundId() {
      return soundId;
    }

    public final int getSampleLength() {
      return sampleLength;
    }

    public final int getStartOffset() {
      return startOffset;
    }

    public final int getFadeMode() {
      return fadeMode;
    }

    public final int getPanPercent() {
      return panPercent;
    }

    public final float getBasePitch() {
      return basePitch;
    }

    public final float getVolume() {
      return volume;
    }

    public final Instruments.Instrument getLeftInstrument() {
      return leftInstrument;
    }

    public final Instruments.Instrument getRightInstrument() {
      return rightInstrument;
    }

    public final long getTargetTime() {
      return targetTime;
    }

    public final int getLeftChannel() {
      return leftChannel;
    }

    public final int getRightChannel() {
      return rightChannel;
    }

    public final long getLastUpdateTime() {
      return lastUpdateTime;
    }

    public final float getCurrentLeftVolume() {
      return currentLeftVolume;
    }

    public final float getCurrentRightVolume() {
      return currentRightVolume;
    }

    public final long getPendingStopTime() {
      return pendingStopTime;
    }

    public final boolean getPitchChanged() {
      return pitchChanged;
    }

    public final float getPitchRatio() {
      return pitchRatio;
    }

    public final int getModulationType() {
      return modulationType;
    }

    public final int getFadeTime() {
      return fadeTime;
    }

    public final boolean getStopping() {
      return stopping;
    }

    public final long getStartTime() {
      return startTime;
    }

    public final int getVibratoMode() {
      return vibratoMode;
    }

    public final int getLoopCount() {
      return loopCount;
    }

    public final boolean getNeedsUpdate() {
      return needsUpdate;
    }
  }

  /**
   * Adds a dequeued job's age to the latency mean and then appends the job to pendingJobs; a null
   * job is ignored. Before the append, a PLAY cancels each still-pending STOP with the same id:
   * that STOP is marked done, and the last sound carrying the id is stopped and dropped at once
   * through removeSound.
   */
  private final void handleJob(SoundThread.Job job) {
    if (job == null) {
      return;
    }

    // find out how old the job is
    long latency = AppUtils.elapsedRealtime() - job.getTimestamp();

    // jobCount is at least 1 by the time it divides, so jobLatencyTotal / jobCount is the mean age
    // in ms.
    jobLatencyTotal += latency;
    jobCount += 1L;
    latency = AppUtils.elapsedRealtime() - job.getTimestamp();
    // Jobs 20 ms or older are logged with the running mean, e.g. age 25 with a total of 60 over 4
    // jobs logs average 15.
    if (latency >= 20L) {
      AppUtils.log("Latency: Job age was " + latency + " average: " + jobLatencyTotal / jobCount);

    }

    Iterator jobIterator = pendingJobs.iterator();
    while(jobIterator.hasNext()) {
      SoundThread.Job job2 = (SoundThread.Job)jobIterator.next();
      // Only an incoming PLAY cancels. A STOP that arrives while a PLAY is pending is queued
      // behind it and handled in order.
      if (job2.getSoundId() == job.getSoundId() && job2.getType() == SoundThread.JobType.STOP && job.getType() == SoundThread.JobType.PLAY) {
        job2.setDone(true);
        SoundThread.Sound soundToPlay = null;
        Iterator soundIterator = sounds.iterator();

        while(soundIterator.hasNext()) {
          SoundThread.Sound sd = (SoundThread.Sound)soundIterator.next();
          // There is no break, so the last matching sound in the list is the one removed.
          if( sd.getSoundId() == job.getSoundId()) soundToPlay = sd;

        }
        if (soundToPlay != null) {
          removeSound(soundToPlay);
        }
      }
    }
    pendingJobs.add(job);
  }

  public static final int getMaxSounds() {
    return maxSounds;
  }

  /**
   * Queues one job of any type. The effect arguments end up in Sound fields in run(): rotation
   * picks the tremolo and rotationLevel sets its depth, vibration picks the vibrato and
   * vibrationLevel sets its depth, fade 1 turns on a fade-in whose speed comes from fadeLevel, and
   * echo with echoLevel shape the release decay. Each level is divided by 50, so 50 is unit depth.
   */
  public final void play(
    SoundThread.JobType type,
    int soundId,
    float volume,
    Instruments.Instrument il,
    Instruments.Instrument ir,
    float note,
    int rotation,
    int vibration,
    int echo,
    int fade,
    int rotationLevel,
    int vibrationLevel,
    int echoLevel,
    int fadeLevel) {
    if( type == null) return;

    Instruments.Instrument defaultInstrument = Instruments.instruments.get(0);
    // A PLAY without both instruments is dropped silently. Other types only need the id, and a
    // missing instrument is replaced by entry 0.
    if (type == SoundThread.JobType.PLAY && (il == null || ir == null)) {
      return;
    }

    Exception e1;
    try {
      SoundThread.Job job = new SoundThread.Job();
      if (il != null) {
        job.setLeftInstrument(il);
      } else {
        job.setLeftInstrument(defaultInstrument);
      }
      if (ir != null) {
        job.setRightInstrument(ir);
      } else {
          job.setRightInstrument(defaultInstrument);
      }
      job.setVolume(volume);
      job.setSoundId(soundId);
      job.setNote(note);
      job.setType(type);
      job.reset(0L);
      // The 170 ms start cutoff and every latency log measure from this moment.
      job.setTimestamp(AppUtils.elapsedRealtime());
      job.setRotation(rotation);
      job.setVibration(vibration);
      job.setEcho(echo);
      job.setFade(fade);
      job.setRotationLevel(rotationLevel);
      job.setVibrationLevel(vibrationLevel);
      job.setEchoLevel(echoLevel);
      job.setFadeLevel(fadeLevel);
      // jobQueue is an unbounded LinkedBlockingQueue, so put never waits for space. An interrupt
      // makes it throw, and the job is then lost after its stack trace is logged.
      jobQueue.put(job);
      return;
    } catch (Exception e) {
      e1 = e;
    }
    AppUtils.log("Stpooping: SoundThread: Exception");
    AppUtils.logStackTrace(e1);
  }

  /**
   * Replaces one sound's pitchRatio, which run() set to the note at start; the stream rate becomes
   * basePitch × ratio × global pitch. For example, a sound started on note 2.0 has its computed
   * rate halved by adjustPitch(id, 1.0). Only sounds with a left channel change. The default
   * vibrato branch writes the new rate on the next pass, and vibrato modes use the ratio every
   * pass.
   */
  public final void adjustPitch(int soundId,float pitch) {
    SoundThread.Job job = new SoundThread.Job();
    job.setType(SoundThread.JobType.ADJUSTPITCH);
    job.setTimestamp(AppUtils.elapsedRealtime());
    job.setPitch(pitch);
    job.setSoundId(soundId);
    Exception e1;
    try {

      jobQueue.put(job);
      return;
    } catch (Exception e) {
      e1 = e;
    }
    AppUtils.logStackTrace(e1);
  }

  /**
   * The new level travels in the job's volume. The loop applies it to both sides of every
   * sound with this id that holds a left channel.
   */
  public final void adjustVolume(int soundId, float volume) {
    SoundThread.Job job = new SoundThread.Job();
    job.setType(SoundThread.JobType.ADJUSTVOLUME);
    job.setTimestamp(AppUtils.elapsedRealtime());
    job.setVolume(volume);
    job.setSoundId(soundId);
    Exception e1;
    try {
      jobQueue.put(job);
      return;
    } catch (Exception e) {
      e1 = e;
    }
    AppUtils.logStackTrace(e1);
  }

  /**
   * Sets the global rate factor. On the PITCH job the loop stores it and rewrites every left rate
   * as basePitch × pitchRatio × pitch and every right rate as its volume field × pitchRatio ×
   * pitch. New plays also pass it as the gain of their streams.
   */
  public final void setPitch(float pitch) {
    SoundThread.Job job = new SoundThread.Job();
    job.setType(SoundThread.JobType.PITCH);
    job.setTimestamp(AppUtils.elapsedRealtime());
    job.setPitch(pitch);
    Exception e1;
    try {
      jobQueue.put(job);
      return;
    } catch (Exception e) {
      e1 = e;
    }
    AppUtils.logStackTrace(e1);
  }

  public final BlockingQueue<SoundThread.SoundEvent> getRenderQueue() {
    return threadQueue;
  }

  /**
   * Returns the live list itself. The render thread reads only its size, to pick the stopStream
   * flag.
   */
  public final LinkedList<SoundThread.Sound> getSounds() {
    return sounds;
  }

  /**
   * The static running flag allows one active loop across all instances. A second start logs an
   * error and returns without touching the flag.
   */
  @Override
  public void run() {
    AppUtils.log("Latency: Starting Sound Thread with threads: " + threaded);
    if( running) {
      Keyboard.instance.log("e","Tried to start SoundThread when it was already running!");
      return;
    }

    running = true;

    // render channel for notes


    Thread renderThread = new Thread() {
      @Override
      public void run() {
        // Render loop: each SoundEvent either starts one side of a sound through Tune.playSound
        // and stores the returned channel on that side, or, when stop is set, stops the left
        // stream and then the right one if present. A single FIFO queue carries both kinds, so a
        // sound's stop is handled after its starts.
        while (true) {
          try {
            // An interrupt is printed and ends this thread; the main loop interrupts it when it
            // ends.
            SoundThread.SoundEvent event = getRenderQueue().take();

            if (!event.getStop()) {
              if (event.getRight()) {
                event.getSound().setRightChannel(event.getJob().playSound());
              } else {
                event.getSound().setLeftChannel(event.getJob().playSound());
              }
              SoundThread.Sound sound = event.getSound();
              Instruments.Tune tune = event.getJob();
              float tunePitch = tune.getPitch();
              // The base pitch is the played rate divided by the note, so later rate updates can
              // multiply it by pitchRatio and the global pitch again. It belongs to the left
              // stream; the right start keeps it.
              if (!event.getRight()) sound.setBasePitch(tunePitch / tune.getNote());
              continue;
            }

            // A stop event updates no field, because the loop drops the Sound from its list when
            // it queues the event.
            AppUtils.log("Stopping Sound " + event.getSound().getLeftChannel());
            // More listed sounds than maxSounds passes true to stopStream, e.g. 13 sounds against
            // 12. The count is read when the event is handled.
            if (getSounds().size() > SoundThread.getMaxSounds()) {
              SoundManager.stopStream(event.getSound().getLeftChannel(), true);
            } else {
              SoundManager.stopStream(event.getSound().getLeftChannel(), false);
            }

            // A right channel of 0 means no second instrument was started.
            if (event.getSound().getRightChannel() != 0) {
              if (getSounds().size() > SoundThread.getMaxSounds()) {
                SoundManager.stopStream(event.getSound().getRightChannel(), true);
              } else {
                SoundManager.stopStream(event.getSound().getRightChannel(), false);
              }
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
            return;
          }
        }
      }
    };

    // Without threaded, the render thread is created but never started, and the loop calls
    // SoundManager itself.
    if( threaded ) renderThread.start();

    while (true) {
      try {
        if (this.quitRequested) {
          running = false;
          break;
        }

        // The loop blocks on the queue only when idle. While any job or sound remains it runs pass
        // after pass without sleeping, since envelopes and modulations are recomputed from the
        // clock each time.
        if (this.pendingJobs.isEmpty() && this.sounds.isEmpty()) {
          AppUtils.log("Sleeping now.");
          this.handleJob(this.jobQueue.take());
        }

        // Takes everything else already queued without blocking, so one pass sees every request
        // that has arrived.
        while (this.jobQueue.peek() != null) {
          this.handleJob(this.jobQueue.take());
        }

        // process all pending jobs
        long time1;
        long time2;
        // Jobs are handled in arrival order. A job not marked done here stays in pendingJobs and
        // is tried again on the next pass; this happens to a STOP whose sound has no left channel
        // yet.
        for( Job j1 : pendingJobs ) {
          time1 = AppUtils.elapsedRealtime();
          // STOPALL only records that a stop-all is due; the id is compared only against -1. The
          // per-sound STOP jobs are built after this loop, because adding to pendingJobs while
          // iterating it would throw ConcurrentModificationException.
          if (j1.getType() == SoundThread.JobType.STOPALL) {
            this.stopAllId = j1.getSoundId();
            j1.setDone(true);
            AppUtils.log("Latency: Stopall took " + (AppUtils.elapsedRealtime() - time1));

          } else {
            Iterator soundIterator;
            SoundThread.Sound s;
            // A PLAY first retires the first sound that already carries the id. That sound is set
            // releasing with this job's echo settings and renamed to id + 500, so the new sound
            // owns the id for later STOP and ADJUST jobs while the old one fades.
            if (j1.getType() == SoundThread.JobType.PLAY) {
              soundIterator = this.sounds.iterator();

              while (true) {
                if (!soundIterator.hasNext()) {
                  s = null;
                  break;
                }

                s = (SoundThread.Sound) soundIterator.next();
                if (s.getSoundId() == j1.getSoundId()) {
                  break;
                }
              }

              Sound soundToGoAway = s;
              Sound soundToGoAway2 = null;
              if (soundToGoAway != null) {
                // the still playing sound moves to id + 500, an older sound already there is removed
                Iterator oldSoundIterator = this.sounds.iterator();

                while (oldSoundIterator.hasNext()) {
                  SoundThread.Sound sd = (SoundThread.Sound) oldSoundIterator.next();
                  if (sd.getSoundId() == j1.getSoundId() + 500) {
                    soundToGoAway2 = sd;
                  }

                }

                // Keeps at most one releasing voice per id when it has a channel. For example, a
                // third quick press of id 7 stops the voice at 507 outright before the second
                // voice moves there.
                if (soundToGoAway2 != null && soundToGoAway2.getLeftChannel() != 0) {
                  removeSound(soundToGoAway2);
                }

                if (!soundToGoAway.getStopping()) {
                  soundToGoAway.setStopping(true);
                }

                soundToGoAway.setSampleLength(j1.getEcho());
                soundToGoAway.setStartOffset(j1.getEchoLevel());
                // Set unconditionally, so a replay overrides an earlier stop time that a STOP had
                // already set.
                soundToGoAway.setPendingStopTime(AppUtils.elapsedRealtime() + soundToGoAway.getTargetTime());
                soundToGoAway.setSoundId(j1.getSoundId() + 500);
              }

              this.sounds.add(new SoundThread.Sound());
              Sound newSound = this.sounds.getLast();
              time2 = AppUtils.elapsedRealtime();
              long elapsedRealtime = time2 - time1;
              // Part 1 is the search and retirement above. Over 10 ms it is logged with the mean
              // latency of started plays; the + 1 keeps the division away from zero.
              if (elapsedRealtime > 10L) {
                AppUtils.log("Latency: WARNING Play part 1 took " + elapsedRealtime + " Milliseconds! Average: " + playLatencyTotal / (playCount + 1L));
              }

              AppUtils.elapsedRealtime();
              // A play more than 170 ms old is not started. Only started plays feed playCount and
              // playLatencyTotal.
              if (AppUtils.elapsedRealtime() - j1.getTimestamp() < 170L) {
                long latency = AppUtils.elapsedRealtime() - j1.getTimestamp();
                playCount += 1L;
                playLatencyTotal += latency;
                newSound.setStartTime(AppUtils.elapsedRealtime());
                newSound.setSoundId(j1.getSoundId());

                float newVol = 0f;
                // With fade above 0, the initial gain is 0, so the sound fades
                // in.
                if( j1.getFade() <= 0 ) newVol = j1.getVolume();

                Instruments.Tune.CurveHelper volCurve = Instruments.Tune.curveHelper;

                // The stream starts at newVol split by curveHelper for this id. Later volume
                // writes use the same two curve functions times currentLeftVolume, so a fade-in
                // climbs to the job's volume.
                Instruments.Tune j2 = new Instruments.Tune(j1.getNote(), 0L, j1.getLeftInstrument(), 0,
                  newVol * volCurve.volumeFromChannel(j1.getSoundId()),
                  newVol * volCurve.balanceFromChannel(j1.getSoundId()));

                // Holds the full job volume even when the stream starts at 0. In fade mode 1, the
                // per-pass fade multiplier ramps the stream up to it.
                newSound.setCurrentLeftVolume(j1.getVolume());

                newSound.setLeftInstrument(j1.getLeftInstrument());
                newSound.setRightInstrument(j1.getRightInstrument());

                long part2End = AppUtils.elapsedRealtime();
                long part2Took = part2End - time2;
                if (part2Took > 2L) {
                  AppUtils.log("Latency: WARNING Play part 2 took " + part2Took + " Milliseconds! Average: " + playLatencyTotal / (playCount + 1L));
                }

                // now output the audio of the left channel
                j2.setGain(pitch);
                // A threaded start leaves leftChannel at 0 until the render thread runs playSound.
                // Until then, a STOP waits and ADJUSTVOLUME and ADJUSTPITCH pass this sound by.
                if (threaded) {
                  threadQueue.add(new SoundEvent(newSound, j2, false, false));
                } else {
                  newSound.setLeftChannel(j2.playSound());
                  newSound.setBasePitch(j2.getPitch() / j1.getNote());
                }

                long elapsedRealtime2 = AppUtils.elapsedRealtime() - part2End;
                if (elapsedRealtime2 > 2L) {
                  AppUtils.log("Latency: WARNING Play part 3 took " + elapsedRealtime2 + " Milliseconds! Average: " + playLatencyTotal / (playCount + 1L));
                }

                // pitchRatio starts as the note, so basePitch × pitchRatio × pitch equals played
                // rate / note × note × pitch until adjustPitch replaces it.
                newSound.setPitchRatio(j1.getNote());

                // A right instrument with instrumentId 0 means a single-stream sound. rightChannel
                // then stays 0, and right-side volume and stop steps are skipped.
                if (j1.getRightInstrument().instrumentId != 0) {
                  j2 = new Instruments.Tune(j1.getNote(), 0L, j1.getRightInstrument(), 0,
                    newVol * volCurve.volumeFromChannel(j1.getSoundId()), newVol * volCurve.balanceFromChannel(j1.getSoundId()));

                  // When both sides use the same instrument, the right stream gets gain pitch / 2
                  // and its base rate in the volume field is halved too. For example, a played
                  // rate of 2.0 on note 2.0 stores 0.5, so later rate updates keep the half.
                  if (newSound.getLeftInstrument() == newSound.getRightInstrument()) {
                    if (threaded) {
                      j2.setGain(pitch / 2f);
                      this.threadQueue.add(new SoundEvent(newSound, j2, true, false));
                    } else {
                      newSound.setRightChannel(j2.setGain(pitch / 2f).playSound());
                    }

                    newSound.setVolume(j2.getPitch() / j1.getNote() / 2f);
                  } else {
                    if (threaded) {
                      j2.setGain(pitch);
                      threadQueue.add(new SoundEvent(newSound, j2, true, false));
                    } else {
                      newSound.setRightChannel(j2.setGain(pitch).playSound());
                    }

                    newSound.setVolume(j2.getPitch() / j1.getNote());
                  }

                  newSound.setCurrentRightVolume(j1.getVolume());
                }

                newSound.setModulationType(j1.getRotation());

                newSound.setVibratoMode(j1.getVibration());

                newSound.setFadeMode(j1.getFade());

                if (j1.getFade() > 0) {
                  AppUtils.log("Fading: Fademode " + j1.getFade());
                }

                // Each of these levels is later divided by 50, so 50 is unit depth in the tremolo,
                // vibrato and fade-in formulas.
                newSound.setFadeTime(j1.getRotationLevel());
                newSound.setLoopCount(j1.getVibrationLevel());

                newSound.setPanPercent(j1.getFadeLevel());
                // Job age at start. For example, a request at t=1000 started at t=1012 stores 12,
                // and a later stop delays the decay by those 12 ms.
                newSound.setTargetTime(AppUtils.elapsedRealtime() - j1.getTimestamp());
                // Modulation phases and the fade-in ramp count from here, and nothing else in
                // run() updates this value.
                newSound.setLastUpdateTime(AppUtils.elapsedRealtime());
              } else {
                AppUtils.log("SoundThread: Latency: Key was too late: " + (AppUtils.elapsedRealtime() - j1.getTimestamp()) + " with " + this.pendingJobs.size() + " jobs... " + this.jobQueue.size() + " ********************************************************************************");
              }

              // A PLAY is done after one pass, whether it started or not.
              j1.setDone(true);
              time2 = AppUtils.elapsedRealtime();
            } else {
              // A STOP acts on the last sound with the id. With no such sound it is dropped. With
              // a sound whose left channel is still 0, it stays pending until the render thread
              // has started that stream.
              if (j1.getType() == SoundThread.JobType.STOP) {
                soundIterator = this.sounds.iterator();

                Sound sd = null;
                while (soundIterator.hasNext()) {
                  s = (SoundThread.Sound) soundIterator.next();
                  if (s.getSoundId() == j1.getSoundId()) {
                    sd = s;
                  }
                }

                if (sd != null) {
                  if (sd.getLeftChannel() != 0) {
                    sd.setStopping(true);
                    // An already scheduled stop keeps its time, but the echo settings are still
                    // overwritten.
                    if (sd.getPendingStopTime() == 0L) {
                      sd.setPendingStopTime(AppUtils.elapsedRealtime() + sd.getTargetTime());
                    }

                    sd.setSampleLength(j1.getEcho());
                    sd.setStartOffset(j1.getEchoLevel());
                    j1.setDone(true);
                  }

                } else {
                  j1.setDone(true);
                }
              } else {
                if (j1.getType() == SoundThread.JobType.PITCH) {
                  // Rates are rewritten at once for every sound with a channel. Sounds in a
                  // vibrato mode get their rate overwritten again on the next sound pass.
                  this.pitch = j1.getPitch();
                  Iterator pitchIterator = this.sounds.iterator();
                  while (pitchIterator.hasNext()) {
                    SoundThread.Sound s1 = (SoundThread.Sound) pitchIterator.next();
                    if (s1.getLeftChannel() > 0) {

                      SoundManager.setRate(s1.getLeftChannel(), s1.getBasePitch() * s1.getPitchRatio() * pitch);
                    }

                    if (s1.getRightChannel() > 0) {
                      SoundManager.setRate(s1.getRightChannel(), s1.getVolume() * s1.getPitchRatio() * pitch);
                    }

                  }

                  j1.setDone(true);
                } else {
                  if (j1.getType() == SoundThread.JobType.ADJUSTVOLUME) {
                    soundIterator = this.sounds.iterator();

                    // The outer while runs once. The inner loop visits every sound, and
                    // needsUpdate forces the next volume write.
                    while (true) {
                      while (soundIterator.hasNext()) {
                        s = (SoundThread.Sound) soundIterator.next();
                        if (s.getSoundId() == j1.getSoundId()) {
                          if (s.getLeftChannel() > 0) {

                            s.setCurrentLeftVolume(j1.getVolume());
                            s.setCurrentRightVolume(j1.getVolume());
                            s.setNeedsUpdate(true);
                          }

                        }

                      }

                      j1.setDone(true);
                      break;
                    }
                  } else {
                    if (j1.getType() == SoundThread.JobType.ADJUSTPITCH) {
                      soundIterator = this.sounds.iterator();

                      // This runs once, like the branch above. pitchChanged makes the default
                      // vibrato branch write the new rate in this pass's sound loop.
                      while (true) {
                        while (soundIterator.hasNext()) {
                          s = (SoundThread.Sound) soundIterator.next();

                          if (s.getSoundId() == j1.getSoundId()) {
                            if (s.getLeftChannel() > 0) {

                              s.setPitchRatio(j1.getPitch());


                              s.setPitchChanged(true);
                              AppUtils.log("Pitchchanged is true.");
                            }

                          }

                        }

                        j1.setDone(true);
                        break;
                      }
                    } else {

                      // RELEASE, ADJUST and any other type are marked done with no effect.
                      j1.setDone(true);
                    }
                  }
                }
              }
            }
          }
        }


        // Expands a recorded STOPALL into one plain STOP per listed sound, using each sound's
        // current id, so sounds renamed to +500 are stopped too. These jobs carry echo 0, which
        // gives a plain decay, and they are handled on the next pass.
        if (this.stopAllId > -1) {

          AppUtils.log("Stopping all");
          Iterator stopIterator = this.sounds.iterator();

          while (stopIterator.hasNext()) {
            SoundThread.Sound s2 = (SoundThread.Sound) stopIterator.next();
            SoundThread.Job stopsound = new SoundThread.Job();
            stopsound.setType(SoundThread.JobType.STOP);
            stopsound.setSoundId(s2.getSoundId());
            pendingJobs.add(stopsound);
          }

          this.stopAllId = -1;
        }
        // Removes done jobs by index from the end, so earlier indexes stay valid.
        for (int i = this.pendingJobs.size() - 1; i >= 0; --i) {
          SoundThread.Job j1 = this.pendingJobs.get(i);
          if (j1.getDone()) {
            pendingJobs.remove(i);
          }
        }

        // Now process the sound queue!
        long timStart = AppUtils.elapsedRealtime();
        long time = AppUtils.elapsedRealtime();



        boolean hasChanged = false;
        float vol = 0.00f;

        // Walks from the end so that removing the current sound does not shift the sounds still to
        // be visited.
        for(int i = this.sounds.size() - 1; i >= 0; --i) {
          SoundThread.Sound ss = this.sounds.get(i);

          hasChanged = ss.getNeedsUpdate();
          // Release decay: once now is more than 10 ms past pendingStopTime, one step runs and the
          // time moves 20 ms on, so there is at most one step per pass. Without echo (sampleLength
          // below 1), each step multiplies the volume by the instrument's volumeScale. With echo,
          // the factor moves toward 1 by 0.45 × startOffset / 50 of the gap, e.g. scale 0.8 with
          // startOffset 50 gives 0.8 + 0.2 × 0.45 = 0.89.
          if (AppUtils.elapsedRealtime() - ss.getPendingStopTime() > 10L && ss.getStopping() && ss.getLeftChannel() > 0) {
            ss.setPendingStopTime(ss.getPendingStopTime() + 20L);
            SoundThread.Sound s4;
            if (ss.getSampleLength() < 1) {
              s4 = ss;
              s4.setCurrentLeftVolume(s4.getCurrentLeftVolume() * ss.getLeftInstrument().getVolumeScale());
              if (ss.getRightChannel() != 0) {
                s4 = ss;
                s4.setCurrentRightVolume(s4.getCurrentRightVolume() * ss.getRightInstrument().getVolumeScale());
              }
            } else {
              s4 = ss;
              s4.setCurrentLeftVolume(s4.getCurrentLeftVolume() * (ss.getLeftInstrument().getVolumeScale() + (1 - ss.getLeftInstrument().getVolumeScale()) * 0.45f * (float) ss.getStartOffset() / 50.0f));
              if (ss.getRightChannel() != 0) {
                s4 = ss;
                s4.setCurrentRightVolume(s4.getCurrentRightVolume() * (ss.getRightInstrument().getVolumeScale() + (1 - ss.getRightInstrument().getVolumeScale()) * 0.45f * (float) ss.getStartOffset() / 50.0f));
              }
            }

            // The sound ends when the left volume, and the right one if present, reach 0.002 or
            // less. With scale 0.8 and no echo, a volume of 1.0 needs 28 steps, about 560 ms.
            if (ss.getCurrentLeftVolume() <= 0.002D && (ss.getRightChannel() == 0 || ss.getCurrentRightVolume() <= 0.002D)) {
              ss.setCurrentLeftVolume(0.0f);
              ss.setCurrentLeftVolume(0.0f);
              if (threaded) {
                // The event carries only the Sound, and the render thread reads its channels when
                // it handles the event.
                threadQueue.add(new SoundEvent(ss, null, false, true));
              } else {
                if (sounds.size() > maxSounds) {
                  SoundManager.stopStream(ss.getLeftChannel(), true);
                } else {
                  SoundManager.stopStream(ss.getLeftChannel(), false);
                }

                if (ss.getRightChannel() != 0) {
                  if (sounds.size() > maxSounds) {
                    SoundManager.stopStream(ss.getRightChannel(), true);
                  } else {
                    SoundManager.stopStream(ss.getRightChannel(), false);
                  }

                }
              }

              // Now remove it from the sound list
              sounds.remove(ss);
              // A decay step forces a volume write; the final step needs none.
              hasChanged = false;
            } else {
              hasChanged = true;
            }
          }

          float fadeModePitch;

          // Volume and rate work needs a started left stream. Sounds still waiting for the render
          // thread are only checked for age.
          if (ss.getLeftChannel() > 0) {

            fadeModePitch = 1.0f;
            // Fade mode 1 multiplies the volume by min(ms since start × 8 / 500 × ((100 −
            // panPercent) / 50)², 1). With panPercent 50 full volume comes after 62.5 ms, with 0
            // after about 16 ms, and with 100 the factor stays 0.
            if (ss.getFadeMode() == 1) {
              float relpos = (float) (time - ss.getLastUpdateTime()) * 8.0F / 500.0F;
              fadeModePitch = (float) Math.min(relpos * (float) ((100.0F - ss.getPanPercent()) / 50.0D) * ((100.0F - ss.getPanPercent()) / 50.0D), 1.0D);
              hasChanged = true;
            }

            // tremolo
            switch (ss.getModulationType()) {
              // The tremolo gain is 0.7 plus a cosine of amplitude 0.3 × fadeTime / 50, e.g.
              // fadeTime 50 swings between 0.4 and 1.0. The phase is elapsed ms / 15 here, a
              // period of about 94 ms, and / 30 in mode 2, about 188 ms.
              case 1:
                vol = (float) (Math.cos((ss.getLastUpdateTime() - time) / 15.0F) * 0.3D * (double) (ss.getFadeTime() / 50.0F) + 0.7D);
                hasChanged = true;
                break;
              case 2:
                vol = (float) (Math.cos((ss.getLastUpdateTime() - time) / 30.0F) * 0.3D * (double) (ss.getFadeTime() / 50.0F) + 0.7D);
                hasChanged = true;
                break;
              // Mode 3 uses a sine whose depth grows by elapsed ms / 8000 up to 0.3 at 2.4 s,
              // scaled by (fadeTime / 50)².
              case 3:
                vol = (float) (Math.sin((ss.getLastUpdateTime() - time) / 30.0F) * (double) Math.min(0.3F, (time - ss.getLastUpdateTime()) / 8000.0F) * (double) (ss.getFadeTime() / 50.0F * (ss.getFadeTime() / 50.0F)) + 0.7D);
                hasChanged = true;
                break;
              // With no tremolo the gain is 1 and no write is forced, so the volume changes only
              // if something else set hasChanged.
              default:
                vol = 1.0F;
            }

            if (hasChanged) {
              // Depths above 0.7 can drive the sum below 0, e.g. fadeTime 150 in mode 1 reaches
              // −0.2. Such values are clamped to silence.
              if (vol < 0.0F) {
                vol = 0.0F;
              }

              SoundThread.Sound s3 = ss;
              // Each stream gets its current volume × fade multiplier × tremolo gain, split by
              // curveHelper's two functions of the sound's id. A sound renamed to +500 is
              // therefore split by its new id.
              SoundManager.setStereoVolume(s3.getLeftChannel(),
                ss.getCurrentLeftVolume() * 1.0f * fadeModePitch * vol * Instruments.Tune.curveHelper.volumeFromChannel(ss.getSoundId()),
                ss.getCurrentLeftVolume() * 1.0f * fadeModePitch * vol * Instruments.Tune.curveHelper.balanceFromChannel(ss.getSoundId()));
              if (ss.getRightChannel() != 0) {
                s3 = ss;
                SoundManager.setStereoVolume(s3.getRightChannel(), ss.getCurrentRightVolume() * 1.0f * fadeModePitch * vol * Instruments.Tune.curveHelper.volumeFromChannel(ss.getSoundId()), ss.getCurrentRightVolume() * 1.0f * fadeModePitch * vol * Instruments.Tune.curveHelper.balanceFromChannel(ss.getSoundId()));
              }
            }
            // Cleared after the write, so an ADJUSTVOLUME forces exactly one write.
            ss.setNeedsUpdate(false);
            // From here fadeModePitch is reused as the vibrato depth (loopCount / 50)², e.g.
            // loopCount 100 gives 4.
            fadeModePitch = (ss.getLoopCount() / 50.0f) * (ss.getLoopCount() / 50.0f);

            // vibrato
            switch (ss.getVibratoMode()) {
              // Vibrato sets each rate to base × pitchRatio × pitch × (1 + sin(elapsed ms × 1.3 /
              // 30) × 0.03 × depth), which is ±3 % at depth 1 with a period of about 145 ms. Mode
              // 2 uses / 100 and ±1 %, and mode 3 uses / 15 and ±1 %. The right stream uses its
              // own base rate from the volume field.
              case 1:
                SoundManager.setRate(ss.getLeftChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 30.0F * 1.3F) * (double) 0.03F * (double) fadeModePitch + 1.0D) * (double) ss.getBasePitch() * (double) ss.getPitchRatio() * (double) pitch));
                if (ss.getRightChannel() != 0) {
                  SoundManager.setRate(ss.getRightChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 30.0F * 1.3F) * (double) 0.03F * (double) fadeModePitch + 1.0D) * (double) ss.getVolume() * (double) ss.getPitchRatio() * (double) pitch));
                }
                break;
              case 2:
                SoundManager.setRate(ss.getLeftChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 100.0F * 1.3F) * (double) 0.01F * (double) fadeModePitch + 1.0D) * (double) ss.getBasePitch() * (double) ss.getPitchRatio() * (double) pitch));
                if (ss.getRightChannel() != 0) {
                  SoundManager.setRate(ss.getRightChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 100.0F * 1.3F) * (double) 0.01F * (double) fadeModePitch + 1.0D) * (double) ss.getVolume() * (double) ss.getPitchRatio() * (double) pitch));
                }
                break;
              case 3:
                SoundManager.setRate(ss.getLeftChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 15.0F * 1.3F) * (double) 0.01F * (double) fadeModePitch + 1.0D) * (double) ss.getBasePitch() * (double) ss.getPitchRatio() * (double) pitch));
                if (ss.getRightChannel() != 0) {
                  SoundManager.setRate(ss.getRightChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 15.0F * 1.3F) * (double) 0.01F * (double) fadeModePitch + 1.0D) * (double) ss.getVolume() * (double) ss.getPitchRatio() * (double) pitch));
                }
                break;
              // Mode 4 swells in: its amplitude is elapsed ms / 100000 × depth, capped at 0.015 ×
              // depth after 1.5 s, with a period of about 188 ms.
              case 4:
                vol = Math.min(0.015f * fadeModePitch, (time - ss.getLastUpdateTime()) / 100000.0f * fadeModePitch);
                SoundManager.setRate(ss.getLeftChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 30.0F) * (double) vol + 1.0D) * (double) ss.getBasePitch() * (double) ss.getPitchRatio() * (double) pitch));
                if (ss.getRightChannel() != 0) {
                  SoundManager.setRate(ss.getRightChannel(), (float) ((Math.sin((ss.getLastUpdateTime() - time) / 30.0F) * (double) vol + 1.0D) * (double) ss.getVolume() * (double) ss.getPitchRatio() * (double) pitch));
                }
                break;
              // Without vibrato, the rate is written only after an ADJUSTPITCH, using the same
              // base × ratio × pitch product as PITCH.
              default:
                if (ss.getPitchChanged()) {
                  SoundThread.Sound s5 = ss;

                  AppUtils.log("Setting pitch to " + s5.getBasePitch() * ss.getPitchRatio() * pitch);
                  vol = pitch;

                  SoundManager.setRate(ss.getLeftChannel(), s5.getBasePitch() * ss.getPitchRatio() * vol);
                  s5 = ss;
                  SoundManager.setRate(ss.getRightChannel(), s5.getVolume() * ss.getPitchRatio() * vol);
                }
            }

            ss.setPitchChanged(false);
          }

          // Any sound older than 30 s is stopped and dropped from the list.
          if (time - ss.getStartTime() > 30000L) {
            removeSound(ss);
          }
        }

        // Logs the sound pass when it took more than 20 ms.
        timStart = AppUtils.elapsedRealtime() - timStart;
        if (timStart > (long) 20) {
          AppUtils.log("Latency: Postprocessing for " + this.sounds.size() + " sounds took " + timStart);
        }
      } catch (InterruptedException e) {
        AppUtils.logStackTrace(e);
        running = false;
        break;
      }
    }
    // Ends the render thread through its InterruptedException; events still in its queue are not
    // handled.
    renderThread.interrupt();
  }

  /**
   * Stops a sound at once, without decay, and drops it from the list. In threaded mode this goes
   * through a stop event; otherwise stopStream is called directly, with the force flag when more
   * than maxSounds sounds are listed. The size is read before the removal, so it counts this
   * sound.
   */
  private void removeSound(SoundThread.Sound sound) {
    if (threaded) {
      threadQueue.add(new SoundThread.SoundEvent(sound, null, false, true));
    } else {
      if (sound.getLeftChannel() > 0) {
        if (this.sounds.size() > maxSounds) {
          SoundManager.stopStream(sound.getLeftChannel(), true);
        } else {
          SoundManager.stopStream(sound.getLeftChannel(), false);
        }
      }

      if (sound.getRightChannel() != 0) {
        if (this.sounds.size() > maxSounds) {
          SoundManager.stopStream(sound.getRightChannel(), true);
        } else {
          SoundManager.stopStream(sound.getRightChannel(), false);
        }
      }
    }
    sounds.remove(sound);
  }


  /**
   * Static, so it is shared by every instance; it is set while a run loop is active.
   */
  private static boolean running;

  /**
   * Message from the loop to the render thread. With stop false, it starts the Tune on the right
   * or left side of the sound; with stop true, the Tune is null and the sound's channels are
   * stopped.
   */
  public static final class SoundEvent {
    private Sound sound;
    private Instruments.Tune job;
    private boolean right;
    private boolean stop;

    public SoundEvent(Sound sound, Instruments.Tune job, boolean right, boolean stop) {
      this.sound = sound;
      this.job = job;
      this.right = right;
      this.stop = stop;
    }

    public final boolean getRight() {
      return this.right;
    }

    public final Sound getSound() {
      return this.sound;
    }

    public final boolean getStop() {
      return this.stop;
    }

    public final Instruments.Tune getJob() {
      return this.job;
    }
  }



  /**
   * A request passed from callers to the loop; which fields matter depends on type. done marks the
   * job for removal at the end of a pass. Because Job is an inner class, each instance holds its
   * SoundThread.
   */
  public final class Job {
    private boolean done;
    private int soundId;
    private long timestamp;
    private int echo;
    private int echoLevel;
    private int fade;
    private Instruments.Instrument rightInstrument;
    private int fadeLevel;
    private Instruments.Instrument leftInstrument;
    private float pitch;
    private float volume;
    private int rotation;
    private int rotationLevel;
    private SoundThread.JobType type;
    private int vibration;
    private int vibrationLevel;
    private float note;

    /**
     * Both instruments default to entry 0, so jobs other than PLAY still carry a non-null
     * instrument.
     */
    public Job() {

      leftInstrument = Instruments.instruments.get(0);
      rightInstrument = Instruments.instruments.get(0);
    }

    public final void reset(long frame) {
    }

    public final void setPitch(float pitch) {
      this.pitch = pitch;
    }

    public final void setNote(float note) {
      this.note = note;
    }

    public final void setRotation(int rotation) {
      this.rotation = rotation;
    }

    public final void setRotationLevel(int rotationLevel) {
      this.rotationLevel = rotationLevel;
    }

    public final void setType(SoundThread.JobType type) {
      this.type = type;
    }

    public final void setVibration(int vibration) {
      this.vibration = vibration;
    }

    public final void setVibrationLevel(int vibrationLevel) {
      this.vibrationLevel = vibrationLevel;
    }

    public final void setVolume(float volume) {
      this.volume = volume;
    }

    public final boolean getDone() {
      return this.done;
    }

    public final int getSoundId() {
      return this.soundId;
    }

    public final long getTimestamp() {
      return this.timestamp;
    }

    public final int getEcho() {
      return this.echo;
    }

    public final int getEchoLevel() {
      return this.echoLevel;
    }

    public final int getFade() {
      return this.fade;
    }

    public final int getFadeLevel() {
      return this.fadeLevel;
    }

    public final Instruments.Instrument getLeftInstrument() {
      return this.leftInstrument;
    }

    public final Instruments.Instrument getRightInstrument() {
      return this.rightInstrument;
    }

    public final float getPitch() {
      return this.pitch;
    }

    public final float getVolume() {
      return this.volume;
    }

    public final int getRotation() {
      return this.rotation;
    }

    public final int getRotationLevel() {
      return this.rotationLevel;
    }

    public final SoundThread.JobType getType() {
      return this.type;
    }

    public final int getVibration() {
      return this.vibration;
    }

    public final int getVibrationLevel() {
      return this.vibrationLevel;
    }

    public final float getNote() {
      return this.note;
    }

    public final void setDone(boolean done) {
      this.done = done;
    }

    public final void setSoundId(int soundId) {
      this.soundId = soundId;
    }

    public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
    }

    public final void setEcho(int echo) {
      this.echo = echo;
    }

    public final void setEchoLevel(int echoLevel) {
      this.echoLevel = echoLevel;
    }

    public final void setFade(int fade) {
      this.fade = fade;
    }

    public final void setFadeLevel(int fadeLevel) {
      this.fadeLevel = fadeLevel;
    }

    public final void setLeftInstrument(Instruments.Instrument instrument) {
      this.leftInstrument = instrument;
    }

    public final void setRightInstrument(Instruments.Instrument instrument) {
      this.rightInstrument = instrument;
    }
  }

  /**
   * RELEASE and ADJUST have no branch in run() and are dropped on their first pass.
   */
  public static enum JobType {
    PLAY,
    STOP,
    PITCH,
    RELEASE,
    STOPALL,
    ADJUSTVOLUME,
    ADJUST,
    ADJUSTPITCH;

  }

  /**
   * -1 means no stop-all is due. Any other value makes the next pass queue a STOP for every listed
   * sound.
   */
  private int stopAllId = -1;
  /**
   * Global rate factor in every stream's rate product; it starts at 1.
   */
  private float pitch;

  /**
   * With more listed sounds than this, every stopStream call passes true. Nothing here caps the
   * list itself.
   */
  private static int maxSounds = 12; // not const

  /**
   * Events for the render thread; it is filled only when threaded is set.
   */
  private BlockingQueue<SoundEvent> threadQueue;

  /**
   * The path from caller threads to the loop.
   */
  private BlockingQueue<SoundThread.Job> jobQueue;
  /**
   * Jobs taken from the queue and not yet done; only the loop thread touches this list.
   */
  private LinkedList<SoundThread.Job> pendingJobs;
  /**
   * Live sounds in start order, including releasing ones renamed to id + 500.
   */
  private LinkedList<SoundThread.Sound> sounds;
  private boolean quitRequested;
  /**
   * Chooses whether stream starts and stops run on the render thread or inline in the loop.
   */
  private boolean threaded;
  /**
   * Sum of job ages in ms; divided by jobCount, it gives the mean that handleJob logs.
   */
  private long jobLatencyTotal;
  /**
   * Sum of ages of started plays only; with playCount, it feeds the averages in the play timing
   * logs.
   */
  private long playLatencyTotal;

  private long playCount;

  private long jobCount;

  /**
   * Both queues are unbounded LinkedBlockingQueue instances, so add and put are never refused for
   * lack of capacity.
   */
  public SoundThread() {
    this.pitch = 1.0f;
    this.threadQueue = new LinkedBlockingQueue<>();
    this.jobQueue = new LinkedBlockingQueue<>();
    this.pendingJobs = new LinkedList<>();
    this.sounds = new LinkedList();
  }

}
