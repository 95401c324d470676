/*
 * Robolectric tests of the main screen's first start against the backend server. Each test
 * configures the server through system properties before it builds MainTabActivity, and
 * Backend.start resets those properties, so a setting lasts only for one test. The tests wait for
 * the city id and UUID that the start obtains. They also wait for SettingsActivity or
 * LocaleActivity to be launched when the location gives no city or a city with another language,
 * and for error dialogs while backend.down is set. tapTheMiddleOfTheScreen and waitForErrorDialog
 * drive and find those dialogs.
 */
package ru.yandex.afisha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.fragment.MoviesTabFragment;
import ru.yandex.afisha.fragment.MoviesTopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    private YAApplication app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = (YAApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshInstallGetsUuidCitiesAndDetectedCityThenShowsFilms() throws Exception {
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();

        // City 213 is the first field of the default backend.location that Backend.start sets.
        Backend.waitFor(() -> app.getCityId() == 213);
        assertNotNull(app.getUUID());
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals("movies", tabHost.getCurrentTabTag());
        final MoviesTabFragment movies = (MoviesTabFragment) activity.getSupportFragmentManager().findFragmentByTag("movies");
        // Polls until the child fragment tagged top has a view whose pager adapter holds exactly
        // four pages; each step checks for null while the fragments are still being built.
        Backend.waitFor(() -> {
            MoviesTopFragment top = (MoviesTopFragment) movies.getChildFragmentManager().findFragmentByTag("top");
            ViewPager pager = top == null || top.getView() == null ? null : (ViewPager) top.getView().findViewById(R.id.pager);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 4;
        });
    }

    @Test
    public void withoutCityTheChosenCityFromSettingsStartsTheApp() throws Exception {
        // With an empty location no city is detected, and the app is expected to start
        // SettingsActivity for a result.
        System.setProperty("backend.location", "");
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(activity);
        Backend.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertTrue(settings.intent.getBooleanExtra("from_ca", false));
        // Returning city_id 2 as the settings result must make 2 the current city.
        shadow.receiveResult(settings.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("city_id", 2));
        Backend.waitFor(() -> app.getCityId() == 2);
    }

    @Test
    public void cityWithAnotherLanguageOffersTheLanguageScreenOnce() throws Exception {
        // The test expects the first field of this location, 143, to become the app's city id.
        System.setProperty("backend.location", "143,50.45,30.52");
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(activity);
        Backend.waitFor(() -> app.getCityId() == 143 && shadow.peekNextStartedActivity() != null);
        assertEquals(LocaleActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isLocaleSuggested());
    }

    @Test
    public void unreachableBackendShowsTheErrorDialogWhoseTapRetriesTheSameStep() throws Exception {
        System.setProperty("backend.down", "true");
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final Dialog first = waitForErrorDialog(null);
        TextView message = (TextView) first.findViewById(R.id.error_message_text);
        assertEquals(activity.getString(R.string.lost_connection), message.getText().toString());

        // The first tap, with the backend still down, must bring up a new dialog distinct from the
        // first; only then is backend.down cleared, so the retry from the second tap succeeds.
        tapTheMiddleOfTheScreen(activity, first);
        Dialog second = waitForErrorDialog(first);
        System.clearProperty("backend.down");
        tapTheMiddleOfTheScreen(activity, second);
        Backend.waitFor(() -> app.getCityId() == 213);
        assertNotNull(app.getUUID());
    }

    @Test
    public void backOnTheErrorDialogLeaves() throws Exception {
        System.setProperty("backend.down", "true");
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        waitForErrorDialog(null).cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Cancelling the dialog, as the back key would, and running the looper must finish the
        // activity.
        assertTrue(activity.isFinishing());
    }

    /** A tap in the middle of the activity's screen, which the dialog's window receives. */
    private static void tapTheMiddleOfTheScreen(Activity activity, Dialog dialog) {
        View screen = activity.getWindow().getDecorView();
        // The coordinates come from the activity's decor view, but the events go to the dialog's
        // decor view; for a screen measuring 480 by 800 the tap falls at 240, 400.
        float x = screen.getWidth() / 2f;
        float y = screen.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = dialog.getWindow().getDecorView();
        // A DOWN and an UP at the same point and time make up the tap; no looper step runs between
        // them.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Backend.idle();
    }

    private static Dialog waitForErrorDialog(final Dialog previous) throws Exception {
        // Passing the earlier dialog makes the wait skip it, so only a newly shown dialog counts;
        // with null, any showing dialog does.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
