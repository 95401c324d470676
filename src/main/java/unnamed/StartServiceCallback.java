/*
 * A ClidRegistry callback that holds the intent it was given and, when onReady fires, hands it to
 * NotificationService.startIfReady.
 */
package unnamed;

import android.content.Intent;

import ru.yandex.searchlib.notification.NotificationService;

/**
 * Starts the notification service once the clid registry is ready.
 */
public class StartServiceCallback implements ClidRegistry.Callback {

    private final Intent intent;

    public StartServiceCallback(Intent intent) {
        this.intent = intent;
    }

    @Override
    public void onReady() {
        NotificationService.startIfReady(intent);
    }
}
