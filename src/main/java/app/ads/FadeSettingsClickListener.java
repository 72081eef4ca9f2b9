package app.ads;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

import kotlin.jvm.internal.Ref.IntRef;

/**
 * Click handler that forwards its captured fields and the clicked view to
 * Studio.applyFadeSettings2.
 */
public final class FadeSettingsClickListener implements View.OnClickListener {
    public final Studio studio;
    public final IntRef firstField;
    public final IntRef secondField;
    public final Button button;
    public final TextView firstLabel;
    public final TextView secondLabel;

    public FadeSettingsClickListener(
            Studio studio,
            IntRef firstField,
            IntRef secondField,
            Button button,
            TextView firstLabel,
            TextView secondLabel) {
        // Every field is final and set once, so the handler always acts on the objects given at
        // creation.
        this.studio = studio;
        this.firstField = firstField;
        this.secondField = secondField;
        this.button = button;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
    }

    @Override
    public void onClick(final View view) {
        // The static call receives the studio explicitly, as it has no this of its own.
        Studio.applyFadeSettings2(
                this.studio,
                this.firstField,
                this.secondField,
                this.button,
                this.firstLabel,
                this.secondLabel,
                view
        );
    }
}
