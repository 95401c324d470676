/*
 * Configures a grid with fixed-width, non-stretching columns and spacing taken from dimension
 * resources, and measures it so its height covers every row instead of scrolling. Each constructor
 * runs the same setup after the superclass constructor.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import ru.yandex.afisha.R;

public class AfishaGridView extends GridView {

    public AfishaGridView(Context context) {
        super(context);
        init();
    }

    public AfishaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AfishaGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSelector(R.drawable.transparent);
        setNumColumns(AUTO_FIT);
        // getDimension returns pixels as a float, and the casts here drop the fraction.
        final int horizontalSpacing = (int) getContext().getResources().getDimension(R.dimen.afisha_grid_view_horizontal_spacing);
        setHorizontalSpacing(horizontalSpacing);
        // With NO_STRETCH and AUTO_FIT, the column count is however many fixed-width columns plus
        // spacing fit the width, and leftover space stays empty.
        setStretchMode(NO_STRETCH);
        setColumnWidth((int) getContext().getResources().getDimension(R.dimen.afisha_grid_view_column_width));
        final int verticalSpacing = (int) getContext().getResources().getDimension(R.dimen.afisha_grid_view_vertical_spacing);
        setVerticalSpacing(verticalSpacing);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // let the grid grow to the full height of its content
        int measureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The value is shifted right by two because a MeasureSpec keeps its mode in the top two
        // bits; the width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, measureSpec);
    }
}
