package app.ads;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

import kotlin.jvm.internal.Ref.IntRef;

/**
 * Click handler that forwards its captured labels, field and button, plus the clicked view, to
 * Studio.bindStrengthListener.
 */
public final class StrengthClickListener implements View.OnClickListener {
    public final Studio studio;
    public final TextView firstLabel;
    public final IntRef field;
    public final TextView secondLabel;
    public final Button button;
    public final TextView thirdLabel;

    public StrengthClickListener(
            Studio studio,
            TextView firstLabel,
            IntRef field,
            TextView secondLabel,
            Button button,
            TextView thirdLabel) {
        // Three TextView fields share a type, so a swap in construction order would compile yet
        // feed the wrong labels.
        this.studio = studio;
        this.firstLabel = firstLabel;
        this.field = field;
        this.secondLabel = secondLabel;
        this.button = button;
        this.thirdLabel = thirdLabel;
    }

    @Override
    public void onClick(final View view) {
        // Argument order differs from the other listeners here: the labels come before the button.
        Studio.bindStrengthListener(
                this.studio,
                this.firstLabel,
                this.field,
                this.secondLabel,
                this.button,
                this.thirdLabel,
                view
        );
    }
}
