package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README: mvn -B test -Dtest=StartApp): runs the app from its launcher with the
 * server stand-in up, opens each screen the room leads to and writes a PNG of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        AppRun.server();
        Room room = AppRun.start();
        // The ad panel must be up by now. Without it findViewWithTag gives null and the click
        // below throws.
        AppRun.settle(1000);
        AppRun.shot(room, "room-ad");
        room.getWindow().getDecorView().findViewWithTag("ad").performClick();
        AppRun.run(100);
        AppRun.shot(room, "room");
        int[] objects = {R.id.RoomKeyboard, R.id.RoomLessons, R.id.RoomSettings, R.id.RoomChat, R.id.RoomLevel};
        for (int id : objects) {
            room.findViewById(id).performClick();
            Intent intent = AppRun.nextStarted(room);
            // The screen class is taken from the started intent, so each room object is shot on
            // the screen it really opens.
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            AppRun.settle(500);
            AppRun.shot(screen, screen.getClass().getSimpleName());
        }
        // The radio is not in the list above. Its charts are shot on the room itself rather than
        // on a started screen.
        room.findViewById(R.id.RoomRadio).performClick();
        AppRun.settle(2000);
        AppRun.shot(room, "charts");
    }
}
