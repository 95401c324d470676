/*
 * Tests of the cinemas tab of MainTabActivity, reached through MovieScreens helpers that open the
 * main screen, tap tabs and find the bottom tab fragments by group "cinema" and tag "near",
 * "metro", "a_z" or "favourite". Every list loads asynchronously, so the list helper waits until
 * its fragment has stopped requesting and the adapter holds the expected data rows plus any
 * footers. The tests cover which sub-tabs exist and which one opens first, depending on location
 * and favourites. They also cover the sort order and row texts of each list, removal from
 * favourites through the context menu, the metro tab surviving a recreation, and the deep link
 * that a row starts.
 */
package ru.yandex.afisha.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.MovieScreens;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.MainTabActivity;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.PlaceWithMetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CinemasTabTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    private static MainTabActivity openCinemas() throws Exception {
        // The first sub-tab shown is left to the screen; callers wait for the list they expect.
        MainTabActivity activity = MovieScreens.startMain();
        MovieScreens.tapTab(activity, R.string.cinema_tab_label);
        return activity;
    }

    /** The list of a bottom tab of the cinemas screen, once it has loaded. */
    private static ListView list(MainTabActivity activity, String tag, final int count) throws Exception {
        final BasicListRequestFragment fragment = (BasicListRequestFragment) MovieScreens.bottomTab(activity, "cinema", tag);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        // Counting footers makes count the number of data rows. Requiring that no request is in
        // progress keeps a stale adapter from an earlier load from matching early.
        Backend.waitFor(() -> list.getAdapter() != null && !fragment.isRequestInProgress()
                && list.getAdapter().getCount() == count + list.getFooterViewsCount());
        return list;
    }

    private static String title(ListAdapter adapter, int position) {
        // Rows are Place objects; metro rows are PlaceWithMetro, which this cast accepts as well.
        return ((Place) adapter.getItem(position)).getTitle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsFollowTheLocationAndTheCity() throws Exception {
        MainTabActivity activity = openCinemas();
        // Waiting for the near list first makes sure the tab host is built before its tags are
        // read.
        list(activity, "near", 3);
        TabHost tabs = MovieScreens.bottomTabHost(activity, "cinema");
        assertEquals("near", tabs.getCurrentTabTag());
        // With a location in this city, all three sub-tabs are offered and near is the one
        // selected.
        assertEquals(Arrays.asList("Рядом", "Метро", "Избранное"), MovieScreens.tabLabels(tabs));
    }

    @Test
    public void withoutMetroAndWithFavouritesTheFavouritesOpenFirst() throws Exception {
        // The location places the user in city 54, which the wait below confirms before a
        // favourite is added.
        System.setProperty("backend.location", "54,56.84,60.61");
        MainTabActivity first = MovieScreens.startMain();
        YAApplication app = (YAApplication) first.getApplication();
        Backend.waitFor(() -> app.getCityId() == 54);
        // The favourite has to exist before the cinemas tab opens, because that is when the first
        // sub-tab is chosen.
        app.addToFavourites(801);
        MovieScreens.tapTab(first, R.string.cinema_tab_label);
        list(first, "favourite", 1);
        TabHost tabs = MovieScreens.bottomTabHost(first, "cinema");
        assertEquals("favourite", tabs.getCurrentTabTag());
        // This city has no metro tab, and with a favourite present the favourite tab is chosen
        // over near.
        assertEquals(Arrays.asList("Рядом", "Избранное"), MovieScreens.tabLabels(tabs));
    }

    @Test
    public void aToZListsTheCityCinemasByTitleWithAddressStationsAndPrice() throws Exception {
        // An empty location and a fresh install in 213 make the a_z list the one loaded on this
        // tab.
        System.setProperty("backend.location", "");
        Backend.installedIn(213);
        MainTabActivity activity = org.robolectric.Robolectric.buildActivity(MainTabActivity.class).setup().get();
        MovieScreens.tapTab(activity, R.string.cinema_tab_label);
        ListView list = list(activity, "a_z", 4);
        assertEquals("Звезда", title(list.getAdapter(), 0));
        assertEquals("Летний", title(list.getAdapter(), 1));
        assertEquals("Октябрь", title(list.getAdapter(), 2));
        assertEquals("Пионер", title(list.getAdapter(), 3));
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Новый Арбат, 24", text(row, R.id.cinema_address));
        // Stations are joined with ", " and each one is prefixed by a bullet sign.
        assertEquals("\u25CF Арбатская, \u25CF Смоленская", text(row, R.id.station_name));
        // The price range uses an en dash and ends in "руб.".
        assertEquals("250–450 руб.", text(row, R.id.cinema_ticket));
    }

    @Test
    public void nearListsCinemasWithCoordinatesNearestFirstWithDistances() throws Exception {
        MainTabActivity activity = openCinemas();
        ListView list = list(activity, "near", 3);
        assertEquals("Октябрь", title(list.getAdapter(), 0));
        assertEquals("Звезда", title(list.getAdapter(), 1));
        assertEquals("Пионер", title(list.getAdapter(), 2));
        // The pattern accepts either decimal mark because the formatting follows the locale; the
        // nearest cinema lies between 1 and 2 km.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.distance).matches("1[,.]\\d км"));
    }

    @Test
    public void metroHasOneRowPerCinemaAndStationByStationAndStaysChosenWhenTheScreenTurns() throws Exception {
        Backend.installedIn(213);
        // A controller is kept so that the same activity can be recreated below.
        ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class).setup();
        MovieScreens.tapTab(screen.get(), R.string.cinema_tab_label);
        // Waiting for the default near list makes sure the tab host exists before the metro tab is
        // tapped.
        list(screen.get(), "near", 3);
        MovieScreens.tapTab(MovieScreens.bottomTabHost(screen.get(), "cinema"), R.string.cinema_metro);
        // There is one row per cinema and station pair, ordered by station name, so Октябрь
        // appears twice, once for each of its two stations.
        ListView list = list(screen.get(), "metro", 4);
        String[] stations = {"Арбатская", "Курская", "Кутузовская", "Смоленская"};
        String[] cinemas = {"Октябрь", "Звезда", "Пионер", "Октябрь"};
        for (int i = 0; i < stations.length; i++) {
            assertEquals(stations[i], ((PlaceWithMetro) list.getAdapter().getItem(i)).metro.getName());
            assertEquals(cinemas[i], title(list.getAdapter(), i));
        }

        // recreate() goes through the same destroy and restore path as a screen turn; the metro
        // list has to load again in the new activity.
        MainTabActivity turned = screen.recreate().get();
        list(turned, "metro", 4);
        // The tab host reports no current tag until it has been set up again, hence the wait.
        Backend.waitFor(() -> MovieScreens.bottomTabHost(turned, "cinema").getCurrentTabTag() != null);
        assertEquals("metro", MovieScreens.bottomTabHost(turned, "cinema").getCurrentTabTag());
    }

    @Test
    public void favouritesShowTheLikedCinemasAndTheContextMenuRemovesOne() throws Exception {
        MainTabActivity activity = MovieScreens.startMain();
        YAApplication app = (YAApplication) activity.getApplication();
        // The ids are added 502 first, yet Октябрь is listed before Пионер, so the list follows
        // title order and not the order in which favourites were added.
        app.addToFavourites(502);
        app.addToFavourites(501);
        MovieScreens.tapTab(activity, R.string.cinema_tab_label);
        ListView list = list(activity, "favourite", 2);
        assertEquals("Октябрь", title(list.getAdapter(), 0));
        assertEquals("Пионер", title(list.getAdapter(), 1));

        // Selecting the menu item with id 0 removes the first row, Октябрь, from both the list and
        // the app's favourites.
        MovieScreens.bottomTab(activity, "cinema", "favourite").onContextItemSelected(new RoboMenuItem(0));
        assertEquals(1 + list.getFooterViewsCount(), list.getAdapter().getCount());
        assertEquals("Пионер", title(list.getAdapter(), 0));
        assertEquals(1, app.getFavouritesIds().size());
    }

    @Test
    public void aTapOnARowOpensThatCinemaCard() throws Exception {
        MainTabActivity activity = openCinemas();
        ListView list = list(activity, "near", 3);
        // The click listener sits on the row's rootView, not on the ListView's item click.
        list.getAdapter().getView(1, null, list).findViewById(R.id.rootView).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals("afisha://places/213/503", card.getDataString());
        // The package manager resolves the link through the manifest; the target class is named by
        // string.
        assertEquals("ru.yandex.afisha.screen.cinema.CinemaActivity",
                activity.getPackageManager().resolveActivity(card, 0).activityInfo.name);
    }
}
