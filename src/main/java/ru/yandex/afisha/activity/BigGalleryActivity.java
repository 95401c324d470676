/*
 * Shows the screenshot URLs from the intent as a full-screen gallery, starting at a given index. A
 * PointsView marks the position and hides 1.5 s after each selection change. Back and forward
 * buttons appear on a tap and hide after 4 s or on the next tap. Both timers run through one
 * Handler with two message codes; pending messages are removed before reposting, so only the
 * latest timer fires. On orientation change the selected item is resized to the new screen size.
 */
package ru.yandex.afisha.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.yandex.afisha.R;
import ru.yandex.afisha.adapter.BigImagesAdapter;
import ru.yandex.afisha.view.PointsView;
import ru.yandex.afisha.view.ShotsGallery;

/**
 * Full screen gallery of screenshots
 */
public class BigGalleryActivity extends BaseActivity {
    /**
     * Message codes for the two delayed hide actions.
     */
    private static final int HIDE_POINTS_CONTROL_MESSAGE = 1001;
    private static final int HIDE_BUTTONS_CONTROL_MESSAGE = 1002;
    public static final String URLS_EXTRA = "urls_extra";
    public static final String SHOW_FROM_ELEMENT_EXTRA = "show_from_extra";

    private ShotsGallery customGallery;
    private ArrayList<String> screenshotsUrls = new ArrayList<String>();
    private BigImagesAdapter adapter;
    private int fromElement;
    private PointsView pointsView;
    private FrameLayout buttonsHolder;

    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_POINTS_CONTROL_MESSAGE: {
                    // Hiding the points also hides the buttons and cancels their pending timer, so
                    // both controls vanish together 1.5 s after the last selection.
                    pointsView.setVisibility(View.INVISIBLE);
                    if (buttonsHolder.getVisibility() == View.VISIBLE) {
                        removeMessages(HIDE_BUTTONS_CONTROL_MESSAGE);
                        buttonsHolder.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case HIDE_BUTTONS_CONTROL_MESSAGE: {
                    buttonsHolder.setVisibility(View.INVISIBLE);
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the intent before the adapter is built; throws IllegalStateException when the URL
        // list is missing.
        readDataFromIntent();
        setContentView(R.layout.activity_big_gallery);

        pointsView = (PointsView) findViewById(R.id.pointsView);
        buttonsHolder = (FrameLayout) findViewById(R.id.buttons_holder);
        buttonsHolder.setVisibility(View.INVISIBLE);
        customGallery = (ShotsGallery) findViewById(R.id.gallery);

        adapter = new BigImagesAdapter(getApplication(), screenshotsUrls);
        customGallery.setAdapter(adapter);
        customGallery.setSelection(fromElement);
        pointsView.setPointCount(adapter.getCount());

        final ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animated step to the previous item; the selection listener disables this button
                // at position 0.
                customGallery.setSelection(customGallery.getSelectedItemPosition() - 1, true);
            }
        });
        // Back starts disabled whatever fromElement is; onItemSelected corrects both buttons once
        // it runs.
        back.setEnabled(false);

        final ImageButton forward = (ImageButton) findViewById(R.id.forward);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customGallery.setSelection(customGallery.getSelectedItemPosition()
                        + 1, true);
            }
        });
        forward.setEnabled(true);

        customGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // A tap toggles the buttons: visible ones hide and their timer is cancelled,
                // hidden ones show and a hide is scheduled 4000 ms later.
                if (buttonsHolder.getVisibility() == View.VISIBLE) {
                    buttonsHolder.setVisibility(View.INVISIBLE);
                    handler.removeMessages(HIDE_BUTTONS_CONTROL_MESSAGE);
                } else {
                    buttonsHolder.setVisibility(View.VISIBLE);
                    handler.removeMessages(HIDE_BUTTONS_CONTROL_MESSAGE);
                    handler.sendMessageDelayed(handler.obtainMessage(HIDE_BUTTONS_CONTROL_MESSAGE), 4000);
                }
            }
        });

        customGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                back.setEnabled(pos != 0);
                // With 5 screenshots, pos 4 disables forward. PointsView counts from 1, so pos 4
                // shows point 5.
                forward.setEnabled(pos != adapter.getCount() - 1);
                pointsView.setCurrentPoint(pos + 1);
                pointsView.setVisibility(View.VISIBLE);
                handler.removeMessages(HIDE_POINTS_CONTROL_MESSAGE);
                handler.sendMessageDelayed(
                        handler.obtainMessage(HIDE_POINTS_CONTROL_MESSAGE),
                        1500);
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
            }

        });
    }

    private void readDataFromIntent() {
        Intent intent = getIntent();
        screenshotsUrls = intent.getStringArrayListExtra(URLS_EXTRA);
        if (screenshotsUrls == null) {
            throw new IllegalStateException("arraylist<url> shouldn't be null");
        }
        //show from first screenshot if no index data has been sent. 
        fromElement = intent.getIntExtra(SHOW_FROM_ELEMENT_EXTRA, 0);
    }

    /**
     * automatically called when changing orientation
     * as we will have other size of photos for this case
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        // Only the selected item view is resized, to the current screen width and height, and the
        // gallery is then asked to recompute its preview.
        if (customGallery != null) {
            View view = customGallery.getSelectedView();
            if (view != null) {
                View mainView = view.findViewById(R.id.main);
                if (mainView != null) {
                    //recompute layout params, we could have changed orientation here
                    mainView.setLayoutParams(new LinearLayout.LayoutParams(
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels));

                    view.requestLayout();

                    //recompute image preview. as we could have changed orientation here as well
                    customGallery.recomputeViewAttributes(view);
                }

            }
        }

        // The superclass is called after the resize.
        super.onConfigurationChanged(config);
    }
}
