/*
 * Callback taking a bitmap or null, caller's token, and outcome.
 */
package ru.yandex.afisha.util.image;

import android.graphics.Bitmap;

public interface ImageLoadListener {
	public abstract void ImageLoadComplete(Bitmap image, Object customData, ImageLoader.LoadErr error);
}
