package ru.yandex.afisha.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tells each child tagged with an OnDrawListener once, when it is first drawn at least partly on
 * screen, so its content can be loaded lazily while it scrolls into view.
 */
public class CustomLinearLayout extends LinearLayout {

    public interface OnDrawListener {
        void onDrawOnScreen();
    }

    private final Rect visibleRect = new Rect();

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() instanceof OnDrawListener && child.getLocalVisibleRect(visibleRect)) {
                OnDrawListener listener = (OnDrawListener) child.getTag();
                child.setTag(null);
                listener.onDrawOnScreen();
            }
        }
    }
}
