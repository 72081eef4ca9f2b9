/*
 * Decodes a drawable resource into a Bitmap using the context's resources.
 */
package app.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A wrapper around Android's Bitmap loader
 */
public class ImageLoader {
    public static Bitmap loadBitmap(Context ct, int resId) {
        return BitmapFactory.decodeResource(ct.getResources(), resId);
    }
}
