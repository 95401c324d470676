/*
 * Adds a play button and a frame to the base image layout: both are hidden while loading or when
 * there is no image, and shown once a picture arrives. The layout must contain views with those
 * ids.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import ru.yandex.afisha.R;

public class TrailerView extends ExtendedImageView {

    public TrailerView(Context context) {
        super(context);
    }

    public TrailerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrailerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void startLoading() {
        super.startLoading();
        findViewById(R.id.play_button).setVisibility(GONE);
        findViewById(R.id.frame).setVisibility(GONE);
    }

    /**
     * Does not call the base version: the bitmap goes into the inner image's background with no
     * animation, and then the play button and frame appear.
     */
    @Override
    public void setImageData(Bitmap bm) {
        loadingStarted = false;
        stateText.setVisibility(GONE);
        imageView.setBackgroundDrawable(new BitmapDrawable(bm));
        icon3d.setVisibility(need3d ? VISIBLE : GONE);
        findViewById(R.id.play_button).setVisibility(VISIBLE);
        findViewById(R.id.frame).setVisibility(VISIBLE);
    }

    @Override
    public void setNoImage() {
        super.setNoImage();
        findViewById(R.id.play_button).setVisibility(GONE);
        findViewById(R.id.frame).setVisibility(GONE);
    }
}
