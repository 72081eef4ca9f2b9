/*
 * Click listener that keeps a Studio, four IntRef boxes, a button and two labels, and on each
 * click passes them with the clicked view to Studio.applyVibraSettings. The mode and level boxes
 * travel alongside the oldMode and oldLevel boxes, so both pairs reach the call together on every
 * click.
 */
package app.ads;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

import kotlin.jvm.internal.Ref.IntRef;

public final class VibraSettingsClickListener implements View.OnClickListener {
    public final Studio studio;
    public final IntRef mode;
    public final IntRef level;
    public final Button button;
    public final TextView modeLabel;
    public final TextView levelLabel;
    /**
     * oldMode and oldLevel are separate boxes from mode and level. Whichever boxes the caller
     * passes here are what applyVibraSettings gets as the old values.
     */
    public final IntRef oldMode;
    public final IntRef oldLevel;

    public VibraSettingsClickListener(
            Studio studio,
            IntRef mode,
            IntRef level,
            Button button,
            TextView modeLabel,
            TextView levelLabel,
            IntRef oldMode,
            IntRef oldLevel) {
        // Fields are final, so the IntRef holders are shared; changes made through them are seen
        // by every holder of the same box.
        this.studio = studio;
        this.mode = mode;
        this.level = level;
        this.button = button;
        this.modeLabel = modeLabel;
        this.levelLabel = levelLabel;
        this.oldMode = oldMode;
        this.oldLevel = oldLevel;
    }

    @Override
    public void onClick(final View view) {
        // All four IntRef arguments share one type, so only a manual check against the signature
        // confirms their order.
        Studio.applyVibraSettings(
                this.studio,
                this.mode,
                this.level,
                this.button,
                this.modeLabel,
                this.levelLabel,
                this.oldMode,
                this.oldLevel,
                view
        );
    }
}
