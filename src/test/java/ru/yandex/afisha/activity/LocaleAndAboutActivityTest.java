/*
 * Robolectric tests for the language screen, the about screen and analytics sessions, each
 * starting from Backend.start. chooseLanguage opens LocaleActivity from the main screen's options
 * menu and clicks a language button, pausing and resuming the main activity around it as the
 * system would. menuTitles opens the options menu and collects the texts of the newest window the
 * window manager holds. The tests then check tab labels and menu texts in the chosen language, the
 * about screen's texts, its clipboard copy and outgoing intents, and that FlurryAgent's open
 * sessions follow the activity lifecycle.
 */
package ru.yandex.afisha.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.Constants;
import ru.yandex.afisha.MovieScreens;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocaleAndAboutActivityTest {

    private YAApplication app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = (YAApplication) RuntimeEnvironment.getApplication();
    }

    /** The language item of the main screen's options menu, then a tap on a language; the main screen comes back. */
    private static void chooseLanguage(ActivityController<MainTabActivity> main, int button) {
        // clickMenuItem returns false when the menu has no item with that id, which fails the test
        // before any activity starts.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.locale));
        main.pause();
        // getNextStartedActivity pops the intent the menu item started, so the language screen is
        // built from exactly that intent.
        LocaleActivity locale = Robolectric.buildActivity(LocaleActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertTrue(locale.findViewById(button).isShown());
        locale.findViewById(button).performClick();
        assertTrue(locale.isFinishing());
        // resume brings the main screen back to the foreground, as closing the language screen
        // would, and idle runs the work that posted.
        main.resume();
        Backend.idle();
    }

    /** The texts of the options menu that the menu key opens over the screen. */
    private static List<String> menuTitles(Activity activity) {
        activity.openOptionsMenu();
        Backend.idle();
        // The options menu opens as a window of its own, so its texts are read from the last view
        // added to the window manager, not from the activity.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        List<String> titles = new ArrayList<String>();
        texts(windows.get(windows.size() - 1), titles);
        return titles;
    }

    private static void texts(View view, List<String> into) {
        // isShown also requires every ancestor to be visible, so texts in hidden rows are left
        // out; the recursion still enters hidden groups but adds nothing from them.
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    @Test
    public void choosingUkrainianTranslatesTheMainScreenAndRussianTurnsItBack() throws Exception {
        final ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Waits as MovieScreens.startMain does, but keeps the controller so that chooseLanguage
        // can pause and resume the activity.
        Backend.waitFor(() -> app.getCurrentCity() != null && main.get().getSupportFragmentManager().findFragmentByTag("movies") != null);

        chooseLanguage(main, R.id.ukr_btn);
        assertEquals("uk", app.getLocale().getLanguage());
        assertTrue(app.isLocaleSelectedByUser());
        assertEquals(Arrays.asList("Фільми", "Кінотеатри"), MovieScreens.tabLabels((TabHost) main.get().findViewById(android.R.id.tabhost)));
        assertEquals(Arrays.asList("Місто", "Мова", "Про програму"), menuTitles(main.get()));

        chooseLanguage(main, R.id.ru_btn);
        assertEquals(Arrays.asList("Фильмы", "Кинотеатры"), MovieScreens.tabLabels((TabHost) main.get().findViewById(android.R.id.tabhost)));
        assertEquals(Arrays.asList("Город", "Язык", "О программе"), menuTitles(main.get()));
    }

    @Test
    public void aboutShowsVersionAndDatesAndLongPressCopiesTheUuid() {
        app.setUUID("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Версия 1.0", ((TextView) activity.findViewById(R.id.settings_about_version)).getText().toString());
        // Only the year is fixed; the day and month of the build date may be any two digits each.
        assertTrue(((TextView) activity.findViewById(R.id.settings_about_date)).getText().toString().matches("Дата сборки: \\d\\d\\.\\d\\d\\.2014"));
        assertEquals("© 2014 Яндекс", ((TextView) activity.findViewById(R.id.settings_copyright)).getText().toString());

        // The long press copies the UUID set above, which is read back from the clipboard's first
        // item.
        activity.findViewById(R.id.afisha_icon).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0f1e2d3c4b5a69788796a5b4c3d2e1f0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aboutLinksOpenTheStoreAndTheAgreement() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.other_apps).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // For the store link only the scheme is checked, while the agreement link must equal the
        // string resource exactly.
        assertEquals("market", store.getData().getScheme());

        activity.findViewById(R.id.agreement).performClick();
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.argeement_url), agreement.getDataString());
    }

    @Test
    public void aStartedScreenHasAnOpenFlurrySessionUntilItStops() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // A started activity must have a session keyed by itself with the app's Flurry key;
        // pausing and stopping it must remove that entry.
        assertEquals(Constants.FLURRY_APP_KEY, FlurryAgent.getOpenSessions().get(about.get()));
        about.pause().stop();
        assertFalse(FlurryAgent.getOpenSessions().containsKey(about.get()));
    }
}
