/*
 * Reacts to the broadcast sent when the user unlocks the device. It logs the action, and for
 * ACTION_USER_PRESENT only it does two things: on Android O and later it asks UpdateService to
 * schedule its next run with 1000, and on every version it starts the service if needed.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootUp2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppUtils.log("Notification: AFTER USER PRESENT: Got broadcast with action " + intent.getAction().toString());
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UpdateService.scheduleNext(1000);
            }
            else {
                UpdateService.startServiceIfNeeded(context);
            }
            UpdateService.startServiceIfNeeded(context);
        }
    }
}
