/*
 * Keeps one process-wide LRU cache of decoded bitmaps, decodes byte arrays into bitmaps subsampled
 * toward a target size, and fades an image view in. Every cache method goes through getCache,
 * which builds the single cache on first use from the memory class of the context passed to that
 * call. Later contexts only reach getSystemService if the cache is still null, so the first caller
 * fixes the byte budget. Decoding reads the image bounds first, picks a power-of-two sample size,
 * then decodes a second time with that size.
 */
package ru.yandex.afisha.util.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;

import ru.yandex.common.util.Log;

public class BitmapUtils {
    private static final int FADE_ANIMATION_DURATION = 600;

    private static final String LOG_TAG = BitmapUtils.class.getName();

    /**
     * Shared by all callers and null until getCache first runs; release empties it with evictAll
     * but keeps the instance.
     */
    private static LruCache<Object, Bitmap> memoryCache;

    /**
     * Keeps the first bitmap stored under an id: a later put with the same id is skipped while the
     * earlier entry is still cached.
     */
    public static void addBitmapToMemoryCache(Context context, Object id, Bitmap bitmap) {
        if (getBitmapFromMemCache(context, id) == null) {
            getCache(context).put(id, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(Context context, Object id) {
        return getCache(context).get(id);
    }

    /**
     * A null context is ignored; otherwise the cache is built if absent and then emptied.
     */
    public static void release(Context context) {
        if (context != null) {
            getCache(context).evictAll();
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a separate cache.
     */
    private static synchronized LruCache<Object, Bitmap> getCache(Context context) {
        if (memoryCache == null) {
            final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

            // The cache size will be measured in bytes rather than number of items.
            final int cacheSize = 1024 * 1024 * memClass * 1 / 8;

            // The budget is one eighth of the memory class in megabytes, counted in bytes: a class
            // of 64 gives 1024*1024*64/8 = 8388608 bytes, and each entry is charged rowBytes times
            // height.
            memoryCache = new LruCache<Object, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Object key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        return memoryCache;
    }

    /**
     * Returns null when data is null, when either size is not positive, or when decoding throws;
     * any Throwable, out-of-memory errors included, is logged rather than rethrown.
     */
    public static Bitmap createScaledBitmap(byte[] data, int desiredWidth, int desiredHeight) {
        Bitmap bitmap = null;

        if (data != null && desiredWidth > 0 && desiredHeight > 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only fills outWidth and outHeight and allocates no pixels.
                options.inJustDecodeBounds = true;

                //get image size
                ByteArrayInputStream temp = new ByteArrayInputStream(data);
                BitmapFactory.decodeStream(temp, null, options);
                temp.close();

                int width_tmp = options.outWidth;
                int height_tmp = options.outHeight;
                int scale = 1;

                // Halves while both halved sides stay at or above the target, so the result is
                // never smaller than asked: 1600x1200 for 300x300 goes to 800x600, then 400x300
                // (scale 4), and stops because 200 < 300.
                while (true) {
                    if ((width_tmp / 2) < desiredWidth || desiredWidth <= 0 || (height_tmp / 2) < desiredHeight || desiredHeight <= 0) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                // New options turn inJustDecodeBounds back off, so the second pass returns pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = scale;

                //load image with optimal scale in order to avoid OutOfMemory
                temp = new ByteArrayInputStream(data);
                bitmap = BitmapFactory.decodeStream(temp, null, options);
                temp.close();
            } catch (Throwable e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        return bitmap;
    }

    /**
     * Fades the view from transparent to opaque over 600 ms, slowing toward the end.
     */
    public static void animate(ImageView imageView) {
        AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
        fadeImage.setDuration(FADE_ANIMATION_DURATION);
        fadeImage.setInterpolator(new DecelerateInterpolator());
        imageView.startAnimation(fadeImage);
    }
}
