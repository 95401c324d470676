/*
 * Click handler for the splash's confirming button: it stores the bar as visible, calls
 * NotificationService.restartOnSettingsChanged, counts a splash_ok event and closes the activity.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import ru.yandex.searchlib.notification.NotificationService;

/**
 * The splash's yes: the bar is turned on.
 */
public class OkClickListener implements View.OnClickListener {

    private final Activity activity;

    public OkClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SearchLibPreferences.setVisible(true);
        // setVisible commits synchronously, so the preference is already written when the restart
        // call runs; the application context is passed on because the activity finishes right
        // after.
        NotificationService.restartOnSettingsChanged(activity.getApplicationContext());
        Statistics.getInstance(activity).reportEvent("splash_ok");
        activity.finish();
    }
}
