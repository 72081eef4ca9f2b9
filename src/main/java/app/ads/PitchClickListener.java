/*
 * Keeps the arguments of one pitch menu in final fields and, on every click, passes them unchanged
 * to KeyboardDisplay.showPitchMenu together with the view that was tapped.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.obvibex.keyboard.KeyboardDisplay;

/**
 * Click handler that opens the pitch menu of one drum channel through
 * KeyboardDisplay.showPitchMenu.
 */
public final class PitchClickListener implements View.OnClickListener {
    public final Context context;
    public final TextView pitch;
    /**
     * The list object the caller passed in is stored as it is, so the menu works on the caller's
     * own list.
     */
    public final ArrayList<Runnable> closelist;
    public final KeyboardDisplay display;
    public final int channel;

    public PitchClickListener(
            Context context,
            TextView pitch,
            ArrayList<Runnable> closelist,
            KeyboardDisplay display,
            int channel) {
        this.context = context;
        this.pitch = pitch;
        this.closelist = closelist;
        this.display = display;
        this.channel = channel;
    }

    @Override
    public void onClick(final View view) {
        // The clicked view is passed last, so the menu gets the view that was actually tapped and
        // not a view fixed when the listener was built.
        KeyboardDisplay.showPitchMenu(
                this.context,
                this.pitch,
                this.closelist,
                this.display,
                this.channel,
                view
        );
    }
}
