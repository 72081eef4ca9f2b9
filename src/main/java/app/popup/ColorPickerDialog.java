/*
 * Shows a dialog holding a color wheel of a fixed 200 by 200 pixels. Dragging on the ring sets the
 * fill color of the center disc. A press that begins and ends on the disc reports that color and
 * dismisses the dialog. The dialog wraps the caller's listener so that it is called first and the
 * dialog then closes. The initial color fills the disc until the ring is touched.
 */
package app.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }



    private static class ColorWheel extends View {
        private OnColorSelectedListener listener;
        private Paint wheelPaint;
        private Paint centerPaint;

        /**
         * Stops of the ring gradient. The first and last stops are equal, so the sweep closes
         * without a seam. interpolateColor reads the same array, so a touch angle gives the color
         * drawn under it.
         */
        private final int[] colors;

        /**
         * touching is true only while a press that began on the disc is held; centerActive tells
         * whether the finger is still over the disc.
         */
        private boolean touching;
        private boolean centerActive;



        ColorWheel(Context ct, OnColorSelectedListener listener, int color) {
            super(ct);
            this.listener = listener;

            // Generate the initial color wheel
            colors = new int[] {
                    0xFFFF0000, 0xFFFFFF55, 0xFF00FF00, 0xFF0000FF, 0xFFFF00FF,
                    0xFF880000, 0xFF003300, 0xFF000088, 0xFFFFFFFF, 0xFF000000,
                    0xFFFF0000
            };
            Shader s = new SweepGradient(0, 0, colors, null);

            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(s);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setStrokeWidth(32);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(color);
            centerPaint.setStrokeWidth(5);

        }

        /**
         * Linear step rounded to the nearest integer: going from 0 to 255 at p 0.5 gives 128.
         */
        private int interpolate(int start, int end, float p) {
            return start + Math.round(p * (end - start));
        }

        /**
         * Maps unit in 0..1 onto the stop array. With 11 stops, unit 0.25 gives p = 2.5, so the
         * result lies halfway between stops 2 and 3 in each ARGB channel.
         */
        private int interpolateColor(int[] colors, float unit) {
            if(unit <= 0f)return colors[0];
            if(unit >= 1f)return colors[colors.length - 1];

            float p = unit * (float)(colors.length-1);
            int i = (int) p;
            p -= i;

            final int c0 = colors[i];
            final int c1 = colors[i+1];
            final int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
            final int r = interpolate(Color.red(c0), Color.red(c1), p);
            final int g = interpolate(Color.green(c0), Color.green(c1), p);
            final int b = interpolate(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Radius 100 minus half of the 32 stroke is 84, so the stroke covers radii 68 to 100
            // and its outer edge meets the view edge.
            float r = 100 - wheelPaint.getStrokeWidth() * 0.5f;

            // Drawing around the origin keeps the gradient, which is centred at 0,0, in line with
            // the view center.
            canvas.translate(100, 100);

            canvas.drawOval(new RectF(-r, -r, r, r), wheelPaint);
            canvas.drawCircle(0, 0, 32, centerPaint);

            // While a press is held, a ring drawn 5 pixels outside the disc shows at full alpha
            // over the disc and at half alpha off it. Because setAlpha changes the paint color,
            // the saved color and FILL style are restored afterwards.
            if(touching) {
                int oc = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);

                if(centerActive) {
                    centerPaint.setAlpha(0xFF);
                }else {
                    centerPaint.setAlpha(0x80);
                }

                canvas.drawCircle(0f, 0f, 32 + centerPaint.getStrokeWidth(), centerPaint);

                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(oc);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The size is fixed and ignores the specs, matching the offset of 100 used in drawing
            // and touch handling.
            setMeasuredDimension(200, 200);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final float x = event.getX() - 100f;
            final float y = event.getY() - 100f;
            // Touch points are shifted to the wheel center and tested against the disc radius of
            // 32.
            boolean inCenter = Math.hypot(x, y) <= 32;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = inCenter;

                    if(inCenter) {
                        centerActive = true;

                        invalidate();

                        break;
                    }
                    // Touching the wheel picks a color right away

                case MotionEvent.ACTION_MOVE:
                    if(touching) {
                        if(centerActive != inCenter) {
                            centerActive = inCenter;
                            invalidate();
                        }
                    }else {
                        // atan2 gives -π..π in screen axes, where y grows downward; dividing by 2π
                        // and adding 1 when negative gives 0..1 clockwise from the right. A touch
                        // straight below the center gives 0.25.
                        float angle = (float)Math.atan2(y, x);
                        float fract = angle / 6.283185f;

                        if (fract < 0f) {
                            fract += 1f;
                        }

                        centerPaint.setColor(interpolateColor(colors, fract));
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a press that began on the disc can select a color; dragging on the ring
                    // never reports one.
                    if(touching) {
                        if (inCenter) {
                            listener.onColorSelected(centerPaint.getColor());
                        }

                        touching = false;

                        invalidate();
                    }
                    break;
            }

            // Consuming every event keeps MOVE and UP events coming to this view.
            return true;
        }
    }

    private OnColorSelectedListener listener;
    private int initialColor;



    public ColorPickerDialog(Context ct, OnColorSelectedListener listener, int color) {
        super(ct);
        this.listener = listener;
        this.initialColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wraps the caller's listener so that choosing a color also closes the dialog.
        final OnColorSelectedListener listener = new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                ColorPickerDialog.this.listener.onColorSelected(color);
                dismiss();
            }
        };

        ColorWheel cw = new ColorWheel(getContext(), listener, initialColor);
        setContentView(cw);
        setTitle("Pick a Color");
    }


}
