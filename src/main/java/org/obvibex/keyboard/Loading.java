/*
 * Shows the loading layout and, once the activity has both resumed and gained window focus, runs
 * the app-wide initialisation on a background thread before opening Room. onCreate records the
 * start time and onResume arms a one-shot flag. onWindowFocusChanged consumes that flag and calls
 * startLoading, which turns recording on and starts LoadingThread. The thread reads the start time
 * through the static accessor to log how long the screen existed, then starts Room and finishes
 * this activity.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.obvibex.keyboardfree.R;

public final class Loading extends Activity {

    private long startTime;
    /**
     * Set by onResume and cleared at the first focus gain after it, so each resume starts the
     * loading thread at most once, however often focus comes and goes.
     */
    private boolean resumed;

    private final void startLoading() {
        Keyboard.Companion.setRecordingActive(true);
        (new LoadingThread((Context) this, this)).start();
    }

    /**
     * Static accessor so the nested thread can read the start time through the Loading instance it
     * holds.
     */
    public static final long getStartTime(Loading loading) {
        return loading.startTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the logged delays also cover layout inflation.
        startTime = AppUtils.elapsedRealtime();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        Keyboard.Companion.setNavBarColor(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && resumed) {
            resumed = false;
            AppUtils.log("Loading: onResume after " + (AppUtils.elapsedRealtime() - startTime) + " onActivityResume LOCAL RESUME 1");
            super.onResume();
            AppUtils.log("onActivityResume LOCAL RESUME 2");
            // Runs only after the window has focus, so the loading layout is already on screen
            // while initAll works.
            startLoading();
        }

    }

    /**
     * Worker thread; it holds the activity itself as its context, starts Room from off the main
     * thread and finishes the splash.
     */
    public static final class LoadingThread extends Thread {

        final Context context;
        final Loading loading;

        LoadingThread(Context context, Loading loading) {
            this.context = context;
            this.loading = loading;
        }

        @Override
        public void run() {
            AppUtils.log("Loading: init all");
            long startTime = AppUtils.elapsedRealtime();
            Keyboard.Companion.initAll(this.context);
            AppUtils.log("Loading: Init all in " + (AppUtils.elapsedRealtime() - startTime) + "ms.");
            AppUtils.log("Loading: start intent for room.");
            Intent nextIntent = new Intent(this.context, Room.class);
            // Measured from the time taken in onCreate, so it covers the whole life of the splash
            // and not just initAll.
            AppUtils.log("Loading: Starting activity after " + (AppUtils.elapsedRealtime() - Loading.getStartTime(this.loading)) + "ms.");
            this.context.startActivity(nextIntent);
            // The splash is done: Back from the room leaves the app instead of coming back here.
            this.loading.finish();
        }
    }
}
