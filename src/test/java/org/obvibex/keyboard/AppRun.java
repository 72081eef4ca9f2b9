package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.KeyboardServer;

/** Starts the app as its launcher does (Loading, Keyboard.initAll on Loading's thread, then Room). */
final class AppRun {

    private AppRun() {
    }

    static KeyboardServer server() throws Exception {
        return KeyboardServer.start();
    }

    /**
     * Answers an endpoint with the given handler, made from the stand-in's own one (a reply as a
     * real server may give it); returns the own one, which the test puts back with server().on.
     */
    static KeyboardServer.Handler answer(String name, UnaryOperator<KeyboardServer.Handler> with) throws Exception {
        Map<String, KeyboardServer.Handler> handlers = ReflectionHelpers.getField(server(), "handlers");
        KeyboardServer.Handler own = handlers.get(name);
        server().on(name, with.apply(own));
        return own;
    }

    static Room start() throws Exception {
        // The room's animations loop for as long as it is shown: frames run only as far as a test
        // advances the clock (run), so running the looper until idle ends.
        ShadowChoreographer.setPaused(true);
        ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class).setup();
        // Focus is reported by hand, as on a device once the window shows.
        loading.get().onWindowFocusChanged(true);
        Intent next = nextStarted(loading.get());
        assertEquals(Room.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Room.class, next).setup().get();
    }

    /** Waits for the activity to start another one (threads of the app may do it) and returns its intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // Bounded by 60 s of real time. Each round runs 20 ms of looper clock and sleeps 20 ms, so
        // app threads get time to work.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            run(20);
            Thread.sleep(20);
        }
        fail("no activity started by " + activity);
        // fail throws, so this is never reached; the method still needs a return.
        return null;
    }

    /** Runs the main looper, frames included, for the given time of its clock. */
    static void run(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper while background threads post to it, for the given real time. */
    static void settle(long millis) throws InterruptedException {
        // The looper clock moves 20 ms per round and each round takes at least 20 ms of real time,
        // so settle(1000) moves it at most 1000 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            run(20);
            Thread.sleep(20);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static File shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, as with a window never laid out, so each side is at
        // least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
