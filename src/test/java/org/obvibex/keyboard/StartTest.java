/*
 * Checks start and exit with Robolectric: AppRun.start leads from the Loading splash into the
 * room. The tests check the room's objects, that the splash finishes after starting the room, that
 * a permission refusal ends the room, and how Back works. Back first empties
 * RoomManager.INSTANCE's close list, and only then asks before quitting.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import app.popup.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The start from Loading into the room, Back and the exit question, a denied permission. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsFromLoadingIntoTheRoomWithItsObjects() throws Exception {
        Room room = AppRun.start();
        // The keyboard's instance holds the room as its current activity.
        assertSame(room, Keyboard.instance.getActivity());
        // All six room objects must be visible right after the start.
        for (int id : new int[] {R.id.RoomKeyboard, R.id.RoomRadio, R.id.RoomLessons, R.id.RoomChat, R.id.RoomLevel, R.id.RoomGold}) {
            assertEquals(View.VISIBLE, room.findViewById(id).getVisibility());
        }
        room.findViewById(R.id.RoomKeyboard).performClick();
        assertEquals(Main.class.getName(), AppRun.nextStarted(room).getComponent().getClassName());
    }

    @Test
    public void theSplashFinishesOnceItStartsTheRoom() throws Exception {
        // As AppRun.start: Loading set up, its window focused, then the room it starts.
        ShadowChoreographer.setPaused(true);
        // setup runs create, start and resume; the room intent follows the window focus given
        // next.
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        loading.onWindowFocusChanged(true);
        assertEquals(Room.class.getName(), AppRun.nextStarted(loading).getComponent().getClassName());
        // Back from the room then leaves the app instead of resuming the splash, which would load again.
        for (int i = 0; i < 50 && !loading.isFinishing(); i++) Thread.sleep(20);
        // The loop above polls up to 50 times 20 ms, about one second, so a finish that comes
        // after the focus call returns still passes.
        assertTrue(loading.isFinishing());
    }

    @Test
    public void backClosesOnlyTheTopPopupThenAsksBeforeQuitting() throws Exception {
        // Without an account the room opens the log-in dialog over itself, on its close list.
        Room room = AppRun.start();
        ViewGroup roomLayout = room.findViewById(R.id.RoomLayout);
        int views = roomLayout.getChildCount();
        // The log-in dialog is the only entry on the close list.
        assertEquals(1, RoomManager.INSTANCE.getCloseRunnables().size());

        // The first Back runs that entry: the list empties, the room layout loses one child and no
        // exit question appears.
        room.onBackPressed();
        assertTrue(RoomManager.INSTANCE.getCloseRunnables().isEmpty());
        assertEquals(views - 1, roomLayout.getChildCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With nothing left to close, Back shows the ExitReally question.
        room.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(exit);
        assertEquals(room.getString(R.string.ExitReally), shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AppRun.run lets the dismissal run before the dialog and room are checked; cancelling
        // keeps the room.
        AppRun.run(100);
        assertFalse(exit.isShowing());
        assertFalse(room.isFinishing());

        room.onBackPressed();
        // Confirming the question finishes the room.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        assertTrue(room.isFinishing());
    }

    @Test
    public void aDeniedStoragePermissionClosesTheApp() throws Exception {
        Room room = AppRun.start();
        // requestPermissions answers false when the permissions are not granted yet, and it sends
        // the request with RoomManager's request code.
        assertFalse(AppUtils.requestPermissions(room, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(RoomManager.INSTANCE.getPermissionRequestCode(), shadowOf(room).getLastRequestedPermission().requestCode);
        // A denied result for that code finishes the room.
        room.onRequestPermissionsResult(RoomManager.INSTANCE.getPermissionRequestCode(),
                shadowOf(room).getLastRequestedPermission().requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(room.isFinishing());
    }
}
