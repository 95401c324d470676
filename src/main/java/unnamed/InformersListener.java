/*
 * On success, stores the informers in the cache under CACHE_KEY, redraws the notification with
 * them and schedules the next load. On failure it only schedules the next load and leaves the
 * cached data in place.
 */
package unnamed;

import android.content.Context;

import ru.yandex.common.cache.CacheProvider;
import ru.yandex.searchlib.notification.NotificationService;

/**
 * New informers are cached and drawn into the notification; either way the next update is
 * scheduled.
 */
public class InformersListener implements DataRequest.Listener<InformersData> {

    public static final String CACHE_KEY = "ru.yandex.searchlib.notification";

    private final Context context;

    public InformersListener(NotificationService service) {
        this.context = service;
    }

    @Override
    public void onDataLoaded(InformersData data) {
        CacheProvider.put(CACHE_KEY, data);
        NotificationService.restartOnInformersUpdated(context, data);
        NotificationService.scheduleNextUpdate(context);
    }

    @Override
    public void onError(Exception error) {
        NotificationService.scheduleNextUpdate(context);
    }
}
