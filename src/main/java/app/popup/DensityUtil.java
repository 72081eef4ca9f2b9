/*
 * Converts density-independent sizes to pixels and reads string resources, all through the
 * application context held by Keyboard.instance.
 */
package app.popup;

import android.content.res.Resources;

import org.obvibex.keyboard.Keyboard;

public final class DensityUtil {

    /**
     * Adding 0.5 before truncating rounds non-negative results: 20 dp at density 2.625 is 52.5 px,
     * which gives 53.
     */
    public static final int dpToPx(double dp) {
        Keyboard.KeyboardSettings kb = Keyboard.instance;
        Resources res = kb.getAppContext().getResources();
        return (int) (dp * res.getDisplayMetrics().density + 0.5);
    }

    public static final int dpToPxInt(int dp) {
        Keyboard.KeyboardSettings kb = Keyboard.instance;
        Resources res = kb.getAppContext().getResources();
        float density = res.getDisplayMetrics().density;
        return (int) (density * dp + 0.5f);
    }

    public static final String getStringRes(int resource) {
        Keyboard.KeyboardSettings kb = Keyboard.instance;
        Resources res = kb.getAppContext().getResources();

        return res.getString(resource);
    }
}
