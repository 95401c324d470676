/*
 * Base for request fragments that keep one inflated view for their whole life. The first
 * onCreateView inflates the subclass's layout, hands any loading layout inside it to the parent
 * class, lets the subclass find its views and starts a refresh. Later calls return the same view
 * after detaching it from its old parent. Subclasses supply only the layout id and the view setup.
 */
package ru.yandex.afisha.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.yandex.afisha.R;
import ru.yandex.afisha.view.LoadingLayout;

public abstract class BasicRequestFragment<T> extends RequestFragment<T> {
    /**
     * Per-instance tag holding the runtime subclass name, so each fragment logs under its own
     * class.
     */
    protected final String TAG = this.getClass().getName();
    private View topView;
    private ViewGroup topContainer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // A view can have only one parent. The cached view is detached from its old container, if
        // it is still in one, before it is returned again.
        if (topView != null && topContainer != null) {
            Log.d(TAG, "onCreateView TOP_VIEW != null");
            if (topView.getParent() != null) {
                ((ViewGroup)topView.getParent()).removeView(topView);
            }
        } else {
            Log.d(TAG, "onCreateView TOP_VIEW = null");
            // attachToRoot is false, so the container only supplies layout parameters and the
            // framework attaches the returned view.
            topView = inflater.inflate(getLayoutResource(), container, false);
            
// setup layout independent loading view
            LoadingLayout loadingView = (LoadingLayout)topView.findViewById(R.id.loading_layout);
            if (loadingView != null) {
                setLoadingView(loadingView);
            }

            initializeViews(topView);
            refresh();
        }
        // The reuse branch needs both fields, so if the container passed here is null, the next
        // call inflates a fresh view and refreshes again.
        topContainer = container;
        return topView;
    }

    protected abstract int getLayoutResource();

    protected abstract void initializeViews(final View view);
}
