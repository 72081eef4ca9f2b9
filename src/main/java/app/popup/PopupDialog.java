/*
 * Shows a modal popup over an activity: a dimmed full-screen overlay holding a centered box with
 * an optional icon, message text and a row of buttons, attached to the first child of the
 * activity's content view. Each constructor registers a close runnable in a caller-owned list,
 * builds the view tree with its show animation already started, then adds the text and buttons in
 * order. Button taps, overlay taps and close runnables from the list all go through dismiss, which
 * checks a back-key flag and a one-shot dismissed flag. When the hide animation ends, the overlay
 * is removed and then onClose runs.
 */
package app.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.obvibex.keyboard.Keyboard;

public class PopupDialog {
    private LinearLayout iconLayout;
    /**
     * Holds the message TextView and sits beside the icon layout; addIcon and addIconView set its
     * minimum height and center its content vertically.
     */
    public LinearLayout textLayout;
    private LinearLayout buttonLayout;

    /**
     * Full-screen clickable layer added to rootView; removing it when the hide animation ends is
     * what takes the popup off the screen.
     */
    public RelativeLayout overlay = null;
    public LinearLayout box;

    /**
     * Set only by constructors that take a Runnable; the single-button constructor without one
     * leaves it null.
     */
    public Button firstButton;
    public Button secondButton;
    public Button thirdButton;
    public Button fourthButton;
    /**
     * Both animators are created in buildView, which every constructor reaches, so dismiss can
     * rely on hideAnimator being set.
     */
    public ObjectAnimator showAnimator;
    public ObjectAnimator hideAnimator;

    /**
     * Runs after the hide animation ends and the overlay is removed, unlike a button's Runnable,
     * which runs right after dismiss starts.
     */
    public Runnable onClose;
    /**
     * While true, dismiss(ctx, false) returns without closing, so close runnables run from
     * closeList leave this popup open; button taps and overlay taps clear it first.
     */
    boolean backKeyDisabled = false;
    // Set by the first dismiss that goes through; later taps and dismiss calls do nothing.
    private boolean dismissed = false;

    /**
     * First child of the activity's content view; buildView assigns it again, so constructors that
     * skip the direct assignment still get it.
     */
    ViewGroup rootView;

    /**
     * Caller-owned list shared with other code; this popup only adds its own closeAction and
     * removes that same instance on dismiss. When it is null, nothing is registered.
     */
    ArrayList<Runnable> closeList;
    /**
     * Calls dismiss without forcing, so it closes the popup only while the back key is enabled.
     */
    Runnable closeAction;

