/*
 * An image view that waits for its first real measure to learn its size, then asks the image
 * loader for a bitmap of at most that size and sizes itself to keep the bitmap's aspect ratio. The
 * progress bar, error view, title view, the view given to set3dView and the parent fragment must
 * all be set before the first measure, since onMeasure, loadImage and the load callback use them.
 * The view's tag holds a key built from the url and this class name: a new request uses it to
 * cancel the previous one, and the callback uses it to ignore results that are no longer current.
 * An orientation change restarts the cycle so the image is reloaded for the new size.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import ru.yandex.afisha.util.image.BitmapUtils;
import ru.yandex.afisha.util.image.ImageLoadListener;
import ru.yandex.afisha.util.image.ImageLoader;

public class FittedImageView extends ImageView implements ImageLoadListener {
    private int bitmapHeight;
    private int bitmapWidth;
    private ImageView d3;
    private SherlockFragment parent;
    private String url;
    private View errorView;
    private int latestOrientation;
    private ProgressBar progressBar;
    private TextView titleTextView;
    /**
     * True until a measure with both dimensions constrained has run; it is set back to true after
     * a rotation.
     */
    private boolean waitingForMeasure = true;
    /**
     * Size of the last load request; the retry click on the error view reuses it.
     */
    private int latestMeasuredWidth;
    private int latestMeasuredHeight;
    private boolean is3d;

    public FittedImageView(Context context) {
        super(context);
        init();
    }

    public FittedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FittedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void set3dView(ImageView d3) {
        this.d3 = d3;
    }

    public void setNeed3d(boolean need3d) {
        is3d = need3d;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setErrorView(View errorView) {
        this.errorView = errorView;
    }

    public void setTitleTextView(TextView titleTextView) {
        // Hidden here and shown again once loading ends or when no url is set.
        titleTextView.setVisibility(GONE);
        this.titleTextView = titleTextView;
    }

    private void init() {
        latestOrientation = getResources().getConfiguration().orientation;
    }

    /**
     * Only stored; loading begins at the next qualifying measure, so the url has to be set before
     * the view is laid out.
     */
    public void setCoverUrl(String coverUrl) {
        url = coverUrl;
    }

    public void setParentFragment(SherlockFragment fragment) {
        parent = fragment;
    }

    /**
     * The bitmap becomes the background, not the image content, and its size is kept for the
     * aspect calculation in onMeasure.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            bitmapHeight = bm.getHeight();
            bitmapWidth = bm.getWidth();

            setBackgroundDrawable(new BitmapDrawable(bm));
            BitmapUtils.animate(this);
        } else {
            setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int currentOrientation = getResources().getConfiguration().orientation;
        // On rotation after a completed first measure, this view is hidden and progress shown so
        // the next branch reloads at the new size, which can happen within this same call.
        if (!waitingForMeasure && latestOrientation != currentOrientation) {
            waitingForMeasure = true;
            progressBar.setVisibility(VISIBLE);
            setVisibility(GONE);
        }
        latestOrientation = currentOrientation;
        // если вью еще не инициализирована
        if (waitingForMeasure && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Both specs must be constrained to give a usable maximum size; the spec sizes, not
            // the measured result, become the load bounds.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            waitingForMeasure = false;
            latestMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            latestMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Without a url nothing is loaded: progress hides and the title shows.
            if (!TextUtils.isEmpty(url)) {
                loadImage(url, latestMeasuredWidth, latestMeasuredHeight);
            } else {
                progressBar.setVisibility(GONE);
                titleTextView.setVisibility(VISIBLE);
            }
            return;
        }
        // если установлена битмапа
        if (bitmapWidth <= 0 || bitmapHeight <= 0 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Without a known bitmap size, or with an unconstrained height, the normal ImageView
            // measure is used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w;
        int h;
        // если задана фиксированная высота
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Width is free, so the height is taken as given and the width follows the ratio: a
            // 200x100 bitmap with height 300 gives k = 3 and width 600.
            h = MeasureSpec.getSize(heightMeasureSpec); // Get parent height
            final float k = (float) h / bitmapHeight;
            w = (int) (bitmapWidth * k);
            // если задана фиксированная ширина
        } else {
            w = MeasureSpec.getSize(widthMeasureSpec); // Get parent width
            h = MeasureSpec.getSize(heightMeasureSpec); // Get parent height
            // Example: a 200x100 bitmap in 400x300 gives k1 = 3 for height and k2 = 2 for width;
            // the smaller factor 2 wins, so the view is 400x200 and fits both bounds.
            float k1 = (float) h / bitmapHeight;
            float k2 = (float) w / bitmapWidth;
            // Keeps k1 when the width factor is larger, otherwise takes k2, so the smaller of the
            // two factors is always used.
            if (!(k2 > k1)) {
                k1 = k2;
            }
            w = (int) (bitmapWidth * k1);
            h = (int) (bitmapHeight * k1);
        }
        setMeasuredDimension(w, h);
    }

    private void loadImage(final String imageURL, final int maxWidth, final int maxHeight) {
        // The class name is appended to the url to form the key stored in the tag and matched in
        // the callback.
        String imageURLCache = imageURL + FittedImageView.class.getName();
        // A different non-null tag means an earlier request is pending; it is cancelled with a
        // CustomData whose equality depends only on the key.
        if (!imageURLCache.equals(getTag()) && getTag() != null) {
            ImageLoader.getInstance(parent.getActivity()).cancelLoading(new CustomData(this, (String) getTag()));
        }
        setTag(imageURLCache);
        errorView.setVisibility(GONE);
        if (!TextUtils.isEmpty(imageURL)) {
            progressBar.setVisibility(VISIBLE);
            d3.setVisibility(GONE);
            // The loader receives a tag string with "land" appended in landscape, so portrait and
            // landscape loads pass different values.
            final String tagString = "top" + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "");
            // This view serves both as the key holder inside CustomData and as the listener for
            // the result.
            ImageLoader.getInstance(parent.getActivity()).loadImage(imageURL, tagString, maxWidth, maxHeight, new CustomData(this, imageURLCache), this);
        }
    }

    @Override
    public void ImageLoadComplete(final Bitmap image, Object customData, ImageLoader.LoadErr error) {
        // View changes are posted so they run on the view's UI thread, whatever thread delivers
        // the result.
        final CustomData data = (CustomData) customData;
        data.imageView.post(new Runnable() {
            @Override
            public void run() {
                // Results whose key no longer matches the tag are dropped; clearing the tag marks
                // the request finished, so a later load does not try to cancel it.
                if (data.item.equals(data.imageView.getTag())) {
                    data.imageView.setTag(null);
                    progressBar.setVisibility(GONE);
                    titleTextView.setVisibility(VISIBLE);
                    // A null image hides this view and shows the error view, whose click retries
                    // with the stored url and the last measured size.
                    if (image == null) {
                        data.imageView.setImageBitmap(null);
                        data.imageView.setVisibility(GONE);
                        errorView.setVisibility(VISIBLE);
                        errorView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadImage(url, latestMeasuredWidth, latestMeasuredHeight);
                            }
                        });
                        d3.setVisibility(GONE);
                    } else {
                        data.imageView.setVisibility(VISIBLE);
                        data.imageView.setImageBitmap(image);
                        // The view from set3dView is shown only when setNeed3d(true) was called.
                        d3.setVisibility(is3d ? VISIBLE : GONE);
                    }
                }
            }
        });
    }

    /**
     * Pairs the view with its request key; equals and hashCode use only the key, so a fresh
     * instance built with the same key equals the one passed to loadImage.
     */
    private static class CustomData {
        ImageView imageView;
        String item;

        private CustomData(ImageView imageView, String item) {
            this.imageView = imageView;
            this.item = item;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final CustomData that = (CustomData) o;

            if (item != null ? !item.equals(that.item) : that.item != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return item != null ? item.hashCode() : 0;
        }
    }
}
