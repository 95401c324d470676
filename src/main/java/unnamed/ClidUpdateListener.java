/*
 * Ignores updates until the registry is ready, so the notification is not restarted from clids
 * that are only partly collected; after that, every update restarts it.
 */
package unnamed;

import ru.yandex.searchlib.notification.NotificationService;

/**
 * When the clids change, the owner of the bar may have changed: the notification is started or
 * stopped again.
 */
public class ClidUpdateListener implements ClidRegistry.Listener {
    @Override
    public void onClidsUpdated() {
        if (ClidRegistry.isReady()) {
            NotificationService.startFromBroadcast();
        }
    }
}