    /**
     * Builds an empty popup with the fade animation and no text or buttons; ctx must be an
     * Activity because of the cast. The back key stays enabled, so its close runnable can dismiss
     * it.
     */
    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList) {
        this.rootView = (ViewGroup) ((ViewGroup) ((Activity) ctx).findViewById(android.R.id.content)).getChildAt(0);

        this.closeList = closeList;
        if (closeList != null) {
            this.closeAction = new Runnable() {
                @Override
                public void run() {
                    dismiss(ctx, false);
                }
            };
            closeList.add(closeAction);
        }

        buildView(ctx, 1);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, String message, String button) {
        // Newlines become <br> before HTML parsing because HTML treats raw newlines as spaces; for
        // example "Saved\nRetry?" shows on two lines.
        this(ctx, closeList, Html.fromHtml(message.replace("\n", "<br>")), button);
    }

    /**
     * The button gets a null Runnable, so tapping it only dismisses; firstButton is not set and
     * the back key stays enabled.
     */
    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, Spanned message, String button) {
        this.rootView = (ViewGroup) ((ViewGroup) ((Activity) ctx).findViewById(android.R.id.content)).getChildAt(0);

        int AnimationMode = 1;

        this.closeList = closeList;
        if (closeList != null) {
            this.closeAction = new Runnable() {
                @Override
                public void run() {
                    dismiss(ctx, false);
                }
            };
            closeList.add(closeAction);
        }

        buildView(ctx, AnimationMode);
        addText(ctx, message);
        addButton(ctx, button, null);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, String message, String button, Runnable run, Integer AnimationMode) {
        this(ctx, closeList, Html.fromHtml(message.replace("\n", "<br>")), button, run, AnimationMode);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, String message, String button, Runnable run) {
        this(ctx, closeList, Html.fromHtml(message.replace("\n", "<br>")), button, run, 1);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, Spanned message, String button, Runnable run) {
        this(ctx, closeList, message, button, run, 1);
    }

    /**
     * Disables the back key before registering, so the closeList runnable cannot close this popup;
     * only its button, an overlay click handler or dismiss(ctx, true) can.
     */
    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, Spanned message, String button, Runnable run, Integer AnimationMode) {
        this.disableBackKey();

        this.closeList = closeList;
        if (closeList != null) {
            this.closeAction = new Runnable() {
                @Override
                public void run() {
                    dismiss(ctx, false);
                }
            };
            closeList.add(closeAction);
        }

        buildView(ctx, AnimationMode);
        addText(ctx, message);
        this.firstButton = addButton(ctx, button, run);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, String message, String button, Runnable run, String button2, Runnable run2) {
        this(ctx, closeList, Html.fromHtml(message.replace("\n", "<br>")), button, run, button2, run2);
    }

    /**
     * Same flow as the single-button form, with the two buttons placed in the row in the order
     * they are passed.
     */
    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, Spanned message, String button, Runnable run, String button2, Runnable run2) {
        AppUtils.log("Creating Popup ...");

        this.disableBackKey();

        this.closeList = closeList;
        if (closeList != null) {
            this.closeAction = new Runnable() {
                @Override
                public void run() {
                    dismiss(ctx, false);
                }
            };
            closeList.add(closeAction);
        }

        buildView(ctx, 1);
        addText(ctx, message);
        this.firstButton = addButton(ctx, button, run);
        this.secondButton = addButton(ctx, button2, run2);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, String message, String button, Runnable run, String button2, Runnable run2, String button3, Runnable run3) {
        this(ctx, closeList, Html.fromHtml(message.replace("\n", "<br>")), button, run, button2, run2, button3, run3);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, Spanned message, String button, Runnable run, String button2, Runnable run2, String button3, Runnable run3) {
        AppUtils.log("Creating 3 Popup ...");

        this.disableBackKey();

        this.closeList = closeList;
        if (closeList != null) {
            this.closeAction = new Runnable() {
                @Override
                public void run() {
                    dismiss(ctx, false);
                }
            };
            closeList.add(closeAction);
        }

        buildView(ctx, 1);
        addText(ctx, message);
        this.firstButton = addButton(ctx, button, run);
        this.secondButton = addButton(ctx, button2, run2);
        this.thirdButton = addButton(ctx, button3, run3);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, String message, String button, Runnable run, String button2, Runnable run2, String button3, Runnable run3, String button4, Runnable run4) {
        this(ctx, closeList, Html.fromHtml(message.replace("\n", "<br>")), button, run, button2, run2, button3, run3, button4, run4);
    }

    public PopupDialog(final Context ctx, ArrayList<Runnable> closeList, Spanned message, String button, Runnable run, String button2, Runnable run2, String button3, Runnable run3, String button4, Runnable run4) {
        AppUtils.log("Creating 4 Popup ...");

        this.disableBackKey();

        this.closeList = closeList;

        if (closeList != null) {
            this.closeAction = new Runnable() {
                @Override
                public void run() {
                    dismiss(ctx, false);
                }
            };
            closeList.add(closeAction);
        }

        buildView(ctx, 1);
        addText(ctx, message);
        this.firstButton = addButton(ctx, button, run);
        // Side padding drops from the 30 dp set in addButton to 10 dp so four buttons take less
        // width in the row; a row that is still too wide scrolls horizontally.
        this.firstButton.setPadding(dpToPx(ctx, 10), dpToPx(ctx, 6), dpToPx(ctx, 10), dpToPx(ctx, 6));
        this.secondButton = addButton(ctx, button2, run2);
        this.secondButton.setPadding(dpToPx(ctx, 10), dpToPx(ctx,6), dpToPx(ctx, 10), dpToPx(ctx, 6));
        this.thirdButton = addButton(ctx, button3, run3);
        this.thirdButton.setPadding(dpToPx(ctx, 10), dpToPx(ctx,6), dpToPx(ctx, 10), dpToPx(ctx, 6));
        this.fourthButton = addButton(ctx, button4, run4);
        this.fourthButton.setPadding(dpToPx(ctx, 10), dpToPx(ctx,6), dpToPx(ctx, 10), dpToPx(ctx, 6));
    }

    /**
     * Appends a button to the horizontal button row, so buttons appear in call order; a tap goes
     * through onButtonClick with the given Runnable, which may be null.
     */
    private Button addButton(final Context ctx, String button, final Runnable run) {
        Button b = new Button(ctx);

        AppUtils.log("Adding Button " + button);
        b.setText(button);
        b.setTextColor(Color.rgb(0, 0, 0));
        b.setTypeface(Keyboard.settings.getStandardFont());
        b.setPadding(dpToPx(ctx, 30), dpToPx(ctx, 6), dpToPx(ctx, 30), dpToPx(ctx, 6));

        // Text size is given in raw pixels from the keyboard settings scale rather than in sp.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.settings.scaleHeight(3));

        // A single line keeps long labels from wrapping; the HorizontalScrollView around the row
        // absorbs the extra width.
        b.setSingleLine(true);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(Keyboard.settings.scaleWidth(0.5), Keyboard.settings.scaleHeight(2), Keyboard.settings.scaleWidth(0.5), Keyboard.settings.scaleHeight(2));
        btnParams.gravity = Gravity.CENTER;

        b.setLayoutParams(btnParams);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(ctx, run, v);
            }
        });

        buttonLayout.addView(b);

        return b;
    }

    private void addText(Context ctx, Spanned message) {
        // An empty message adds no TextView, which leaves only the icon and buttons.
        if (!message.toString().equals("")) {
            AppUtils.log("Text was *" + message + "*");

            TextView t = new TextView(ctx);
            t.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            t.setTextColor(Color.rgb(50, 50, 50));
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.settings.scaleFont(6.5, 6.5));
            t.setText(message);
            t.setTypeface(Keyboard.settings.getStandardFont());

            textLayout.addView(t);
        }
    }

    /**
     * Nests overlay, box, a vertical ScrollView and a column holding a horizontal row of icon and
     * text layouts above a horizontally scrolling button row, then attaches the overlay to
     * rootView last. AnimationMode must not be null, because comparing it with 2 unboxes it.
     */
    private void buildView(Context ctx, Integer AnimationMode) {

        rootView = (ViewGroup) ((ViewGroup) ((Activity) ctx).findViewById(android.R.id.content)).getChildAt(0);

        AppUtils.log("Animation set.");

        this.overlay = new RelativeLayout(ctx);
        // A clickable overlay consumes touches that miss its children, so views under the popup do
        // not receive them.
        this.overlay.setClickable(true);

        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(overlayParams);

        // Alpha 150 of 255 dims the content behind the popup while leaving it visible.
        overlay.setBackgroundColor(Color.argb(150, 50, 50, 50));

        this.box = new LinearLayout(ctx);
        box.setGravity(Gravity.CENTER);
        box.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        boxParams.setMargins(Keyboard.settings.scaleHeight(4), Keyboard.settings.scaleHeight(2), Keyboard.settings.scaleHeight(4), Keyboard.settings.scaleHeight(2));
        box.setLayoutParams(boxParams);

        box.setBackgroundColor(Color.argb(200, 220, 220, 220));

        overlay.addView(box);

        // Mode 2 slides the box in from below, any other mode fades the overlay
        if (AnimationMode == 2) {
            // The start offset is 1.2 times the screen height, so the box begins fully below the
            // screen; on a 2000 px screen it slides from 2400 to 0 over one second and back out in
            // half a second.
            this.showAnimator = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, Keyboard.settings.getScreenHeight() * 1.2f, 0.f).setDuration(1000);
            this.hideAnimator = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 0.f, Keyboard.settings.getScreenHeight() * 1.2f).setDuration(500);
        } else {
            this.showAnimator = ObjectAnimator.ofFloat(overlay, View.ALPHA, 0.f, 1f).setDuration(150);
            this.hideAnimator = ObjectAnimator.ofFloat(overlay, View.ALPHA, 1f, 0.f).setDuration(150);
        }

        // Started here before the overlay is attached, which happens at the end of this method.
        showAnimator.start();

        ScrollView scrollView = new ScrollView(ctx);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollParams);
        // No bottom padding here because the buttons carry their own vertical margins.
        scrollView.setPadding(dpToPx(ctx, 15), dpToPx(ctx, 15), dpToPx(ctx, 15), dpToPx(ctx, 0));

        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);

        // A LinearLayout's default orientation is horizontal, so the icon and text sit side by
        // side.
        LinearLayout t = new LinearLayout(ctx);
        this.iconLayout = new LinearLayout(ctx);
        this.iconLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.iconLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.iconLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The 15 dp side padding is put on the left or the right of the icon depending on
        // the layout direction (left in left-to-right layouts).
        if (CountryHelper.ltr) {
            this.iconLayout.setPadding(dpToPx(ctx, 15), dpToPx(ctx,15), dpToPx(ctx, 0), dpToPx(ctx, 5.4f));
        } else {
            this.iconLayout.setPadding(dpToPx(ctx, 0), dpToPx(ctx,15), dpToPx(ctx, 15), dpToPx(ctx, 5.4f));
        }

        // Hidden until addIcon or addIconView adds a child and makes it visible.
        this.iconLayout.setVisibility(View.GONE);

        t.addView(this.iconLayout);

        this.textLayout = new LinearLayout(ctx);
        this.textLayout.setOrientation(LinearLayout.VERTICAL);

        t.addView(this.textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        l.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        HorizontalScrollView buttonsView = new HorizontalScrollView(ctx);
        // Fill viewport lets the centered button row stretch to the full width when the buttons
        // are narrower than the box, so its gravity can center them.
        buttonsView.setFillViewport(true);

        this.buttonLayout = new LinearLayout(ctx);
        this.buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.buttonLayout.setGravity(Gravity.CENTER);
        this.buttonLayout.setLayoutParams(buttonLayoutParams);

        buttonsView.addView(this.buttonLayout, buttonLayoutParams);

        l.addView(buttonsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        scrollView.addView(l);

        box.addView(scrollView);

        rootView.addView(overlay);
    }

    /**
     * Multiplies by display density and adds 0.5 before truncating, which rounds to the nearest
     * pixel; at density 1.5, 5.4 dp gives 8.1 + 0.5 = 8.6, so 8 px.
     */
    public static int dpToPx(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Clears the back-key flag so that dismiss goes through, then runs the Runnable at once while
     * the hide animation is still playing; a second tap after dismissal does nothing.
     */
    private void onButtonClick(final Context ctx, Runnable on_dismiss, View v) {
        if (dismissed) return;
        backKeyDisabled = false;
        dismiss(ctx, false);

        if (on_dismiss != null) {
            on_dismiss.run();
        }
    }

    /**
     * Passing true closes the popup even while the back key is disabled. The back-key check comes
     * before the dismissed check, so a refused call does not mark the popup dismissed and a later
     * call can still close it.
     */
    public void dismiss(final Context ctx, boolean ignoreBackKeyDisabled) {
        if (backKeyDisabled && !ignoreBackKeyDisabled) {
            AppUtils.log("Popup: no Back key allowed");
            return;
        }
        if (dismissed) return;
        dismissed = true;

        // Re-enabling here keeps the flag from staying set after the popup closes.
        this.enableBackKey();

        AppUtils.log(closeList != null ? "Popup: Closelist size: " + closeList.size() + " and backkey is " + backKeyDisabled : "Popup with no closelist!");

        // Removing by reference takes out only this popup's runnable and leaves the other entries
        // in the shared list.
        if (this.closeAction != null && closeList != null) {
            AppUtils.log("Popup: removing from closelist." + closeList.size());
            closeList.remove(this.closeAction);
        }

        AppUtils.log("Deleting Popup with closelist" + closeList + " and backkey " + backKeyDisabled + " and runnable" + this.closeAction);

        hideAnimator.start();
        // The listener is added after start(); only the first dismiss gets here, so it is added once.
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);

                // Views are removed only after the animation ends so that the fade or slide stays
                // visible; onClose runs last, after the overlay is gone.
                if (rootView != null)
                    rootView.removeView(overlay);
                if (textLayout != null)
                    textLayout.removeAllViews();
                if (onClose != null) {
                    AppUtils.log("Running!");
                    onClose.run();
                }
            }
        });
    }

    /**
     * Returns this so that calls can be chained after construction.
     */
    public PopupDialog disableBackKey() {
        AppUtils.log("Popup: Disabling back key.");
        backKeyDisabled = true;

        return this;
    }

    public PopupDialog enableBackKey() {
        AppUtils.log("Popup: Enabling back key.");
        backKeyDisabled = false;

        return this;
    }

    /**
     * The icon is src_w by src_h passed through scaleDp; the text layout's minimum height becomes
     * 1.25 times the icon height so the text centers beside it, for example a height of 40 gives
     * scaleDp(50).
     */
    public void addIcon(Context ctx, int resourceID, int src_w, int src_h) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Keyboard.settings.scaleDp(src_w),
                Keyboard.settings.scaleDp(src_h)
        );

        ImageView icon = new ImageView(ctx);

        // Puts 10 scaled units of space on the icon's right side, between it and the text.
        icon.setPadding(0, 0, Keyboard.settings.scaleDp(10.0f), 0);

        Keyboard.settings.loadResourceImage(ctx, icon, resourceID, Keyboard.settings.scaleDp(src_w), Keyboard.settings.scaleDp(src_h));

        this.iconLayout.addView(icon, params);
        this.iconLayout.setVisibility(View.VISIBLE);
        textLayout.setMinimumHeight(Keyboard.settings.scaleDp(src_h * 1.25f));
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Same as addIcon but takes a ready-made view; calling either method again adds another view
     * to the same row.
     */
    public void addIconView(View v, int src_w, int src_h) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Keyboard.settings.scaleDp(src_w),
                Keyboard.settings.scaleDp(src_h)
        );

        this.iconLayout.addView(v, params);
        this.iconLayout.setVisibility(View.VISIBLE);
        textLayout.setMinimumHeight(Keyboard.settings.scaleDp(src_h * 1.25f));
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Makes taps on the dimmed area close the popup even while the back key is disabled, because
     * the flag is cleared first; no button Runnable runs, only onClose after the animation.
     */
    public void setOnOverlayClick(final Context ctx) {
        this.overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyDisabled = false;
                dismiss(ctx, false);
            }
        });
    }
}
