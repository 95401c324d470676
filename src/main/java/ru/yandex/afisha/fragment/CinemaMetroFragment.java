/*
 * Lists places by metro station. Each place appears once for every station it has, and the entries
 * are sorted by station name. doInBackgroundTask downloads the places through PlacesParser and
 * expands them into PlaceWithMetro pairs. bindListView copies the pairs into a Place list for the
 * shared cinema adapter.
 */
package ru.yandex.afisha.fragment;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.MetroStation;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.PlaceWithMetro;
import ru.yandex.afisha.screen.cinema.OnCinemaSelectedListener;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class CinemaMetroFragment extends BasicListRequestFragment<ArrayList<PlaceWithMetro>> {

    private CinemaListAdapter adapter;
    
    protected ArrayList<PlaceWithMetro> doInBackgroundTask() throws Exception {
        ArrayList<Place> places = new ArrayList<Place>();

        try {
            PlacesParser placesParser = new PlacesParser(getAfishaApp());
            ArrayList<Place> placesFromWeb = placesParser.getData(getAfishaApp());
            if (placesFromWeb != null && placesFromWeb.size() > 0) {
                places.addAll(placesFromWeb);
            }
        }
        catch (UnknownHostException e){
            throw e;
        }
        catch (Exception e) {
            Log.e(TAG, "can't get places", e);
            throw e;
        }


        // An empty download gives an empty list, which the base class shows as no data.
        return getPlacesWithMetro(places);
    }

    protected void bindListView(final ArrayList<PlaceWithMetro> result) {
        // This copy only widens the element type, and it compiles because PlaceWithMetro is a
        // subtype of Place.
        ArrayList<Place> castedResult = new ArrayList<Place>(result);
        listView.setOnItemClickListener(new OnCinemaSelectedListener<Place>(getActivity()));

        adapter = new CinemaListAdapter(getActivity(), castedResult);
        listView.setAdapter(adapter);
    }

    private ArrayList<PlaceWithMetro> getPlacesWithMetro(ArrayList<Place> places) {
        ArrayList<PlaceWithMetro> metroList = new ArrayList<PlaceWithMetro>();
        if (places != null) {
            for (Place place : places) {
                // A place with no station list is left out entirely; a place with stations A and B
                // yields two entries.
                if (place.getMetro() != null) {
                    for (MetroStation metroStation: place.getMetro()) {
                        metroList.add(new PlaceWithMetro(place, metroStation));
                    }
                }
            }

            // Sorted by station name alone, using String.compareTo, so the order is by character
            // code and case-sensitive. Entries at the same station keep their download order
            // because Collections.sort is stable.
            Collections.sort(metroList, new Comparator<PlaceWithMetro>() {
                public int compare(PlaceWithMetro place1, PlaceWithMetro place2) {
                    return place1.metro.getName().compareTo(place2.metro.getName());
                }
            });
        }
        return metroList;
    }
}
