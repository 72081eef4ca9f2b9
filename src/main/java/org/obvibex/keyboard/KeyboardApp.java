package org.obvibex.keyboard;

import android.app.Application;

/**
 * The app's process. Whichever screen it starts at (Loading, or LoadingFromNotification when a
 * notification is tapped), Keyboard has its contexts and stored values and follows the current
 * activity from then on.
 */
public final class KeyboardApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (KeyboardState.class) {
            Keyboard.settings.initializeContext(this);
            // No activity exists yet, so getContext falls back to the context set just above.
            Keyboard.settings.setActivity(null);
            // Clearing loaded forces loadPreferences below to read storage, even if an earlier
            // call in this process already set it.
            KeyboardState.loaded = false;
            Keyboard.settings.loadPreferences(this);
            registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        }
    }
}
