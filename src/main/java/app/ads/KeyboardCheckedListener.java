package app.ads;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridLayout;

import org.obvibex.keyboard.Chat;

/**
 * Check-change handler that passes its captured grid, notification key, label and dimmed alpha,
 * plus the event values, to Chat.bindNotificationToggle.
 */
public final class KeyboardCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Chat chat;
    public final GridLayout grid;
    public final String key;
    public final View label;
    /**
     * The label's alpha while the switch is off; it is copied at construction, so later changes to
     * the source value do not reach this listener.
     */
    public final float dimmedAlpha;

    public KeyboardCheckedListener(
            Chat chat,
            GridLayout grid,
            String key,
            View label,
            float dimmedAlpha) {
        this.chat = chat;
        this.grid = grid;
        this.key = key;
        this.label = label;
        this.dimmedAlpha = dimmedAlpha;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Runs on every check change, both on and off, with isChecked telling the two apart.
        Chat.bindNotificationToggle(
                this.chat,
                this.grid,
                this.key,
                this.label,
                this.dimmedAlpha,
                buttonView,
                isChecked
        );
    }
}
