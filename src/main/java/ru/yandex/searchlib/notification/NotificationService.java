/*
 * Keeps an ongoing, non-clearable status-bar notification that opens MainActivity and can show
 * weather and traffic-jam informers. The static entry points (broadcast, settings change, another
 * application, fresh informer data) each build a start intent and pass it through
 * maybeStartService. That method starts the service only when the clid registry is ready, this
 * package matches the searchplugin clid value and preferences enable the bar; otherwise it stops
 * everything or defers. Each onStart redraws the notification through buildRemoteViews, which
 * reads informer data from the intent or the cache and fires an HTTP weather request when data is
 * missing or expired. scheduleNextUpdate arms a one-shot alarm that restarts the service directly,
 * without the maybeStartService gate.
 */
package ru.yandex.searchlib.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.yandex.YApplication;
import ru.yandex.common.cache.CacheProvider;
import ru.yandex.common.clid.ClidService;
import ru.yandex.searchlib.MainActivity;

import unnamed.ClidRegistry;
import unnamed.DataRequest;
import unnamed.HttpWeatherRequest;
import unnamed.InformersData;
import unnamed.InformersListener;
import unnamed.Logger;
import unnamed.NetworkHolder;
import unnamed.NotificationIcons;
import unnamed.Layouts;
import unnamed.SearchLibPreferences;
import unnamed.SearchLibSettings;
import unnamed.StartServiceCallback;
import unnamed.TemperatureFormatter;
import unnamed.ViewIds;

public class NotificationService extends Service {

    /**
     * Delay between scheduled refreshes: 15 * 60 * 1000 = 900000 ms, fifteen minutes, added to the
     * current wall-clock time in scheduleNextUpdate.
     */
    private static final int UPDATE_DELTA = 15 * 60 * 1000;

    /**
     * Created lazily on the first redraw that needs new data, then reused by later redraws of the
     * same service instance.
     */
    private DataRequest<InformersData> informersRequest;
    /**
     * Bound to this service instance; it is re-attached to informersRequest before every execute.
     */
    private InformersListener informersListener = new InformersListener(this);


    /**
     * Goes through the same gate as the other entry points, so the intent is started only once
     * maybeStartService's checks pass.
     */
    public static void startIfReady(Intent intent) {
        maybeStartService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d("[YSearchLib:NotificationService]", "Notification service created");
        super.onCreate();
    }

