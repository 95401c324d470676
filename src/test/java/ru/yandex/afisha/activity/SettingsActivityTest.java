/*
 * Robolectric tests of the city settings screen, each run against a freshly started backend and an
 * app installed for city 213. They drive the screen only through its views: the city list with its
 * search field, an item click that stores a city and restarts the main screen, and the auto-detect
 * holder. The auto-detect lookup finishes in the background and either applies a supported city or
 * shows a refusal dialog, so those outcomes are polled with Backend.waitFor instead of being
 * asserted right after the click.
 */
package ru.yandex.afisha.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.City;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private YAApplication app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // The application is kept so tests can set and read the stored city and the detection flag
        // directly.
        app = Backend.installedIn(213);
    }

    private static String titleAt(ListAdapter adapter, int position) {
        // Adapter items are City objects; the cast fails if the list ever holds rows of another
        // type.
        return ((City) adapter.getItem(position)).getTitle();
    }

    @Test
    public void citiesComeMoscowAndPetersburgFirstAndFilterByPrefix() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.cityList);
        // Five cities: the two at positions 0 and 1 come first, and the remaining three follow in
        // alphabetical order.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Москва", titleAt(list.getAdapter(), 0));
        assertEquals("Санкт-Петербург", titleAt(list.getAdapter(), 1));
        assertEquals("Екатеринбург", titleAt(list.getAdapter(), 2));
        assertEquals("Киев", titleAt(list.getAdapter(), 3));
        assertEquals("Сочи", titleAt(list.getAdapter(), 4));

        EditText search = (EditText) activity.findViewById(R.id.searchField);
        // The lowercase query "ки" still matches "Киев", so matching ignores case.
        search.setText("ки");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Киев", titleAt(list.getAdapter(), 0));
        search.setText("Ялта");
        // A query with no match empties the adapter, and the android.R.id.empty view must then be
        // shown.
        assertEquals(0, list.getAdapter().getCount());
        View empty = activity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void pickingACityStoresItAndRestartsTheLauncher() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.cityList);
        // Clicking position 1, the second city, makes the stored city id 2.
        shadowOf(list).performItemClick(1);

        assertEquals(2, app.getCityId());
        // The restart goes to MainTabActivity and carries city_changed set to true.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("city_changed", false));
    }

    @Test
    public void autoDetectionAppliesASupportedCity() throws Exception {
        // Starting from city 2 makes the detected city visible as a change, so waiting for 213
        // proves that detection ran and applied its answer.
        app.setCurrentCity(2);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.autoDetectLocationHolder).performClick();
        Backend.waitFor(() -> app.getCityId() == 213);
        assertTrue(app.isDetectLocationActive());
    }

    @Test
    public void autoDetectionRefusesAnUnsupportedCity() throws Exception {
        // The backend reads backend.location, so it has to be set before the screen is built; here
        // it makes detection answer with a city the app does not support.
        System.setProperty("backend.location", "999,44.95,34.1");
        SettingsActivity second = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        second.findViewById(R.id.autoDetectLocationHolder).performClick();
        final String refusalText = second.getString(R.string.city_is_not_supported);
        // The dialog appears asynchronously, and the wait checks its message as well, so that an
        // unrelated dialog cannot end the wait.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refusalText.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The refused city is not applied, so the id set in setUp stays.
        assertEquals(213, app.getCityId());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the refusal switches location detection off.
        assertFalse(app.isDetectLocationActive());
    }
}
