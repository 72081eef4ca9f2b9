/*
 * Runs the main room screen and drives its shared state, held in RoomManager and the Keyboard
 * companion, through the activity lifecycle. onCreate sets up metrics and layout. Most of the
 * setup happens in onResume, but only after an onStart that found the screen on has set
 * wasStarted. onActivityResult stores results that Keyboard does not consume, and onResume handles
 * the chart-image ones once the room is rebuilt. onStop mirrors such a resume: it saves settings,
 * adds room time, registers callbacks and ends animations. Back first runs the newest close
 * runnable, and otherwise asks whether to leave the app.
 */
package org.obvibex.keyboard;

import app.popup.ActivityResultHandler;
import app.popup.AppUtils;
import app.popup.PopupDialog;
import app.popup.SoundManager;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import app.ads.AdManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.obvibex.keyboardfree.R;

public final class Room extends Activity {

    private Handler mainHandler;
    private Handler secondaryHandler;
    /**
     * Set by a full resume and cleared by the next onStop, so the stop work runs once per set-up
     * resume. A stop without it only logs.
     */
    private boolean adsPending;
    /**
     * Set in onStart only when the screen is on, and consumed by onResume. A resume without such a
     * start skips the whole room setup.
     */
    private boolean wasStarted;
    private boolean justResumed;
    /**
     * Marks that requestCode, resultCode and resultData hold a result that Keyboard did not
     * consume. onResume handles that result and then clears the flag.
     */
    private boolean hasPendingResult;
    private int requestCode;
    private int resultCode;
    private Intent resultData;

    /**
     * Both handlers bind to the thread that builds the activity, which for an Activity is the main
     * thread, so anything posted to them runs there.
     */
    public Room() {
        mainHandler = new Handler();
        secondaryHandler = new Handler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is kept for onResume, because onActivityResult arrives before onResume and
        // the room is only rebuilt there.
        if (!Keyboard.Companion.consumeActivityResult(this, requestCode, resultCode, data)) {
            AppUtils.log("Request Code was " + requestCode);
            this.hasPendingResult = true;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.resultData = data;
        }

    }