    /**
     * Handles each start request: it syncs settings and re-checks the same clid and enabled
     * conditions as maybeStartService. It then either posts the notification or cancels it and
     * stops the service. A null intent is accepted; it triggers a preference refresh and leads
     * buildRemoteViews to hide the informers.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Logger.d("[YSearchLib:NotificationService]", getPackageName() + " NotificationService:OnStart Intent: " + intent);
        if (intent != null) {
            Logger.d("[YSearchLib:NotificationService]", getPackageName() +
                    " NotificationService:OnStart Intent: " + intent.toString());
        }
        final SearchLibSettings settings = SearchLibSettings.getInstance(this);

        // isEnabled is a nullable Boolean. Only an explicit false hides the bar; an unset value
        // leaves visibility unchanged, and the null check avoids unboxing null.
        if (settings.isEnabled() != null && !settings.isEnabled()) {
            SearchLibPreferences.setVisible(false);
        }
        settings.commit();

        Logger.d("[YSearchLib:NotificationService]", YApplication.getAppContext().getPackageName() +
                " process " +
        ClidRegistry.getInstance().getClidValue("ru.yandex.searchplugin", ClidRegistry.CLID_KEYS[1]));

        // Preferences are refreshed unless the intent sets update_preferences to false. The
        // restart helpers and the alarm intent set it false, while a null intent or the plain
        // broadcast intent defaults to true.
        if(intent == null || intent.getBooleanExtra("update_preferences", true)) {
            SearchLibPreferences.refresh();
        }

        // Repeats the gate from maybeStartService because the alarm from scheduleNextUpdate starts
        // the service directly, skipping that check, and the clid value or preferences may have
        // changed since.
        final boolean enabled = YApplication.getAppContext().getPackageName().equals(ClidRegistry.getInstance().getClidValue(
                "ru.yandex.searchplugin",
                ClidRegistry.CLID_KEYS[1]) ) && SearchLibPreferences.isEnabled();

        if (enabled) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Ticker text is null, so nothing scrolls across the status bar when the notification
            // is posted.
            Notification notification = new Notification(NotificationIcons.ICON, null, System
                    .currentTimeMillis());

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // The data URI and extras mark the launch as coming from the notification. With
            // request code 0 and flags 0, an existing matching PendingIntent is reused rather than
            // rebuilt.
            notificationIntent.setData(Uri.parse("searchPlugin://notification"));
            notificationIntent.putExtra("notification", true);
            notificationIntent.putExtra("clid_type", ClidRegistry.CLID_TYPE);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            // Together these flags keep the notification out of clear-all and in the ongoing
            // section, so only a cancel with the same id removes it.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentIntent = pendingIntent;
            notification.contentView = buildRemoteViews(this, intent);

            // Posting under the same fixed id replaces the previous notification rather than
            // adding another; cancelNotification relies on this exact id.
            notificationManager.notify(19810816, notification);
        } else {
            // Cancel before stopping: a posted notification is not removed when the service stops.
            cancelNotification();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Logger.d("[YSearchLib:NotificationService]", getPackageName() + " ONDESTROY");

        super.onDestroy();
    }

    /**
     * Static so it can be called without a running service. It uses the application context, so
     * YApplication must already be initialised.
     */
    public static void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) YApplication
                .getAppContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(19810816);
    }

    /**
     * update_preferences is false because maybeStartService already refreshes preferences before
     * starting, so onStart skips a second refresh.
     */
    public static void restartOnSettingsChanged(Context context) {

        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("settingsChanged", true);
        intent.putExtra("update_preferences", false);
        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                "START SERVICE: restartOnSettingChanged");

        maybeStartService(intent);
    }

    /**
     * Addresses a NotificationService component by this class's name inside another package.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach a package in the stopped state, and a
     * null name is logged and ignored.
     */
    public static void restartForApplication(final String applicationName) {
        if (applicationName == null) {
            Logger.e("[YSearchLib:NotificationService]", "APPLICATION TO START NOTIFICATION BAR IS NULL");
            return;
        }
        Intent intent = new Intent().setComponent(new ComponentName(applicationName, NotificationService.class.getCanonicalName())).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("settingsChanged", true);
        intent.putExtra("update_preferences", false);

        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                "START SERVICE: restartOnSettingChanged (application)");

        maybeStartService(intent);
    }

    /**
     * Passes freshly fetched data as a parcelable extra, so buildRemoteViews draws it directly
     * instead of reading the cache.
     */
    public static void restartOnInformersUpdated(Context context, InformersData response) {
        Logger.d("[YSearchLib:NotificationService]", "Restart on informers updated");

        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("settingsChanged", false);
        intent.putExtra("update_preferences", false);
        intent.putExtra("informers_data", response);
        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                "START SERVICE: restartOnInformersUpdated");

        maybeStartService(intent);
    }

    /**
     * Cancels the notification first, since stopService alone would leave it posted.
     */
    public static void stopNotificationService() {

        cancelNotification();

        Intent intent = new Intent(YApplication.getAppContext(), NotificationService.class);
        YApplication.getAppContext().stopService(intent);
    }

    public static void startFromBroadcast() {

        Intent startServiceIntent = new Intent(YApplication.getAppContext(), NotificationService.class);
        maybeStartService(startServiceIntent);
    }

    /**
     * Central gate for the static start paths. When the registry is ready, it refreshes
     * preferences and starts only if this package matches the clid value and the bar is enabled,
     * otherwise stopping service and notification. When it is not ready, the intent is kept in a
     * StartServiceCallback registered with the registry, and a clid update is requested.
     */
    private static void maybeStartService(Intent startServiceIntent) {

        Logger.d("[YSearchLib:NotificationService]", YApplication.getAppContext().getPackageName() +
                "MAYBE START SERVICE");

        if (ClidRegistry.isReady()) {

            Logger.d("[YSearchLib:NotificationService]", YApplication.getAppContext().getPackageName() +
                            "MAYBE START SERVICE: CLID MANAGER IS READY");

            SearchLibPreferences.refresh();

            // Example: if the registry holds another package's name for this key, the comparison
            // fails and this app cancels its own notification and stops its service.
            if (!YApplication.getAppContext().getPackageName().equals(
                    ClidRegistry.getInstance().getClidValue(
                            "ru.yandex.searchplugin",
                            ClidRegistry.CLID_KEYS[1]))) {

                Logger.d("[YSearchLib:NotificationService]", YApplication.getAppContext().getPackageName() +
                        "MAYBE START SERVICE: EXIT 1");

                stopNotificationService();
            }
            else if (!SearchLibPreferences.isEnabled()) {
                Logger.d("[YSearchLib:NotificationService]", YApplication.getAppContext().getPackageName() +
                        "MAYBE START SERVICE: EXIT 2");

                stopNotificationService();
            }
            else {

                Logger.d("[YSearchLib:NotificationService]", YApplication.getAppContext().getPackageName() +
                        "MAYBE START SERVICE: START SERVICE");

                // Starting an already running service creates no new instance; it delivers another
                // onStart with this intent.
                YApplication.getAppContext().startService(startServiceIntent);
            }
        }
        else {
            Logger.d("[YSearchLib:NotificationService]", YApplication.getAppContext().getPackageName() +
                    "MAYBE START SERVICE: CLID MANAGER IS NOT READY");

            ClidRegistry.getInstance().registerCallback(new StartServiceCallback(startServiceIntent));
            ClidService.requestClidUpdate();
        }
    }

    /**
     * Both extras are false so the timed refresh neither flags a settings change nor refreshes
     * preferences.
     */
    public static void scheduleNextUpdate(Context context) {

        Intent startServiceIntent = new Intent(context, NotificationService.class);
        startServiceIntent.putExtra("settingsChanged", false);
        startServiceIntent.putExtra("update_preferences", false);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        // The formatted time is used only for the log line.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nextUpdate = formatter.format(new Date(System.currentTimeMillis() + UPDATE_DELTA));

        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                " Shedule next update on: " + nextUpdate);

        // With request code 0 and FLAG_UPDATE_CURRENT, a repeat call reuses the same
        // PendingIntent, so set below replaces the pending alarm instead of adding a second.
        // FLAG_ONE_SHOT allows it to fire once.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, startServiceIntent,
                PendingIntent.FLAG_ONE_SHOT |
                PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC uses wall-clock time and does not wake the device; an alarm that falls due while
        // asleep is delivered on next wake.
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_DELTA,
                pendingIntent);
    }

    /**
     * Builds the notification layout. It hides the promo when needed, then fills the weather and
     * jams informers from the intent extra or the cache. When data is missing or expired it also
     * starts a weather request, and the current draw uses only data already at hand.
     */
    public RemoteViews buildRemoteViews(Context context, Intent intent) {
        RemoteViews contentView =
                new RemoteViews(context.getPackageName(), Layouts.NOTIFICATION);

        // Example: a dismiss count of 3 hides the promo even with the bar enabled; a count of 2
        // with the bar enabled keeps it.
        if (!SearchLibPreferences.isBarEnabled() || SearchLibPreferences.getDismissCount() >= 3) {

            contentView.setViewVisibility(ViewIds.PROMO, View.GONE);
        }

        if (SearchLibPreferences.isWeatherEnabled() || SearchLibPreferences.isJamsEnabled()) {

            // A null intent returns early with every informer hidden, and neither the cache nor
            // the network is consulted.
            if (intent == null) {

                contentView.setViewVisibility(ViewIds.WEATHER_TEXT, View.GONE);
                contentView.setViewVisibility(ViewIds.JAMS_TEXT, View.GONE);
                contentView.setViewVisibility(ViewIds.INFORMERS_CONTAINER, View.GONE);

                Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                        " Draw Notifications: intent is null!");

                Logger.e("[YSearchLib:NotificationService]", " Draw Notifications: intent is null!");

                return contentView;
            }

            InformersData response = null;

            try {
                Logger.d("[YSearchLib:NotificationService]", getPackageName() + " getDataForInformers ");

                boolean needRequestNewDataForInformers = false;

                if (SearchLibPreferences.isWeatherEnabled() ||
                        SearchLibPreferences.isJamsEnabled()) {

                    // Intent data takes priority; the cache is read only when the intent carries
                    // no usable informers_data.
                    if(intent.hasExtra("informers_data")) {
                        response = intent.getParcelableExtra(
                                "informers_data");
                    }

                    if (response == null) {
                        Logger.d("[YSearchLib:NotificationService]", getPackageName() + " Response is null - getting from cache ");
                        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]", " LOADING RESPONSE FROM CACHE: cache old nano: " + (System.nanoTime() - CacheProvider
                                .getTimestamp("ru.yandex.searchlib.notification")));
                        response = (InformersData) CacheProvider
                                .get("ru.yandex.searchlib.notification");
                    } else {
                        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]", " LOADING RESPONSE FROM INTENT. cache old nano: " + (System.nanoTime() - CacheProvider
                                .getTimestamp("ru.yandex.searchlib.notification")));
                        Logger.d("[YSearchLib:NotificationService]", getPackageName() + " Response is NOT null ");
                    }

                    if (response == null) {
                        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]", " Draw Notifications: response is null");

                    } else if (response.getWeather() == null) {

                        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]", " Draw Notifications: weather: " + null
                                + ", jams: " + response.getJams());
                    } else {

                        Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]", " Draw Notifications: weather: " + TemperatureFormatter
                                .format(response.getWeather().getTemperature(), false, false)
                                + ", jams: " + response.getJams());
                    }

                    // A fetch is started when there is no data or the cache entry is expired
                    // against the 600000 limit, even if intent data was found. The data already
                    // loaded is still drawn below.
                    if (response == null || CacheProvider.isExpired("ru.yandex.searchlib.notification", 600000L)) {

                        needRequestNewDataForInformers = true;
                    }
                }

                /* request new data */
                if (needRequestNewDataForInformers) {

                    if (informersRequest == null) {

                        informersRequest = new DataRequest<>("notification.data.model");
                    }

                    // Set before every execute so results reach this service's listener.
                    informersRequest.setListener(informersListener);

                    Logger.d("[YSearchLib:NotificationService]", getPackageName() + " request new data for informers!");

                    Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]", " HTTP weather request ");

                    informersRequest.execute(new HttpWeatherRequest(NetworkHolder.getInstance()
                            .getHttpClient()));
                }
            } catch (NullPointerException e) {
                // A NullPointerException while loading data or starting the request hides all
                // informers and returns early, with promo visibility already decided.
                contentView.setViewVisibility(ViewIds.WEATHER_TEXT, View.GONE);
                contentView.setViewVisibility(ViewIds.JAMS_TEXT, View.GONE);
                contentView.setViewVisibility(ViewIds.INFORMERS_CONTAINER, View.GONE);

                Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                        " Draw Notifications: Unknown NULL POINTER EXCEPTION " + e);

                Logger.d("[YSearchLib:NotificationService]",
                        " Draw Notifications: Unknown NULL POINTER EXCEPTION ", e);

                return contentView;
            }


            /* update UI if we still have a valid response */
            if (response != null && (response.getWeather() != null || response.getJams() !=
                    null)) {

                // The container starts hidden and is shown only if at least one informer below is
                // drawn. Example: weather enabled but no weather icon, and jams disabled, leaves
                // the whole row gone.
                contentView.setViewVisibility(ViewIds.INFORMERS_CONTAINER, View.GONE);

                if (SearchLibPreferences.isWeatherEnabled() && response.getWeather() != null
                        && response.getWeatherIcon() != null) {

                    contentView.setViewVisibility(ViewIds.INFORMERS_CONTAINER, View.VISIBLE);
                    contentView.setViewVisibility(ViewIds.WEATHER_TEXT, View.VISIBLE);
                    contentView.setViewVisibility(ViewIds.WEATHER_ICON, View.VISIBLE);

                    contentView.setTextViewText(ViewIds.WEATHER_TEXT,
                            TemperatureFormatter.format(response.getWeather().getTemperature(),
                                    false, false));

                    // The icon is resolved by name as a drawable of this package; getIdentifier
                    // returns 0 when no such name exists.
                    contentView.setImageViewResource(ViewIds.WEATHER_ICON, getResources()
                            .getIdentifier(response.getWeatherIcon().getName(), "drawable",
                                    getPackageName()));
                }
                else {
                    contentView.setViewVisibility(ViewIds.WEATHER_ICON, View.GONE);
                    contentView.setViewVisibility(ViewIds.WEATHER_TEXT, View.GONE);
                }

                if (SearchLibPreferences.isJamsEnabled() && response.getJams() != null
                        && response.getJamsLevel() != null) {

                    contentView.setViewVisibility(ViewIds.INFORMERS_CONTAINER, View.VISIBLE);
                    contentView.setViewVisibility(ViewIds.JAMS_TEXT, View.VISIBLE);
                    contentView.setViewVisibility(ViewIds.JAMS_ICON, View.VISIBLE);

                    contentView.setTextViewText(ViewIds.JAMS_TEXT, response.getJams());

                    // The icon name is built from the level: a level of 4 resolves the drawable
                    // searchlib_ic_jams_4.
                    contentView.setImageViewResource(ViewIds.JAMS_ICON, getResources()
                            .getIdentifier("searchlib_ic_jams_" + response.getJamsLevel(),
                                    "drawable", getPackageName()));
                }
                else {
                    contentView.setViewVisibility(ViewIds.JAMS_ICON, View.GONE);
                    contentView.setViewVisibility(ViewIds.JAMS_TEXT, View.GONE);
                }
            } else {

                // Reached when there is no data, or data with neither weather nor jams.
                contentView.setViewVisibility(ViewIds.WEATHER_TEXT, View.GONE);
                contentView.setViewVisibility(ViewIds.JAMS_TEXT, View.GONE);
                contentView.setViewVisibility(ViewIds.INFORMERS_CONTAINER, View.GONE);

                Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                        " Draw Notifications: response is null");
            }
        } else {

            // Both informers are disabled in preferences, so no data is read and no request is
            // made.
            contentView.setViewVisibility(ViewIds.WEATHER_TEXT, View.GONE);
            contentView.setViewVisibility(ViewIds.JAMS_TEXT, View.GONE);
            contentView.setViewVisibility(ViewIds.INFORMERS_CONTAINER, View.GONE);

            Logger.writeToFile("notification.log", "[YSearchLib:NotificationService]",
                    " Draw Notifications: INFORMERS DISABLED");
        }

        return contentView;
    }
}
