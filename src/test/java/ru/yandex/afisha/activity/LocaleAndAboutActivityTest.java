package ru.yandex.afisha.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.Cities;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void choosingUkrainianSwitchesTheLocaleAndDropsTheCityList() {
        assertTrue(Cities.loadCitiesList(app));
        LocaleActivity activity = Robolectric.buildActivity(LocaleActivity.class).setup().get();
        activity.findViewById(R.id.ukr_btn).performClick();

        assertEquals("uk", app.getLocale().getLanguage());
        assertTrue(Cities.getCities().isEmpty());
        assertTrue(app.isLocaleSelectedByUser());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndDatesAndLongPressCopiesTheUuid() {
        app.setUUID("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Версия 1.0", ((TextView) activity.findViewById(R.id.settings_about_version)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.settings_about_date)).getText().toString().matches("Дата сборки: \\d\\d\\.\\d\\d\\.2014"));
        assertEquals("© 2014 Яндекс", ((TextView) activity.findViewById(R.id.settings_copyright)).getText().toString());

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
        assertEquals("market", store.getData().getScheme());

        activity.findViewById(R.id.agreement).performClick();
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.argeement_url), agreement.getDataString());
    }
}
