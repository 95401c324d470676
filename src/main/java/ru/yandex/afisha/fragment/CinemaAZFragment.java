/*
 * Lists every downloaded place, sorted by name. doInBackgroundTask downloads the places through
 * PlacesParser and copies them into a fresh list, so a null download becomes an empty list, which
 * the base class shows as no data. bindListView attaches the shared cinema adapter and a selection
 * listener built from the activity.
 */
package ru.yandex.afisha.fragment;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.screen.cinema.OnCinemaSelectedListener;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class CinemaAZFragment extends BasicListRequestFragment<ArrayList<Place>> {
    protected ArrayList<Place> doInBackgroundTask() throws Exception{
        ArrayList<Place> places = new ArrayList<Place>();

        try {
            PlacesParser placesParser = new PlacesParser(getAfishaApp());
            ArrayList<Place> placesFromWeb = placesParser.getData(getAfishaApp());
            if (placesFromWeb != null && placesFromWeb.size() > 0) {
                places.addAll(placesFromWeb);
            }
        }
        catch (UnknownHostException e){
            // Rethrown without logging; every other failure is logged first and then rethrown.
            throw e;
        }
        catch (Exception e) {
            Log.e(TAG, "can't get places", e);
            throw e;
        }

        if (!places.isEmpty()) {
            // Sorting is skipped for an empty list.
            Collections.sort(places, Place.NAME_COMPARATOR);
        }
        return places;
    }

    protected void bindListView(final ArrayList<Place> result) {
        listView.setOnItemClickListener(new OnCinemaSelectedListener<Place>(getActivity()));
        listView.setAdapter(new CinemaListAdapter(getActivity(), result));
    }
}
