/*
 * Handles the splash's later button: it only reports splash_later and closes the activity, leaving
 * the bar setting as it was.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The splash's later: nothing changes.
 */
public class LaterClickListener implements View.OnClickListener {

    private final Activity activity;

    public LaterClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Statistics.getInstance(activity).reportEvent("splash_later");
        activity.finish();
    }
}
