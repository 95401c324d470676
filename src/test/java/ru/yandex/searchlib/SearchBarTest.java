/*
 * Robolectric tests of the search bar library running inside the application. They check what the
 * app's start sets up (providers, the enabled setting, a single splash), the splash buttons and
 * the back key, and the notification service. That service is tested both posting the ongoing
 * notification with informers and stopping when the bar is disabled. Another test covers how the
 * speech wrapper relays recognizer callbacks to a listener. Outcomes are read from Robolectric
 * shadows (started activities and services, posted notifications, scheduled alarms) and from
 * shared preferences.
 */
package ru.yandex.searchlib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.yandex.YApplication;
import ru.yandex.afisha.Backend;
import ru.yandex.afisha.R;
import ru.yandex.searchlib.notification.NotificationBroadcastReceiver;
import ru.yandex.searchlib.notification.NotificationService;
import ru.yandex.searchlib.notification.SplashActivity;
import ru.yandex.searchlib.search.applications.ApplicationsSearchProvider;
import ru.yandex.searchlib.search.suggest.SuggestionsSearchProvider;
import unnamed.SearchLibPreferences;
import unnamed.SearchProviders;
import unnamed.SpeechListener;
import unnamed.SplashState;
import unnamed.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchBarTest {

    private Application app;

    @Before
    public void setUp() {
        // Robolectric creates the application before setUp, so its start-up work has already run
        // when each test begins; the first test relies on that.
        app = RuntimeEnvironment.getApplication();
    }

    /** The next start of the notification service, with the given extra when one is named. */
    private Intent nextStartedService(final String extra) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable; the match is
        // stored here.
        final Intent[] found = new Intent[1];
        // The check takes started services one at a time until it meets a NotificationService
        // start carrying the extra, or any such start when extra is null; the intents it passes
        // over are consumed from the shadow's queue.
        Backend.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            while (next != null && !(NotificationService.class.getName().equals(next.getComponent().getClassName())
                    && (extra == null || next.hasExtra(extra)))) {
                next = shadowOf(app).getNextStartedService();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    @Test
    public void theStartSetsTheLibraryUpAndOffersTheSplashOnce() {
        // The application start has already set the library up: the context, both search
        // providers, the enabled setting, and exactly one splash offer.
        assertNotNull(YApplication.getAppContext());
        assertTrue(SearchProviders.getProviders().containsAll(Arrays.asList(SuggestionsSearchProvider.class, ApplicationsSearchProvider.class)));
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("enabled", false));
        assertEquals(1, YApplication.getSplashCount());

        // Advances the main looper by 200 ms, so a splash launch posted with a delay up to that
        // long runs.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash is started from a non-Activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, SplashState.getShownCount());

        // A second attempt after the splash has been shown starts no activity.
        YApplication.maybeShowSplash();
        assertNull(shadowOf(app).getNextStartedActivity());

        // without its time, a splash shown more often than the count allows stays away
        SplashState.setSplashTime(Long.MAX_VALUE);
        SplashState.incrementShownCount();
        YApplication.maybeShowSplash();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private SplashActivity splash() {
        // setup() drives create, start and resume, so the buttons are attached and laid out and
        // isShown can be true.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** A tap on a button of the splash that the user sees. */
    private static void tap(SplashActivity splash, int id) {
        // Visibility is asserted first, because performClick would also work on a hidden button.
        assertTrue(splash.findViewById(id).isShown());
        splash.findViewById(id).performClick();
    }

    @Test
    public void theSplashButtonsTurnTheBarOnOffOrLeaveItAndBackIsRecorded() throws Exception {
        SplashActivity yes = splash();
        // OK finishes the splash, sets VISIBLE to true, and queues a settingsChanged start of the
        // notification service; running that start by hand posts the notification.
        tap(yes, R.id.searchlib_button_ok);
        assertTrue(yes.isFinishing());
        assertTrue(app.getSharedPreferences(SearchLibPreferences.PREFERENCES, 0).getBoolean(SearchLibPreferences.VISIBLE, false));
        Intent start = nextStartedService("settingsChanged");
        Robolectric.buildService(NotificationService.class, start).create().get().onStart(start, 1);
        assertNotNull(posted());

        tap(splash(), R.id.searchlib_button_cancel);
        // The read uses true as its default, so the check fails unless cancel actually wrote
        // false.
        assertFalse(app.getSharedPreferences(SearchLibPreferences.PREFERENCES, 0).getBoolean(SearchLibPreferences.VISIBLE, true));

        SplashActivity later = splash();
        // Later also finishes the splash and leaves VISIBLE false, as cancel left it.
        tap(later, R.id.searchlib_button_later);
        assertTrue(later.isFinishing());
        assertFalse(app.getSharedPreferences(SearchLibPreferences.PREFERENCES, 0).getBoolean(SearchLibPreferences.VISIBLE, true));

        SplashActivity back = splash();
        // Back is fed straight to onKeyDown; the statistics preferences then hold splash_back at 1
        // and state at 1.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, app.getSharedPreferences("searchlib_statistics", 0).getInt("splash_back", 0));
        assertEquals(1, app.getSharedPreferences("searchlib_statistics", 0).getInt("state", 0));

        // a host app without meta-data gets the default choice of yes, no and later
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // With the meta-data cleared, a newly built splash still shows the later button.
        assertTrue(splash().findViewById(R.id.searchlib_button_later).isShown());
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the id the library posts it under; null when nothing was
        // posted.
        return shadowOf(manager).getNotification(19810816);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theOwnerOfAnEnabledBarPostsTheNotificationWithInformers() throws Exception {
        Backend.start();
        SearchLibPreferences.setVisible(true);
        // The boot broadcast, with the bar made visible, starts the notification service; any
        // start of it is accepted here.
        new NotificationBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = nextStartedService(null);
        NotificationService service = Robolectric.buildService(NotificationService.class, start).create().get();
        service.onStart(start, 1);
        Notification notification = posted();
        assertNotNull(notification);
        // Ongoing and no-clear, so the user cannot swipe the notification away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        // getSavedIntent exposes the intent wrapped in the PendingIntent, so its target activity
        // and data URI can be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("searchPlugin://notification", tap.getDataString());

        // the informers arrive from the stand-in, the service draws them and plans the next update
        Intent withInformers = nextStartedService("informers_data");
        // The start carrying informers_data goes to the same service instance with the next
        // startId.
        service.onStart(withInformers, 2);
        // contentView is a RemoteViews; applying it to a throwaway parent inflates real views
        // whose texts can be read.
        View drawn = posted().contentView.apply(app, new FrameLayout(app));
        assertEquals("\u22123\u00B0", text(drawn, R.id.searchlib_weather_text));
        assertEquals("4 балла", text(drawn, R.id.searchlib_jams_text));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next update is planned more than 14 minutes after now.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 14 * 60 * 1000);
    }

    @Test
    public void aDisabledBarCancelsTheNotificationAndStops() throws Exception {
        SearchLibPreferences.setVisible(false);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // With the bar hidden, a plain start posts nothing and the service stops itself.
        service.onStart(new Intent(app, NotificationService.class), 1);
        assertNull(posted());
        assertTrue(shadowOf(service).isStoppedBySelf());

        NotificationService.startFromBroadcast();
        // With the bar still hidden, the start from a broadcast must end in a stop request; the
        // check waits for it to appear.
        Backend.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void speechReportsReadinessVolumeEndResultsWithAudioAndErrors() {
        // Every callback is appended in order, so one equality check at the end covers order,
        // values and count.
        final List<Object> heard = new ArrayList<Object>();
        ru.yandex.searchlib.AudioSearchSpeechApi api = new ru.yandex.searchlib.AudioSearchSpeechApi(app, new SpeechListener() {
            public void onReady() {
                heard.add("ready");
            }

            public void onVolume(float volume) {
                heard.add(volume);
            }

            public void onSpeechEnd() {
                heard.add("end");
            }

            public void onResults(byte[] audio, List<String> results) {
                heard.add(audio.length + " " + results);
            }

            public void onError(int errorMessageId) {
                heard.add(errorMessageId);
            }
        });
        api.startListening();
        // The wrapper creates a SpeechRecognizer; the last intent it received shows the free-form
        // model and the prompt taken from Strings.SPEECH_PROMPT.
        Intent recognition = shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, recognition.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals(app.getString(Strings.SPEECH_PROMPT), recognition.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        // The recognizer callbacks are called directly on the wrapper, as the recognizer would
        // call them.
        api.onReadyForSpeech(null);
        api.onRmsChanged(2.5f);
        // Buffers of 3 and 1 bytes are joined, so the results callback gets 4 bytes of audio,
        // which appears as the leading 4 in the expected list.
        api.onBufferReceived(new byte[]{1, 2, 3});
        api.onBufferReceived(new byte[]{4});
        api.onEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("кино", "кинотеатр")));
        api.onResults(results);
        // Delivering results destroys the recognizer.
        assertTrue(shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        api.onError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
        api.onError(SpeechRecognizer.ERROR_NO_MATCH);
        // Errors arrive translated: the network timeout as Strings.ERROR_NETWORK and no match as
        // Strings.ERROR_GENERAL.
        assertEquals(Arrays.<Object>asList("ready", 2.5f, "end", "4 [кино, кинотеатр]", Strings.ERROR_NETWORK, Strings.ERROR_GENERAL), heard);
    }
}
