/*
 * Robolectric tests of the app's popups on a 960 by 540 dp landscape screen: dialogs stacked on
 * the Settings screen, the bass instrument menu on the keyboard, the profile banner and the colour
 * wheel dialog. They act through clicks, Back presses and touch events sent straight to views, and
 * run animations forward with frames(). Checks read the children of the content root and the
 * dialog stack or close list, since a popup's entry leaves those lists before its view is removed
 * after the fade.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.obvibex.keyboard.AccountsTest.shown;
import static org.obvibex.keyboard.KeysTest.tap;
import static org.obvibex.keyboard.KeysTest.tapPanel;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.popup.ColorPickerDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** PopupDialog, PopupMenu, SlideInPanel and ColorPickerDialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PopupsTest {

    /** Animations advance one frame per step of the clock. */
    static void frames() {
        // Ten steps of AppRun.run(100), enough for the fades in these tests to end.
        for (int i = 0; i < 10; i++) AppRun.run(100);
    }

    @Test
    public void aLockedDialogClosesOnlyByItsButtonAndTheNextOneByBack() throws Exception {
        Room room = AppRun.start();
        room.onBackPressed();
        Settings s = SettingsTest.open(room).get();
        ViewGroup root = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        // Views already in the root; the dialog is added after them, at index views.
        int views = root.getChildCount();
        shown(s, "Privacy").performClick();
        View first = root.getChildAt(views);
        // The entry on top of the dialog stack for the Privacy dialog, compared below to tell the
        // dialogs apart.
        Runnable close = s.getDialogStack().get(0);
        // A dialog with a button action ignores Back.
        s.onBackPressed();
        frames();
        // The dialog is still attached and the stack still holds one entry after Back.
        assertSame(root, first.getParent());
        assertEquals(1, s.getDialogStack().size());

        shown(s, s.getString(R.string.OK)).performClick();
        frames();
        assertNull(first.getParent());
        // The first dialog is gone and one view is added in its place: the policy dialog.
        assertEquals(views + 1, root.getChildCount());
        // The stack's entry is a new one, the policy dialog's.
        assertNotSame(close, s.getDialogStack().get(0));
        // The policy dialog has no action, so Back closes it.
        s.onBackPressed();
        // Back empties the stack at once; the view leaves the root only after the fade frames.
        assertTrue(s.getDialogStack().isEmpty());
        frames();
        assertEquals(views, root.getChildCount());
    }

    @Test
    public void aButtonTappedTwiceWhileItsDialogFadesOutActsOnce() throws Exception {
        Room room = AppRun.start();
        room.onBackPressed();
        Settings s = SettingsTest.open(room).get();
        ViewGroup root = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        int views = root.getChildCount();
        shown(s, "Privacy").performClick();
        TextView ok = shown(s, s.getString(R.string.OK));
        ok.performClick();
        // The second click comes while the first dialog fades out.
        ok.performClick();
        frames();
        // One policy dialog follows the first, which is gone.
        assertEquals(1, s.getDialogStack().size());
        assertEquals(views + 1, root.getChildCount());
    }

    @Test
    public void theBassMenuClosesByBackOrOutsideAndPassesTheChoice() throws Exception {
        // Main is not drawn here, so the menus' fade-outs never end; the close list and the choice are checked.
        KeyboardWidget w = KeysTest.openKeyboard();
        ViewGroup root = (ViewGroup) w.getParent();
        tapPanel(w, 136, 86, 48);
        tap(w, w.getKeyboardDisplay().displayEdit);
        // The label of the current bass instrument, its name followed by " ▾".
        TextView name = (TextView) BackingTest.find(root, Instruments.instruments.get(BackingTrack.bassChannel).getName() + " ▾");

        name.performClick();
        // Opening the menu adds one entry to a close list that already holds one.
        assertEquals(2, w.getCloselist().size());
        ((Main) w.getContext()).onBackPressed();
        assertEquals(1, w.getCloselist().size());

        name.performClick();
        // Clicking the last view added to the root, the menu's layer, closes the menu as Back
        // does.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(1, w.getCloselist().size());

        name.performClick();
        int choice = 1;
        while (choice == BackingTrack.bassChannel || !Instruments.instruments.get(choice).isAvailable()) choice++;
        String chosen = Instruments.instruments.get(choice).getName();
        ((View) BackingTest.find(root.getChildAt(root.getChildCount() - 1), chosen).getParent()).performClick();
        // The choice becomes the bass channel and the label follows it.
        assertEquals(choice, BackingTrack.bassChannel);
        assertEquals(chosen + " ▾", name.getText().toString());
        assertEquals(1, w.getCloselist().size());
    }

    @Test
    public void theProfileBannerDismissesItselfAfterItsTime() throws Exception {
        Chat chat = ChatTest.editMyProfile();
        ChatTest.click(chat, "✔ Save");
        // The banner's overlay is the grandparent of its text view.
        View overlay = (View) ChatTest.find(chat, "Profile successfully updated!").getParent().getParent();
        assertTrue(overlay.isShown());
        // 3 s after it opened, the timer slides it out (600 ms) and removes it.
        AppRun.settle(3500);
        assertNull(overlay.getParent());
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now; x and y are in the view's own coordinates.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void aColourPickedOnTheWheelIsConfirmedOnlyByReleasingOnTheCentre() throws Exception {
        // The app has no caller of the picker: it is opened here over the room.
        Room room = AppRun.start();
        List<Integer> picked = new ArrayList<>();
        ColorPickerDialog dialog = new ColorPickerDialog(room, picked::add, Color.BLACK);
        dialog.show();
        View wheel = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The ring's right side (angle 0) is red; the centre is at 100, 100.
        touch(wheel, MotionEvent.ACTION_DOWN, 184, 100);
        touch(wheel, MotionEvent.ACTION_UP, 184, 100);
        // Pressing at the centre, then releasing on the ring, confirms nothing either.
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wheel, MotionEvent.ACTION_MOVE, 184, 100);
        touch(wheel, MotionEvent.ACTION_UP, 184, 100);
        assertTrue(picked.isEmpty());
        assertTrue(dialog.isShowing());

        // Pressed and released within the centre, the red chosen earlier is passed on and the
        // dialog closes; it opened with black.
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wheel, MotionEvent.ACTION_UP, 110, 110);
        assertEquals(List.of(Color.RED), picked);
        assertFalse(dialog.isShowing());
    }
}
