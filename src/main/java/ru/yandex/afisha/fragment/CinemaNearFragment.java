/*
 * Lists places by distance from the device's current position. doInBackgroundTask downloads the
 * places, asks the application's Location for the current position and pairs each place that has
 * coordinates with its distance, nearest first. A failed download other than an unknown host is
 * only logged, so the list can be built from whatever was collected. A failure to get the location
 * aborts the task. needRefresh also reports true whenever the location object says a new fix is
 * needed.
 */
package ru.yandex.afisha.fragment;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.PlaceWithDistance;
import ru.yandex.afisha.exception.LocationCouldNotBeObtainedException;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class CinemaNearFragment extends BasicListRequestFragment<ArrayList<PlaceWithDistance>>{
    protected ArrayList<PlaceWithDistance> doInBackgroundTask() throws UnknownHostException, LocationCouldNotBeObtainedException{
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
            // Only logged, not rethrown; the task goes on with the places list as it stands.
            Log.e(TAG, "can't get places", e);
        }

        final Location.LocationHolder locationHolder;
        try {
            final Location location = getAfishaApp().getLocation();
            locationHolder = location.getCurrentLocation();
        } catch (IOException e) {
            Log.e(TAG, "error during getting current location", e);
            // Wrapped so the caller gets one checked type for every location failure.
            throw new LocationCouldNotBeObtainedException(e);
        }

        return prepareDate(places, locationHolder.latitude, locationHolder.longitude);
    }

    protected void bindListView(final ArrayList<PlaceWithDistance> result) {
        ArrayList<Place> castedResult = new ArrayList<Place>(result);
        CinemaListAdapter adapter = new CinemaListAdapter(getActivity(), castedResult);
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean needRefresh() {
        // Reads the location flag through getActivity(), so this needs an attached activity.
        return super.needRefresh() || ((YAApplication)getActivity().getApplication()).getLocation().isNeedToGetCurrentLocation();
    }

    private ArrayList<PlaceWithDistance> prepareDate(final ArrayList<Place> initialData, final double latitude, final double longitude) {
        ArrayList<PlaceWithDistance> modifiedData = new ArrayList<PlaceWithDistance>();

        // A NaN coordinate skips the loop and gives an empty list. Double.equals compares bit
        // patterns, so NaN equals NaN here, while == would be false.
        if (!new Double(latitude).equals(Double.NaN) && !new Double(longitude).equals(Double.NaN)) {
            for (Place place : initialData) {
                // Places without coordinates are dropped.
                if (place.hasLocation()) {
                    // distanceBetween writes the distance in metres into results[0]; one slot
                    // suffices because bearings are written only into longer arrays.
                    float[] results = {Float.MAX_VALUE};
                    android.location.Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), results);
                    PlaceWithDistance placeWithDistance = new PlaceWithDistance(place, results[0]);
                    modifiedData.add(placeWithDistance);
                }
            }

            // Sorted by ascending distance, so a place 300 m away comes before one 1200 m away.
            Collections.sort(modifiedData, new Comparator<PlaceWithDistance>() {
                public int compare(PlaceWithDistance placeWithDistance, PlaceWithDistance placeWithDistance1) {
                    return Float.valueOf(placeWithDistance.distance).compareTo(placeWithDistance1.distance);
                }
            });
        }

        return modifiedData;
    }
}
