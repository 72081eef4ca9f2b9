package app.ads;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

import refs.IntBox;

/**
 * Click handler that forwards its eight captured references plus the clicked view to
 * Studio.applyVibraSettings.
 */
public final class VibraSettingsClickListener implements View.OnClickListener {
    public final Studio studio;
    public final IntBox firstField;
    public final IntBox secondField;
    public final Button button;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final IntBox thirdField;
    public final IntBox fourthField;

    public VibraSettingsClickListener(
            Studio studio,
            IntBox firstField,
            IntBox secondField,
            Button button,
            TextView firstLabel,
            TextView secondLabel,
            IntBox thirdField,
            IntBox fourthField) {
        // Fields are final, so the IntBox holders are shared; changes made through them are seen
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