    @Override
    public void onBackPressed() {
        AppUtils.log("Back pressed: closelist is " + RoomManager.INSTANCE.getCloseRunnables().size());

        // Close runnables act as a stack: the last one added runs and closes the top popup. Only
        // when the list is empty does Back offer to leave the app.
        if (RoomManager.INSTANCE.getCloseRunnables().size() > 0) {
            ((Runnable) RoomManager.INSTANCE.getCloseRunnables().get(RoomManager.INSTANCE.getCloseRunnables().size() - 1)).run();
            // Scales to the screen height against a 1238 pixel reference. On a 2476 pixel tall
            // screen, multi is 2 and the value passed is 500 * 2 = 1000.
            float multi = Keyboard.Companion.getScreenHeight() / 1238.0F;
            Achievements.AchievementHelper.addLevelPoints(this, RoomManager.INSTANCE.getCloseRunnables(), 0, (int) (500 * multi), RoomManager.INSTANCE.getBlueProgress(), RoomManager.INSTANCE.getLevelText(), RoomManager.INSTANCE.getPointsText(), RoomManager.INSTANCE.getLvlUpSoundId());
        } else {
            Keyboard.Companion.sendAsync("Exit", "Exit Dialog Opened");

            try {
                Room room = this;
                new AlertDialog.Builder(this).setTitle(R.string.ExitReally).setMessage(R.string.ExitReallyLong)
                        .setNegativeButton(android.R.string.no, (dialog, which) -> onExitDeclined(dialog, which))
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> onExitConfirmed(room, dialog, which)).create().show();
            } catch (OutOfMemoryError e) {
                // If building the dialog runs out of memory, the app marks every instrument's
                // samples as not loaded, releases the sound manager and closes without asking.
                Iterator iterator = Instruments.instruments.iterator();

                while (iterator.hasNext()) {
                    Instruments.Instrument instrument = (Instruments.Instrument) iterator.next();
                    instrument.samplesLoaded = false;
                }

                SoundManager.release();
                this.finishAffinity();
                Keyboard.Companion.sendAsync("Exit", "Exiting with no memory");
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onConfigurationChanged means the activity handled the change itself and was not
        // recreated, so the screen size is read again here.
        Keyboard.Companion.updateScreenSize(this, false, true, false);
        AppUtils.log("Room: onConfigurationChanged! Height is now: " + Keyboard.Companion.getScreenHeight() + "," + Keyboard.Companion.getScreenWidth());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An OutOfMemoryError during setup flags low memory and shows the out-of-memory dialog.
        // Any other exception hands its stack trace to AppUtils.clearFile, and the activity
        // carries on.
        try {
            super.onCreate(savedInstanceState);
            RoomManager.INSTANCE.readScreenMetrics();
            // Room can also be opened from LoadingFromNotification, which does not call initAll,
            // so it is called here as well.
            Keyboard.Companion.initAll(Keyboard.Companion.getActivity());
            Keyboard.Companion.updateScreenSize(Keyboard.Companion.getActivity(), false, true, false);
            Keyboard.Companion.setNavBarColor(this);
            RoomManager.INSTANCE.onCreateRoom(this, mainHandler);
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (OutOfMemoryError e) {
            Keyboard.Companion.setLowMemory(true);
            Keyboard.Companion.showOutOfMemoryDialog(Keyboard.Companion.getActivity(), RoomManager.INSTANCE.getCloseRunnables());
            Keyboard.Companion.sendAsync("e", "Out of memory in room oncreate! W: " + Keyboard.Companion.getScreenWidth() + " H:" + Keyboard.Companion.getScreenHeight());
            AppUtils.log("Room: Out of Memory!");
        } catch (Exception e) {
            AppUtils.clearFile(this, AppUtils.getStackTraceString(e));
        }

    }

    @Override
    public void onDestroy() {
        AppUtils.log("Room: OnDestroy");
        super.onDestroy();
        // isFinishing separates a real close from a destroy for a configuration change. Only a
        // real close marks the room closed and drops the stop callback set in onStop.
        if (this.isFinishing()) {
            Keyboard.Companion.setRoomClosed(true);
            Keyboard.Companion.setStopCallback(null);
            Keyboard.Companion.sendAsync("Room", "Destroy and Finish");
        } else {
            Keyboard.Companion.sendAsync("Room", "Destroy and ConfigChange");
        }

    }

    @Override
    public void onPause() {
        AppUtils.log("Room: OnPause");
        AppUtils.log("Advertisment: onPause. Do nothing here.");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppUtils.log("Permission: Got a onRequestPermissionResult: " + requestCode + " " + permissions);
        // Matches the permission request code against the value returned by getPermissionRequestCode.
        if (requestCode == RoomManager.INSTANCE.getPermissionRequestCode()) {
            AppUtils.log("Permissons: Result was " + grantResults + " for " + permissions);
            // Only the first result is checked, and 0 is PackageManager.PERMISSION_GRANTED. A
            // grant calls onResume directly, whose setup runs only if wasStarted is still set. A
            // denial, or an empty result, finishes the task's activities.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                AppUtils.log("Permission C granted!");
                this.onResume();
            } else {
                AppUtils.log("Permission C revoked!");
                this.finishAffinity();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // wasStarted is cleared first, so one start leads to at most one setup even if onResume is
        // called again, as it is from onRequestPermissionsResult.
        if (this.wasStarted) {
            this.wasStarted = false;
            this.justResumed = true;
            this.adsPending = true;
            AppUtils.log("Advertisment: onResume after Start!");

            try {
                Chat.Companion.attachActivity(this);
                AppUtils.log("Advertisment: onResume Room");
                AdManager.INSTANCE.showInterstitial(this);
                AppUtils.log("Room: onResume *******************************");
                if (Build.VERSION.SDK_INT >= 29) {
                    AppUtils.log("Room: Legacy? " + Environment.isExternalStorageLegacy());
                }

                Keyboard.Companion.setRoomClosed(false);
                // onStop later subtracts this resume time from the current time to count the
                // seconds spent in the room.
                RoomManager.INSTANCE.setTime(AppUtils.elapsedRealtime());
                Keyboard.Companion.setPlayStart(AppUtils.elapsedRealtime());
                Keyboard.Companion.startSyncTask();
                // Startup dialogs register with the shared close runnables, so Back closes them
                // one at a time.
                Keyboard.Companion.showStartupDialogs(Keyboard.Companion.getActivity(), RoomManager.INSTANCE.getCloseRunnables());
                RoomManager.INSTANCE.showStatsError();
                Keyboard.Companion.updateScreenSize(Keyboard.Companion.getActivity(), false, true, false);
                RoomManager.INSTANCE.restoreOrientation();
                RoomManager.INSTANCE.startAnimations();
                RoomManager.INSTANCE.startIdleAnimations();
                RoomManager.INSTANCE.fetchAchievements();
                RoomManager.INSTANCE.updatePoster();
                RoomManager.INSTANCE.onResumeRoom();
                RoomManager.INSTANCE.startLoadingThread();
                RoomManager.INSTANCE.attachHandler(secondaryHandler);
                RoomManager.INSTANCE.resumeTutorial();
                RoomManager.INSTANCE.animateHints();
                RoomManager.INSTANCE.updateTodoList();
                RoomManager.INSTANCE.showRoomLayout();
                RoomManager.INSTANCE.checkLevelUp();
                RoomManager.INSTANCE.loadSoundsIfNeeded();
                RoomManager.INSTANCE.resumeRoomSetup();
                if (this.hasPendingResult) {
                    // Results stored in onActivityResult are handled here, once the room is set up again
                    if (this.requestCode == Keyboard.Companion.getChartImageRequestCode() || this.requestCode == Keyboard.Companion.getChartPhotoRequestCode() || this.requestCode == Keyboard.Companion.getChartFileRequestCode()) {
                        // Without a chart task the returned image cannot be applied, so an error
                        // popup with a 20 dp icon is shown instead.
                        if (RoomManager.INSTANCE.getChartTask() != null) {
                            ChartPanel chartPanel = RoomManager.INSTANCE.getChartTask();
                            // Folder permission is requested only while the chart panel is not
                            // uploading. The image result is passed on in either case, as long as
                            // the panel has dialogs.
                            if (chartPanel != null && !chartPanel.isUploading()) {
                                SongModeViews.INSTANCE.requestFolderPermission(RoomManager.INSTANCE.getChartTask());
                            }

                            chartPanel = RoomManager.INSTANCE.getChartTask();
                            if (chartPanel != null) {
                                ActivityResultHandler dialogs = chartPanel.getDialogs();
                                if (dialogs != null) {
                                    dialogs.onImageResult(this, this.requestCode, this.resultCode, this.resultData, RoomManager.INSTANCE.getCloseRunnables());
                                }
                            }
                        } else {
                            PopupDialog dialog = new PopupDialog(this, RoomManager.INSTANCE.getCloseRunnables(), "<b>Error:</b> Could not set the chart image, because the app was full closed. Probably your phone's memory runs low. Please close other apps and try again.", Keyboard.Companion.getResourceString(R.string.OK));
                            dialog.addIcon(this, R.drawable.error, Keyboard.Companion.dpToPx(20.0F), Keyboard.Companion.dpToPx(20.0F));
                        }
                    }

                    // Cleared for every request code, so a pending result with any other code is
                    // dropped here.
                    this.hasPendingResult = false;
                }
            } catch (Exception e) {
                // A failure stops the rest of the setup. An exception hands its stack trace to
                // clearFile, while an OutOfMemoryError flags low memory and shows the dialog.
                AppUtils.clearFile(this, AppUtils.getStackTraceString(e));
            } catch (OutOfMemoryError e) {
                Keyboard.Companion.setLowMemory(true);
                Keyboard.Companion.showOutOfMemoryDialog(Keyboard.Companion.getActivity(), RoomManager.INSTANCE.getCloseRunnables());
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // With the screen off, wasStarted stays false. The next onResume then skips the setup, and
        // the matching onStop only logs.
        if (!Keyboard.Companion.isScreenOn(this)) {
            AppUtils.log("Advertisment: Doing nothing. Screen is off.");
        } else {
            this.wasStarted = true;
            AppUtils.log("Advertisment: onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!this.adsPending) {
            AppUtils.log("Advertisment: filter spam Stop");
        } else {
            AppUtils.log("Advertisment: onStop");
            this.adsPending = false;
            Keyboard.Companion.sendAsync("Debug", "Animation: Room Pause");
            // Play time and settings are saved each time a set-up room stops.
            Keyboard.Companion.updateLastPlayTime();
            Keyboard.Companion.saveSettings("");
            // Adds the whole seconds spent in the room since the resume to the room seconds; 90500
            // ms adds 90.
            Keyboard.Companion.setRoomSeconds(Keyboard.Companion.getRoomSeconds() + (int) ((AppUtils.elapsedRealtime() - RoomManager.INSTANCE.getTime()) / (long) 1000));
            Keyboard.Companion.startWorker();
            Room room = this;
            // Both callbacks capture this Room so Keyboard can later reset its chat. onDestroy
            // clears the stop callback once the activity is finishing.
            Keyboard.Companion.setRestartCallback(() -> onRoomRestartCallback(room));
            Keyboard.Companion.setStopCallback(() -> onRoomStopCallback(room));
            RoomManager.INSTANCE.setSkipIntro(true);

            // Walks hint slots 0 to 9 and skips any empty slot.
            for (int i = 0; i < 10; ++i) {
                AnimatorSet animatorSet = RoomManager.INSTANCE.getHintAnimators()[i];
                if (animatorSet != null) {
                    animatorSet.end();
                }
            }

            ChartPanel.Companion.stopPlayback();
            // The remaining animations end one second later. The task is posted through the room
            // layout's view, so it runs on the main thread.
            this.findViewById(R.id.RoomLayout).postDelayed(() -> endAllAnimations(), 1000L);
        }
    }

    // Ends every running room animation so nothing keeps playing in the background
    private static final void endAllAnimations() {
        // Each list is handled the same way: every set's child animations are ended one by one.
        // The main list and both bubble lists are skipped when they are null.
        if (RoomManager.INSTANCE.getMainAnimations() != null) {
            ArrayList mainAnimations = RoomManager.INSTANCE.getMainAnimations();

            Iterator iterator = mainAnimations.iterator();

            while (iterator.hasNext()) {
                AnimatorSet animatorSet = (AnimatorSet) iterator.next();
                Iterator childIterator = (animatorSet.getChildAnimations()).iterator();

                while (childIterator.hasNext()) {
                    Animator animator = (Animator) childIterator.next();
                    animator.end();
                }
            }
        }

        // Popup animations are ended only when high quality is off.
        if (!Keyboard.Companion.isHighQuality()) {
            ArrayList popupAnimations = RoomManager.INSTANCE.getPopupAnimations();
            Iterator iterator = popupAnimations.iterator();

            while (iterator.hasNext()) {
                AnimatorSet animatorSet = (AnimatorSet) iterator.next();
                Iterator childIterator = (animatorSet.getChildAnimations()).iterator();

                while (childIterator.hasNext()) {
                    Animator animator = (Animator) childIterator.next();
                    animator.end();
                }
            }
        }

        if (RoomManager.INSTANCE.getBubbleAnimationsA() != null) {
            ArrayList bubbleAnimations = RoomManager.INSTANCE.getBubbleAnimationsA();

            Iterator iterator = bubbleAnimations.iterator();

            while (iterator.hasNext()) {
                AnimatorSet animatorSet = (AnimatorSet) iterator.next();
                Iterator childIterator = (animatorSet.getChildAnimations()).iterator();

                while (childIterator.hasNext()) {
                    Animator animator = (Animator) childIterator.next();
                    animator.end();
                }
            }
        }

        if (RoomManager.INSTANCE.getBubbleAnimationsB() != null) {
            ArrayList bubbleAnimations = RoomManager.INSTANCE.getBubbleAnimationsB();
            Iterator iterator = bubbleAnimations.iterator();

            while (iterator.hasNext()) {
                AnimatorSet animatorSet = (AnimatorSet) iterator.next();
                Iterator childIterator = (animatorSet.getChildAnimations()).iterator();

                while (childIterator.hasNext()) {
                    Animator animator = (Animator) childIterator.next();
                    animator.end();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.justResumed) {
            this.justResumed = false;
        }

        // Focus loss is recorded in RoomManager, and each regain of focus plays a random jingle.
        if (!hasFocus) {
            RoomManager.INSTANCE.setFocusLost(true);
            AppUtils.log("App visible: Room: Lost Focus.");
        } else {
            RoomManager.INSTANCE.setFocusLost(false);
            AppUtils.log("App visible: Room: Got focus.");
            RoomManager.INSTANCE.playRandomJingle();
        }

    }

    /**
     * The restart and stop callbacks do the same thing: they reset the chat of the Room captured
     * in onStop.
     */
    private static final void onRoomRestartCallback(Room room) {
        RoomManager.INSTANCE.resetChat(room);
    }

    private static final void onRoomStopCallback(Room room) {
        RoomManager.INSTANCE.resetChat(room);
    }

    private static final void onExitDeclined(DialogInterface dialog, int which) {
        Keyboard.Companion.sendAsync("Exit", "Not Exiting");
    }

    /**
     * Confirming finishes this activity and those below it in the task with the same affinity,
     * then reports the exit.
     */
    private static final void onExitConfirmed(Room room, DialogInterface dialog, int which) {
        room.finishAffinity();
        Keyboard.Companion.sendAsync("Exit", "Exiting");
    }
}
