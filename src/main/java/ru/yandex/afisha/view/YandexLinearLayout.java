/*
 * A linear layout that, when it has exactly two children, lets the second child keep its natural
 * height by taking the shortfall from the first. Any other child count measures as a plain linear
 * layout.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class YandexLinearLayout extends LinearLayout {
    public YandexLinearLayout(Context context) {
        super(context);
    }

    public YandexLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YandexLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            View top = getChildAt(0);
            View bottom = getChildAt(1);
            // A spec with size 0 and mode 0 is UNSPECIFIED, so this gives the second child's
            // natural height.
            bottom.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, 0));
            int bottomHeight = bottom.getMeasuredHeight();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Example: natural height 120 but given 80 by the normal pass, so the residue is 40, a
            // 500-pixel first child is remeasured at 460 and the second at 120; the layout's own
            // measured size is unchanged.
            int residueHeight = bottomHeight - bottom.getMeasuredHeight();
            if (residueHeight > 0) {
                // shrink the first child so the second one keeps its full height
                top.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(top.getMeasuredHeight() - residueHeight, MeasureSpec.EXACTLY));
                bottom.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(bottomHeight, MeasureSpec.EXACTLY));
            }
        }
    }
}
