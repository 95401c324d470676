package ru.yandex.afisha;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yandex.metrica.Counter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        System.clearProperty("remote.config.file");
    }

    /** The screen after its remote config fetch has had time to complete. */
    static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenShowsThePromoCodeAndTheDescriptionOfTheConfig() throws Exception {
        MainActivity activity = open();
        Button promo = (Button) activity.findViewById(R.id.promoCodeButton);
        assertEquals(View.VISIBLE, promo.getVisibility());
        assertEquals("AFISHA2015", promo.getText().toString());
        assertEquals("Скидка 20%\u00A0на первый билет в приложении Кинопоиск.\nПокажите промокод на кассе.",
                text(activity, R.id.descriptionTextView));
    }

    @Test
    public void withoutConfigValuesTheButtonHidesAndTheBundledDescriptionShows() throws Exception {
        System.setProperty("remote.config.file", "src/test/resources/empty_config.properties");
        MainActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.promoCodeButton).getVisibility());
        assertEquals(activity.getString(R.string.description), text(activity, R.id.descriptionTextView));
    }

    @Test
    public void tappingThePromoCodeCopiesItShowsTheToastAndReportsIt() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.promoCodeButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AFISHA2015", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        assertTrue(Counter.sharedInstance().getReportedEvents().contains("PromoCodeClick"));
    }

    @Test
    public void theSecondButtonInstallsOrOpensTheCompanionApp() throws Exception {
        MainActivity activity = open();
        Button kp = (Button) activity.findViewById(R.id.toKpAppButton);
        assertEquals(activity.getString(R.string.to_google_play), kp.getText().toString());
        kp.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=ru.kinopoisk", store.getDataString());

        PackageInfo companion = new PackageInfo();
        companion.packageName = "ru.kinopoisk";
        companion.applicationInfo = new android.content.pm.ApplicationInfo();
        companion.applicationInfo.packageName = "ru.kinopoisk";
        ActivityInfo launcher = new ActivityInfo();
        launcher.packageName = "ru.kinopoisk";
        launcher.name = "ru.kinopoisk.MainActivity";
        companion.activities = new ActivityInfo[]{launcher};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ru.kinopoisk");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, new android.content.pm.ResolveInfo() {{
            activityInfo = launcher;
        }});

        activity = open();
        kp = (Button) activity.findViewById(R.id.toKpAppButton);
        assertEquals(activity.getString(R.string.to_kinopoisk), kp.getText().toString());
        kp.performClick();
        assertEquals("ru.kinopoisk", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(Counter.sharedInstance().getReportedEvents().contains("KpButtonShown {param=Open}"));
    }
}
