/*
 * A text view whose shadow depends on its state: selected or pressed text gets a shadow one pixel
 * above in one color, other text one pixel below in another color, with radius 0.25 in every case.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.yandex.afisha.R;

public class LittleTabShadowTv extends TextView {
    public LittleTabShadowTv(Context context) {
        super(context);
    }

    public LittleTabShadowTv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LittleTabShadowTv(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shadow is set before super.onDraw so it applies to this same draw pass.
        if (isSelected() || isPressed()) {
            setShadowLayer(0.25f, 0, -1, getResources().getColor(R.color.little_tab_selected_shadow_color));
        } else {
            if (isFocused()) {
                setShadowLayer(0.25f, 0, 1, getResources().getColor(R.color.little_tab_unselected_shadow_color));
            } else {
                setShadowLayer(0.25f, 0, 1, getResources().getColor(R.color.little_tab_unselected_shadow_color));
            }
        }
        super.onDraw(canvas);
    }
}
