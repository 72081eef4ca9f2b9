/*
 * Click listener that holds a PopupDialog, a Studio, a text view and two strings, and on each
 * click forwards them with the clicked view to Studio.openDialog.
 */
package app.ads;

import app.popup.PopupDialog;

import android.view.View;
import android.widget.TextView;

import org.obvibex.keyboard.Studio;

public final class StudioLabelClickListener implements View.OnClickListener {
    public final PopupDialog source;
    public final Studio studio;
    public final TextView textView;
    /**
     * label and value are both Strings, so nothing catches them being passed in swapped order.
     */
    public final String label;
    public final String value;

    public StudioLabelClickListener(
            PopupDialog source,
            Studio studio,
            TextView textView,
            String label,
            String value) {
        this.source = source;
        this.studio = studio;
        this.textView = textView;
        this.label = label;
        this.value = value;
    }

    @Override
    public void onClick(final View view) {
        Studio.openDialog(
                this.source,
                this.studio,
                this.textView,
                this.label,
                this.value,
                view
        );
    }
}
