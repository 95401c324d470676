/*
 * Handles the splash's cancel button: it saves the bar as hidden, restarts the notification
 * service so it picks up the new setting, reports splash_cancel and closes the activity.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import ru.yandex.searchlib.notification.NotificationService;

/**
 * The splash's no: the bar is turned off.
 */
public class CancelClickListener implements View.OnClickListener {

    private final Activity activity;

    public CancelClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SearchLibPreferences.setVisible(false);
        NotificationService.restartOnSettingsChanged(activity.getApplicationContext());
        Statistics.getInstance(activity).reportEvent("splash_cancel");
        activity.finish();
    }
}
