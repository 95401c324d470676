/*
 * Lists the day's showings of the current movie at cinemas ordered by distance from the user's
 * current location. doInBackgroundTask fetches showings, then the location, then places.
 * prepareData measures the distance from the user to each matched cinema and sorts the rows
 * nearest first. A failed location read ends the task with LocationCouldNotBeObtainedException. An
 * unknown host during either fetch is rethrown, while other fetch errors are logged and leave that
 * list empty.
 */
package ru.yandex.afisha.screen.movie_card;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.Instance;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.InstanceWithPlaceAndDistance;
import ru.yandex.afisha.data.wrapper.RelativeScheduleTime;
import ru.yandex.afisha.exception.LocationCouldNotBeObtainedException;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.util.DateUtil;
import ru.yandex.afisha.xml.InstanceParser;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class ScheduleNearFragment extends MovieScheduleRequestFragment<ArrayList<InstanceWithPlaceAndDistance>> {

    @Override
    protected ArrayList<InstanceWithPlaceAndDistance> doInBackgroundTask() throws Exception {
        if (!isNotActual(getActivity())) {
            String queryMongoDate = DateUtil.getQueryDateFormattedString(((SingleMovieActivity)getActivity()).getInstanceDate());
            int eventId = ((SingleMovieActivity)getActivity()).getEvent().getId();

            ArrayList<Instance> instanceArrayList = new ArrayList<Instance>();
            InstanceParser instanceParser = new InstanceParser(getAfishaApp());
            try {
                ArrayList<Instance> instanceArray = instanceParser.loadDataWithParameters(-1, queryMongoDate, eventId);
                if (instanceArray != null && instanceArray.size() > 0) instanceArrayList.addAll(instanceArray);
            } catch (UnknownHostException e) {
                // An unknown host ends the task before the location is requested, so no location
                // work is done when the network lookup fails.
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "can't get instances", e);
            }

            Location.LocationHolder location;
            try {
                Location loc = getAfishaApp().getLocation();
                location = loc.getCurrentLocation();
            } catch (IOException e) {
                Log.e(TAG, "can't get location", e);
                // An IOException from the location lookup is not swallowed like other fetch
                // errors; the task fails with a location-specific exception instead.
                throw new LocationCouldNotBeObtainedException(e);
            }

            ArrayList<Place> placesArrayList = new ArrayList<Place>();
            try {
                PlacesParser placesParser = new PlacesParser(getAfishaApp());
                ArrayList<Place> placeArray = placesParser.getData(getAfishaApp());
                if (placeArray != null && placeArray.size() > 0) placesArrayList.addAll(placeArray);
            } catch (UnknownHostException e) {
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "can't get places", e);
            }

            return prepareData(instanceArrayList, location, placesArrayList, eventId);
        } else {
            return new ArrayList<InstanceWithPlaceAndDistance>();
        }
    }

    @Override
    protected void bindListView(ArrayList<InstanceWithPlaceAndDistance> result) {
        if (result == null) result = new ArrayList<InstanceWithPlaceAndDistance>();
        ArrayList<Place> castedResult = new ArrayList<Place>(result);
        adapter = new CinemaListAdapter(getActivity(), castedResult);
        listView.setAdapter(adapter);
    }


    private ArrayList<InstanceWithPlaceAndDistance> prepareData(ArrayList<Instance> instanceArrayList, Location.LocationHolder location, ArrayList<Place> placeArray, int eventId) {

        ArrayList<InstanceWithPlaceAndDistance> instanceWithPlaceAndDistanceArray = new ArrayList<InstanceWithPlaceAndDistance>();
        // A null location produces no rows, which then leads to the onNoInstancesForDay call
        // below.
        if (location != null) {
            // One scratch array is reused for every place. distanceBetween writes the distance in
            // metres into its first element, overwriting the previous place's value.
            float[] results = new float[]{Float.MAX_VALUE};
            for (Instance instance : instanceArrayList) {

                Place place = Place.getPlaceById(instance.getPlaceId(), placeArray);
                // Places without coordinates are skipped, because no distance can be measured for
                // them.
                if (place != null && place.hasLocation()) {
                    android.location.Location.distanceBetween(location.latitude, location.longitude, place.getLatitude(), place.getLongitude(), results);

                    ArrayList<RelativeScheduleTime> scheduleTimeArrayList = getRelativeScheduleTimeArray(instance.getScheduleTimeArrayList(), lastUsedDate); 
                    if (isCurrent(scheduleTimeArrayList)) {
                        // results[0] is read right after the distance call for this place, so each
                        // row gets its own distance rather than a later place's.
                        InstanceWithPlaceAndDistance instanceWithPlaceAndDistance = new InstanceWithPlaceAndDistance(scheduleTimeArrayList, results[0], place, instance.is3d());
                        instanceWithPlaceAndDistanceArray.add(instanceWithPlaceAndDistance);
                    }
                }
            }
        }

        if (instanceWithPlaceAndDistanceArray.isEmpty()) {
            onNoInstancesForDay(eventId, null);
        } else {
            Collections.sort(instanceWithPlaceAndDistanceArray, new Comparator<InstanceWithPlaceAndDistance>() {
                @Override
                public int compare(InstanceWithPlaceAndDistance instance1, InstanceWithPlaceAndDistance instance2) {
                    // Comparing boxed Float values sorts the rows in ascending order, nearest
                    // first; for example, rows at 1200.0 and 350.5 metres end up as 350.5 then
                    // 1200.0.
                    return Float.valueOf(instance1.distance).compareTo(Float.valueOf(instance2.distance));
                }
            });
        }

        return instanceWithPlaceAndDistanceArray;
    }
}
