/*
 * Shows one full-screen image per item, each loaded asynchronously by ImageLoader into a recycled
 * ItemHolder. Each holder's cover view carries a tag naming the image key it currently expects.
 * loadImage cancels the old request when a holder is rebound, and ImageLoadComplete applies a
 * result only if its key still matches that tag. Empty URLs and failed loads both show the
 * not-loaded message.
 */
package ru.yandex.afisha.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.yandex.afisha.R;
import ru.yandex.afisha.annotations.InjectView;
import ru.yandex.afisha.util.image.BitmapUtils;
import ru.yandex.afisha.util.image.ImageLoadListener;
import ru.yandex.afisha.util.image.ImageLoader;

public class BigImagesAdapter extends SmartArrayAdapter<BigImagesAdapter.ItemHolder, String> implements ImageLoadListener {
    /**
     * Views are injected by id; the three methods switch the item between its loading, loaded and
     * no-image states.
     */
    public static class ItemHolder {
        @InjectView(R.id.loading_image_progress)
        public ProgressBar progressBar;
        @InjectView(R.id.error_message)
        public TextView errorMessage;
        @InjectView(R.id.cover)
        public ImageView cover;
        @InjectView(R.id.main)
        public FrameLayout main;

        public void setNoImage() {
            cover.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.movie_top_image_not_loaded);
        }

        public void setImageData(Bitmap bitmap) {
            cover.setVisibility(View.VISIBLE);
            cover.setImageBitmap(bitmap);
            BitmapUtils.animate(cover);
            progressBar.setVisibility(View.GONE);
            errorMessage.setVisibility(View.GONE);
        }

        public void startLoading() {
            progressBar.setVisibility(View.VISIBLE);
            errorMessage.setVisibility(View.GONE);
        }
    }

    public BigImagesAdapter(Context context, List<String> items) {
        super(context, R.layout.gallery_item_big_images, ItemHolder.class, items);
    }


    protected ItemHolder createNewViewHolder(int pos, ViewGroup parent) {
        return new ItemHolder();
    }


    protected void bindView(int pos, ItemHolder holder) {
        // Every page is sized to the whole display in pixels, and the same size is passed to the
        // loader.
        int width  = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;
        holder.main.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        String image = getItem(pos);
        loadImage(holder, image, width, height);
    }

    private void loadImage(final ItemHolder itemHolder, final String image, final int width, final int height) {
        // The key is the URL followed by the adapter class name. For example, "a.jpg" becomes
        // "a.jpg" followed by "ru.yandex.afisha.adapter.BigImagesAdapter".
        final String imageURLCache = image + BigImagesAdapter.class.getName();
        // A different, non-null tag means the holder is still waiting for another image, so that
        // request is cancelled. A null tag means nothing is pending, because completion clears the
        // tag.
        if (!imageURLCache.equals(itemHolder.cover.getTag()) && itemHolder.cover.getTag() != null) {
            ImageLoader.getInstance(getContext()).cancelLoading(new CustomData(itemHolder, (String) itemHolder.cover.getTag()));
        }
        itemHolder.cover.setTag(imageURLCache);
        // An empty or null URL shows the not-loaded message without making any request; the tag is
        // still set.
        if (TextUtils.isEmpty(image)) {
            itemHolder.setNoImage();
        } else {
            itemHolder.startLoading();
            ImageLoader.getInstance(getContext()).loadImage(image, "big", width, height, new CustomData(itemHolder, imageURLCache), this);
        }
    }

    /**
     * View updates are posted to the cover view so they run on the UI thread. A null bitmap shows
     * the no-image state whatever the error value is.
     */
    public void ImageLoadComplete(final Bitmap bmp, Object data, final ImageLoader.LoadErr error) {
        final CustomData customData = (CustomData) data;
        customData.itemHolder.cover.post(new Runnable() {
            public void run() {
                // Results for a holder that has since been rebound to another key are dropped.
                // Clearing the tag marks the load as finished.
                if (customData.item.equals(customData.itemHolder.cover.getTag())) {
                    customData.itemHolder.cover.setTag(null);
                    if (bmp == null) {
                        customData.itemHolder.setNoImage();
                    } else {
                        customData.itemHolder.setImageData(bmp);
                    }
                }
            }
        });

    }

    /**
     * Pairs a request's key with the holder that should receive the result.
     */
    private static class CustomData {
        ItemHolder itemHolder;
        String item;

        private CustomData(ItemHolder itemHolder, String item) {
            this.itemHolder = itemHolder;
            this.item = item;
        }

        /**
         * Equality and hash use only the key. So a new CustomData built for cancelLoading equals
         * the one given to loadImage for the same key, whatever holder it carries.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CustomData that = (CustomData) o;

            if (item != null ? !item.equals(that.item) : that.item != null) return false;

            return true;
        }

        public int hashCode() {
            return item != null ? item.hashCode() : 0;
        }
    }
}
