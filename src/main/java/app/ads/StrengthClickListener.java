/*
 * Keeps the references given at construction and adds no state of its own. Each click reuses the
 * same three labels, strength box and button.
 */
package app.ads;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

import kotlin.jvm.internal.Ref.IntRef;

/**
 * Click handler that forwards its captured labels, strength and button, plus the clicked view, to
 * Studio.bindStrengthListener.
 */
public final class StrengthClickListener implements View.OnClickListener {
    public final Studio studio;
    public final TextView weakLabel;
    /**
     * The IntRef box is shared with the creator, so a strength written through it by any holder is
     * what later clicks pass on.
     */
    public final IntRef strength;
    public final TextView mediumLabel;
    public final Button button;
    public final TextView strongLabel;

    public StrengthClickListener(
            Studio studio,
            TextView weakLabel,
            IntRef strength,
            TextView mediumLabel,
            Button button,
            TextView strongLabel) {
        this.studio = studio;
        this.weakLabel = weakLabel;
        this.strength = strength;
        this.mediumLabel = mediumLabel;
        this.button = button;
        this.strongLabel = strongLabel;
    }

    @Override
    public void onClick(final View view) {
        // Arguments go in the interleaved order weak label, strength, medium label, button, strong
        // label. The three labels share one type, so swapping two of them would still compile.
        Studio.bindStrengthListener(
                this.studio,
                this.weakLabel,
                this.strength,
                this.mediumLabel,
                this.button,
                this.strongLabel,
                view
        );
    }
}
