/*
 * A layout holding an image, a status text and a 3D marker, moved between three states: loading,
 * image shown, and no image. The three children are looked up once inflation ends, so the layout
 * must contain views with those ids before any state method is called. loadingStarted records
 * whether a load is in flight, and need3d decides whether the marker appears once an image is set.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.yandex.afisha.R;
import ru.yandex.afisha.util.image.BitmapUtils;

public class ExtendedImageView extends LinearLayout {

    protected TextView stateText;
    protected ImageView imageView;
    protected ImageView icon3d;
    protected boolean loadingStarted;
    protected boolean need3d;

    public ExtendedImageView(Context context) {
        super(context);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stateText = (TextView) findViewById(R.id.image_state_text);
        imageView = (ImageView) findViewById(R.id.image);
        icon3d = (ImageView) findViewById(R.id.icon_3d);
    }

    public void setNeed3d(boolean need3d) {
        this.need3d = need3d;
    }

    /**
     * True only when the inner image's tag is this view itself; setNoImage clears the tag, so
     * after it this returns false.
     */
    protected boolean isItActualListener() {
        return equals(imageView.getTag());
    }

    /**
     * Blanks the image with a transparent drawable and shows the loading text; loadingStarted
     * stays true until setImageData or setNoImage runs.
     */
    public void startLoading() {
        loadingStarted = true;
        imageView.setImageResource(R.drawable.transparent);
        stateText.setText(getContext().getString(R.string.image_loading_text));
        stateText.setVisibility(VISIBLE);
        icon3d.setVisibility(GONE);
    }

    /**
     * need3d is read here, so setNeed3d must come before this call to affect the marker.
     */
    public void setImageData(Bitmap bm) {
        loadingStarted = false;
        stateText.setVisibility(GONE);
        imageView.setImageBitmap(bm);
        BitmapUtils.animate(imageView);
        icon3d.setVisibility(need3d ? VISIBLE : GONE);
    }

    public void setNoImage() {
        loadingStarted = false;
        imageView.setTag(null);
        imageView.setImageResource(R.drawable.transparent);
        stateText.setText(getContext().getString(R.string.image_no_image));
        stateText.setVisibility(VISIBLE);
        icon3d.setVisibility(GONE);
    }

    public boolean isLoadingStarted() {
        return loadingStarted;
    }

    /**
     * True when the image's drawable is a BitmapDrawable, which setImageBitmap in setImageData
     * produces.
     */
    public boolean isImageSetted() {
        return imageView.getDrawable() instanceof BitmapDrawable;
    }
}
