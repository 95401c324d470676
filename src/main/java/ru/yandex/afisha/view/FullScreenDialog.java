package ru.yandex.afisha.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A cancelable dialog without a title that covers the whole screen.
 */
public class FullScreenDialog extends Dialog {

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_Panel);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /** The panel theme's window wraps its content when it is set, so the size is set on showing. */
    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
