package app.ads;

import android.widget.CompoundButton;
import android.widget.GridLayout;

import org.obvibex.keyboard.Chat;

import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Check-change handler that passes its captured grid, key rows and spacing, plus the event values,
 * to Chat.bindNotificationToggle.
 */
public final class KeyboardCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Chat chat;
    public final GridLayout grid;
    public final ObjectRef<Object> firstKey;
    public final ObjectRef<Object> secondKey;
    /**
     * The spacing is copied at construction; later changes to the source value do not reach this
     * listener.
     */
    public final float spacing;

    public KeyboardCheckedListener(
            Chat chat,
            GridLayout grid,
            ObjectRef<Object> firstKey,
            ObjectRef<Object> secondKey,
            float spacing) {
        this.chat = chat;
        this.grid = grid;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.spacing = spacing;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Runs on every check change, both on and off, with isChecked telling the two apart.
        Chat.bindNotificationToggle(
                this.chat,
                this.grid,
                this.firstKey,
                this.secondKey,
                this.spacing,
                buttonView,
                isChecked
        );
    }
}
