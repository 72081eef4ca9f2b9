package app.ads;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

import kotlin.jvm.internal.Ref.IntRef;

/**
 * Click handler that forwards its eight captured references plus the clicked view to
 * Studio.applyVibraSettings.
 */
public final class VibraSettingsClickListener implements View.OnClickListener {
    public final Studio studio;
    public final IntRef firstField;
    public final IntRef secondField;
    public final Button button;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final IntRef thirdField;
    public final IntRef fourthField;

    public VibraSettingsClickListener(
            Studio studio,
            IntRef firstField,
            IntRef secondField,
            Button button,
            TextView firstLabel,
            TextView secondLabel,
            IntRef thirdField,
            IntRef fourthField) {
        // Fields are final, so the IntRef holders are shared; changes made through them are seen
        // by every holder of the same box.
        this.studio = studio;
        this.firstField = firstField;
        this.secondField = secondField;
        this.button = button;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdField = thirdField;
        this.fourthField = fourthField;
    }

    @Override
    public void onClick(final View view) {
        // Argument order must match the applyVibraSettings signature; same-typed pairs can be
        // swapped without a compile error.
        Studio.applyVibraSettings(
                this.studio,
                this.firstField,
                this.secondField,
                this.button,
                this.firstLabel,
                this.secondLabel,
                this.thirdField,
                this.fourthField,
                view
        );
    }
}
