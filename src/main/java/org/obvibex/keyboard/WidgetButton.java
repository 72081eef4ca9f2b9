/*
 * Bitmap button for a custom-drawn widget that keeps its position, size, padding and optional
 * label. setBounds places it and rescales the normal and alternate images to a width with the
 * original aspect ratio. drawOn paints the alternate image while active and the normal one
 * otherwise, with the label nudged when active. containsPoint does hit testing on the padded
 * rectangle and ignores hidden buttons.
 */
package org.obvibex.keyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class WidgetButton {

    int left;
    int top;
    int width;
    int height;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    /**
     * Vertical center of the label's bounds relative to its baseline; it is subtracted when
     * drawing to center the text vertically.
     */
    int textCenterY;

    boolean hidden = false;
    private boolean active = false;
    String text = "";
    Paint paint = new Paint();

    /**
     * The size starts as the bitmap's own size, or 0 × 0 without one, until setBounds rescales it.
     */
    WidgetButton(Bitmap image){
        this.originalImage = image;
        this.scaledImage = originalImage;
        if (image != null) {
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
        else{
            this.width = 0;
            this.height = 0;
        }
    }

    /**
     * Both bitmaps must be present for a nonzero size.
     */
    WidgetButton(Bitmap image, Bitmap alternateImage){
        this.originalImage = image;
        this.scaledImage = originalImage;
        this.alternateImage = alternateImage;
        this.scaledAlternateImage = alternateImage;
        if (image != null && alternateImage != null) {
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
        else{
            this.width = 0;
            this.height = 0;
        }
    }

    /**
     * The new image is scaled to the current width and height, so a button still 0 × 0 would need
     * setBounds first.
     */
    void setImage(Bitmap image){
        if (image != null) {
            this.originalImage = image;
            scaledImage = Bitmap.createScaledBitmap(image, width, height, true);
        }
    }

    Bitmap originalImage;
    Bitmap scaledImage;
    Bitmap alternateImage;
    Bitmap scaledAlternateImage;
    void draw(Canvas canvas){

        drawOn(canvas, paint);
    }

    void drawOn(Canvas canvas, Paint paint){
        if (!hidden){

            int tolerance = 0;


            if (!active && scaledImage != null)
                canvas.drawBitmap(scaledImage, left, top, paint);
            if (active && scaledAlternateImage != null)
                canvas.drawBitmap(scaledAlternateImage, left, top, paint);

                // An active button shifts its label right and down by 3% of its height, for
                // example 3 px at height 100.
                if (active)
                    tolerance = (int)((float)height*0.03f);



            if (!text.equals("")){
                canvas.drawText(text, left+width/2 + tolerance, top+height/2-textCenterY + tolerance, paint);
            }
        }
    }
    void hide(){
        hidden = true;
    }

    boolean containsPoint(int x, int y){
        if (hidden)
            return false;

        // Padding widens the hit area beyond the drawn image, and the edges count as inside.
        if (x >= left-paddingLeft && x <= left+width+paddingRight &&
                y >= top-paddingTop && y <= top+height+paddingBottom )
        {
            return true;
        }
        return false;
    }

    public void setPadding(int left, int top, int right, int bottom){
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    void setBounds(float left, float top, float width){

        if (originalImage == null)
           return;

        this.left = (int)left;
        this.top = (int)top;
        this.width = (int)width;
        // The height keeps the image's aspect ratio: width 200 with a 100 × 50 image gives height
        // 100.
        this.height = (int)(width * originalImage.getHeight()/originalImage.getWidth());

        scaledImage = Bitmap.createScaledBitmap(originalImage, this.width, this.height, true);
        if (alternateImage != null)
            scaledAlternateImage = Bitmap.createScaledBitmap(alternateImage, this.width, this.height, true);
    }

    void show(){
        hidden = false;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean active){
        this.active = active;
    }

    /**
     * The paint given here replaces the button's own paint and is used for the image as well as
     * the text.
     */
    void setText(String text, Paint paint){
        this.text = text;
        this.paint = paint;
        Rect bounds = new Rect();
        paint.getTextBounds(this.text, 0, this.text.length(), bounds);

        // For text above the baseline the center is negative, so subtracting it in drawOn moves
        // the baseline down to center the label.
        textCenterY = (int)bounds.exactCenterY();
        bounds.exactCenterX();

    }

}
