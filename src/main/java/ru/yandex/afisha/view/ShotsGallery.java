package ru.yandex.afisha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

/**
 * Full screen gallery of shots. recomputeViewAttributes binds the child again, so the adapter
 * sizes it for the current screen and loads a fitting image.
 */
public class ShotsGallery extends Gallery {

    private boolean rebinding;

    public ShotsGallery(Context context) {
        super(context);
    }

    public ShotsGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void recomputeViewAttributes(View child) {
        super.recomputeViewAttributes(child);
        if (!rebinding && getAdapter() != null && getSelectedItemPosition() != INVALID_POSITION) {
            rebinding = true;
            try {
                getAdapter().getView(getSelectedItemPosition(), child, this);
            } finally {
                rebinding = false;
            }
        }
    }
}
