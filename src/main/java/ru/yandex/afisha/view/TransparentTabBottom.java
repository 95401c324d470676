/*
 * A tab footer that swaps a gray line for a red one when the tab is selected or pressed. It does
 * this through its background drawable, which receives the view's state set on each state change.
 * If either line is missing from the layout, the lines are left alone.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ru.yandex.afisha.R;

public class TransparentTabBottom extends FrameLayout {
    private View grayLine;
    private View redLine;

    public TransparentTabBottom(Context context) {
        super(context);
    }

    public TransparentTabBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentTabBottom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        grayLine = findViewById(R.id.gray_line);
        redLine = findViewById(R.id.red_line);
        setBackgroundDrawable(new ObservableDrawable());
    }

    /**
     * Takes a string resource id, and does nothing when the layout has no view with the tab text
     * id.
     */
    public void setText(int catalogText) {
        LittleTabShadowTv tv = (LittleTabShadowTv) findViewById(R.id.tab_text_view);
        if (tv != null) {
            tv.setText(catalogText);
        }
    }

    public class ObservableDrawable extends StateListDrawable {
        @Override
        protected boolean onStateChange(int[] states) {
            boolean over = false;
            for (int state : states) {
                if (state == android.R.attr.state_selected || state == android.R.attr.state_pressed) {
                    over = true;
                    break;
                }
            }
            if (grayLine != null && redLine != null) {
                grayLine.setVisibility(over ? GONE : VISIBLE);
                redLine.setVisibility(over ? VISIBLE : GONE);
            }
            // The superclass result decides whether the drawable reports a change that needs a
            // redraw.
            return super.onStateChange(states);
        }
    }
}
