package app.popup;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose font shrinks until the text fits the available width, never going above
 * maxTextSize.
 */
public class CountryInfo extends AppCompatTextView {

    public float maxTextSize;


    Paint measurePaint;

    /**
     * If true, calling setTextSize from custom logic -- don't cache
     * it as the maximum. Otherwise, cache it as the maximum.
     * Keeps track of, in case, setTextSize called externally, as it
     * has to store the max up front, then restore original value
     */
    private boolean fitting = false;


    /**
     * Width to use while getWidth() is still 0, as set by setTextWithWidth.
     */
    private int fallbackWidth = 0;


    public CountryInfo(final Context context) {
        super(context);
        initDefaults();
    }

    private void initDefaults() {

        measurePaint = new Paint();
        measurePaint.set(getPaint());
        maxTextSize  = getTextSize();
    }

    private int lastWidthSpec = -1;


    /**
     * Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void fitText(String text, int textWidth) {
        // Before the first layout the width is 0, so the fallback is used. If that is also unset,
        // the size is left alone.
        if (textWidth <= 0) textWidth = fallbackWidth;
        if (textWidth <= 0) {
            return;
        }

        final int targetWidth   = textWidth - this.getPaddingLeft()
                - this.getPaddingRight();

        // Binary search over sizes from 2 to 100 px, stopping once the range is under 0.5. lo
        // stays at a size whose text is narrower than the target, or at 2 if even that is too
        // wide.
        float hi = 100;
        float lo = 2;

        final float threshold = 0.5f; // How close we have to be

        if(getPaint() == null) {
            AppUtils.log("FontFit: Paint was null.");
            measurePaint = new Paint();
        }else {
            measurePaint.set(getPaint());
        }


        while((hi - lo) > threshold) {

            float size = (hi + lo) / 2;
            measurePaint.setTextSize(size);
            if(measurePaint.measureText(text) >= targetWidth) {
                hi = size;
            }else {
                lo = size;
            }
        }

        // Mark the size as fitted, so it isn't cached as the maximum
        fitting = true;
        // The fitting flag must be set just before this call; the two-argument setTextSize clears
        // it and skips updating maxTextSize.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(lo, maxTextSize));
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        // Refits only when the width spec changes and is non-zero; otherwise it measures normally.
        if (widthMeasureSpec != lastWidthSpec && widthMeasureSpec != 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int wSize = MeasureSpec.getSize(widthMeasureSpec);

            final int height = getMeasuredHeight();

            fitText(getText().toString(), wSize);

            // Takes the full spec width and keeps the height that super computed.
            this.setMeasuredDimension(wSize, height);

            lastWidthSpec = widthMeasureSpec;
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        fitText(text.toString(), getWidth());
    }

    public void setTextWithWidth(final CharSequence text, final int measuredPageWidth) {
        fallbackWidth = measuredPageWidth;
        setText(text);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // A size set from outside becomes the new upper limit for fitting.
        maxTextSize  = getTextSize();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);

        if (!fitting) {
            maxTextSize  = getTextSize();
        } else {
            fitting = false;
        }
    }
}
