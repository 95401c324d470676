/*
 * Scales a bitmap to fill a fixed target size, centred and cropped, choosing the portrait or
 * landscape target by the bitmap's own shape. The matrix is a reused field, so one instance should
 * not run processImage on two threads at once.
 */
package ru.yandex.afisha.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class ImageScaler {
    private int mPortraitWidth;
    private int mPortraitHeight;
    private int mLandscapeHeight;
    private int mLandscapeWidth;

    private final Matrix mMatrix = new Matrix();

    public ImageScaler(final int portraitWidth, final int portraitHeight, final int landscapeWidth, final int landscapeHeight) {
        mPortraitWidth = portraitWidth;
        mPortraitHeight = portraitHeight;
        mLandscapeHeight = landscapeHeight;
        mLandscapeWidth = landscapeWidth;
    }

    public Bitmap processImage(final Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            mMatrix.reset();
            float dx = 0, dy = 0, scale;
            final int oldBitmapWidth = bitmap.getWidth();
            final int oldBitmapHeight = bitmap.getHeight();
            int targetWidth = mPortraitWidth, targetHeight = mPortraitHeight;
            // Only a strictly wider bitmap takes the landscape target; a square one keeps the
            // portrait size.
            if (oldBitmapWidth > oldBitmapHeight) {
                // landscape image: use the landscape target size
                targetHeight = mLandscapeHeight;
                targetWidth = mLandscapeWidth;
            }
            // Compares aspect ratios without division: if the target is relatively taller, height
            // sets the scale and the sides are cropped. Example: target 300x400, bitmap 600x600
            // gives 240000 > 180000, scale 400/600 and dx = (300 - 400) * 0.5 = -50, so 50 pixels
            // are cut from each side.
            if (targetHeight * oldBitmapWidth > targetWidth * oldBitmapHeight) {
                scale = (float) targetHeight / oldBitmapHeight;
                dx = (targetWidth - (oldBitmapWidth * scale)) * 0.5f;
            } else {
                scale = (float) targetWidth / oldBitmapWidth;
                dy = (targetHeight - ((oldBitmapHeight) * scale)) * 0.5f;
            }
            mMatrix.setScale(scale, scale);
            // Offsets are rounded to whole pixels by adding 0.5 and truncating.
            mMatrix.postTranslate((int) (dx + 0.5f), (int) (0.5f + dy));

            // The result uses RGB_565, so any transparency in the source is lost.
            final Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
            final Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, mMatrix, null);
            return result;
        } catch (OutOfMemoryError e) {
            // Can't create the bitmap because we don't have enough memory.
            return null;
        }
    }
}
