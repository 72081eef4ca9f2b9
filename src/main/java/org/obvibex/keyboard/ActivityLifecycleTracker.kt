package org.obvibex.keyboard

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.popup.AppUtils

/**
 * Keeps Keyboard.instance.activity pointing at the most recently created or resumed activity, and
 * runs the callbacks the stopped Room left with Keyboard: the restart one when a screen starts, the
 * stop one when the app leaves the screen (the current activity stops). Other callbacks only log.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        AppUtils.log("onActivityResumed:" + activity.localClassName)
        // Resume also updates the reference, so returning to an earlier activity makes it current
        // again.
        Keyboard.instance.activity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        AppUtils.log("onActivityStarted:" + activity.localClassName)
        KeyboardState.restartCallback?.run()
    }

    override fun onActivityStopped(activity: Activity) {
        AppUtils.log("onActivityStopped:" + activity.localClassName)
        // A screen that stops after another came up (Back from the chat to the room) is no stop of the app.
        if (Keyboard.instance.activity === activity) KeyboardState.stopCallback?.run()
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        AppUtils.log("onActivityCreated:" + activity.localClassName)
        Keyboard.instance.activity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        AppUtils.log("onActivityDestroyed:" + activity.localClassName)
    }

    override fun onActivityPaused(activity: Activity) {
        AppUtils.log("onActivityPaused:" + activity.localClassName)
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
}
