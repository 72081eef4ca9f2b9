/*
 * Click listener that stores a Studio, two IntRef boxes, a button and two labels at construction,
 * and on each click passes them with the clicked view to Studio.applyFadeSettings2. It holds no
 * logic of its own.
 */
package app.ads;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

import kotlin.jvm.internal.Ref.IntRef;

public final class FadeSettingsClickListener implements View.OnClickListener {
    public final Studio studio;
    /**
     * The caller's IntRef boxes are kept, not copied, so a value written through them by any
     * holder is seen on later clicks.
     */
    public final IntRef mode;
    public final IntRef level;
    public final Button button;
    public final TextView modeLabel;
    public final TextView levelLabel;

    public FadeSettingsClickListener(
            Studio studio,
            IntRef mode,
            IntRef level,
            Button button,
            TextView modeLabel,
            TextView levelLabel) {
        this.studio = studio;
        this.mode = mode;
        this.level = level;
        this.button = button;
        this.modeLabel = modeLabel;
        this.levelLabel = levelLabel;
    }

    @Override
    public void onClick(final View view) {
        Studio.applyFadeSettings2(
                this.studio,
                this.mode,
                this.level,
                this.button,
                this.modeLabel,
                this.levelLabel,
                view
        );
    }
}
