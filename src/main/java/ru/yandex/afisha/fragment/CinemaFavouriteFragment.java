/*
 * Shows the user's favourite places sorted by name and lets them be removed from a long-press
 * context menu. getFavouritesList reads the stored favourite ids from the application, downloads
 * all places and keeps those that match. It is static, so the tab host can also use it to test
 * whether any favourites exist. refresh reloads when a preference records a favourites change
 * newer than the last update. Removing an entry updates the application's store and the adapter at
 * once, without a new request.
 */
package ru.yandex.afisha.fragment;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.screen.cinema.OnCinemaSelectedListener;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class CinemaFavouriteFragment extends BasicListRequestFragment<ArrayList<Place>> {
    private CinemaListAdapter adapter;

    @Override
    public void refresh() {
            // Calls doRequest directly instead of the parent refresh, so a newer favourites change
            // triggers a reload even when needRefresh says no.
            if (isFavListChanged() || needRefresh()) {
                super.doRequest();
            }
        }

    public static ArrayList<Place> getFavouritesList(final Activity activity) throws Exception{
        ArrayList<Place> places = new ArrayList<Place>();

        ArrayList<Integer> favouritesId = getAfishaApp(activity).getFavouritesIds();
        // With no stored ids nothing is downloaded and an empty list is returned.
        if (favouritesId.size() > 0) {
            ArrayList<Place> allPlaces = new ArrayList<Place>();

            try {
                PlacesParser placesParser = new PlacesParser(getAfishaApp(activity));
                ArrayList<Place> placesFromWeb = placesParser.getData(getAfishaApp(activity));
                if (placesFromWeb != null && placesFromWeb.size() > 0) {
                    allPlaces.addAll(placesFromWeb);
                }
            }
            catch (UnknownHostException e){
                throw e;
            }
            catch (Exception e) {
                Log.e(CinemaFavouriteFragment.class.getName(), "can't get places", e);
                throw e;
            }

            if(allPlaces.size() > 0) {
                places.addAll(Place.getFavouritePlaces(allPlaces, favouritesId));
            }
        }

        if (places.size() > 0) {
            Collections.sort(places, Place.NAME_COMPARATOR);
        }

        return places;
    }

    /**
     * Yields null when no activity is given.
     */
    private static YAApplication getAfishaApp(final Activity activity) {
        return (activity != null) ? (YAApplication)activity.getApplication() : null;
    }

    protected ArrayList<Place> doInBackgroundTask() throws Exception{
        return getFavouritesList(getActivity());
    }

    protected int getEmptyTextId() {
        return R.string.cinema_favourites_no_data;
    }

    protected void bindListView(final ArrayList<Place> result) {

        listView.setItemsCanFocus(false);

        listView.setOnItemClickListener(new OnCinemaSelectedListener<Place>(getActivity()));

        adapter = new CinemaListAdapter(getActivity(), result);
        listView.setAdapter(adapter);

        // Registered on each bind; the menu built in onCreateContextMenu depends on it.
        registerForContextMenu(listView);
    }

    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The list position becomes the menu item id, which onContextItemSelected reads back as
        // the adapter index. A long press on row 2 therefore removes adapter.getItem(2).
        menu.add(Menu.NONE, info.position, Menu.NONE, R.string.cinema_favourites_remove_menu_message);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int menuItemIndex = item.getItemId();
        
        // Nothing is removed when the stored position is past the adapter's end or holds no item.
        if (adapter != null && adapter.getCount() > menuItemIndex && adapter.getItem(menuItemIndex) != null) {
            getAfishaApp().removeFromFavourites(adapter.getItem(menuItemIndex).getId().intValue());
            adapter.removeItem(adapter.getItem(menuItemIndex));
        }
        // The event is always reported as handled, even when nothing was removed.
        return true;
    }

    protected boolean isFavListChanged() {
        long changeTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("favLastChange", -1L);
        // A stored time of -1 or no stored time means no change. Otherwise the change must be
        // later than the last update: a change at 5000 and an update at 4000 give 1000, which is
        // positive, so a reload follows.
        return (changeTime != -1L) && (changeTime - getLastUpdateTime() > 0);
    }
}
