package app.popup;

import android.content.res.Resources;

import org.obvibex.keyboard.Keyboard;

import kotlin.jvm.internal.Intrinsics;

public final class DensityUtil {

    /**
     * Rounds by adding 0.5 and truncating, so 20 dp at density 2.625 gives 52.5 + 0.5, which is 53
     * px. Needs Keyboard.instance to be set.
     */
    public static final int dpToPx(double f) {
        Keyboard.KeyboardSettings kb = Keyboard.instance;
        Resources res = kb.getAppContext().getResources();
        double c = f;
        double d = res.getDisplayMetrics().density;
        double half = 0.5f;
        double px = (c * d) + half;
        return (int) px;
    }

    /**
     * The same rounding as dpToPx, but with an int input and float arithmetic.
     */
    public static final int dpToPxInt(int f) {
        Keyboard.KeyboardSettings kb = Keyboard.instance;
        Resources res = kb.getAppContext().getResources();
        float density = res.getDisplayMetrics().density;
        return (int) (density * f + 0.5f);
    }

    public static final String getStringRes(int resource) {
        Keyboard.KeyboardSettings kb = Keyboard.instance;
        Resources res = kb.getAppContext().getResources();

        String st = res.getString(resource);

        Intrinsics.checkNotNullExpressionValue(st, "Keyboard.appcontext().re\u2026getString(StringResource)");

        return st;
    }
}
