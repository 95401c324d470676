/*
 * Lists the day's showings of the current movie grouped by metro station. Each cinema with a
 * showing gives one row per metro station it lists, and the rows are sorted by station name.
 * doInBackgroundTask fetches showings and places, prepareData builds the rows, and bindListView
 * shows them through a CinemaListAdapter. The hasPlacesWithInstances flag, set during prepareData,
 * later decides which empty text appears.
 */
package ru.yandex.afisha.screen.movie_card;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.yandex.afisha.R;
import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.Instance;
import ru.yandex.afisha.data.MetroStation;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.InstanceWithMetroAndPlace;
import ru.yandex.afisha.data.wrapper.RelativeScheduleTime;
import ru.yandex.afisha.util.DateUtil;
import ru.yandex.afisha.xml.InstanceParser;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class ScheduleMetroFragment extends MovieScheduleRequestFragment<ArrayList<InstanceWithMetroAndPlace>> {

    /**
     * This flag becomes true once any showing matches a loaded place, even if no row results. It
     * is reset at the start of every prepareData call.
     */
    private boolean hasPlacesWithInstances;

    @Override
    protected ArrayList<InstanceWithMetroAndPlace> doInBackgroundTask() throws Exception {

        if (!isNotActual(getActivity())) {
            String queryMongoDate = DateUtil.getQueryDateFormattedString(((SingleMovieActivity) getActivity()).getInstanceDate());
            int eventId = ((SingleMovieActivity) getActivity()).getEvent().getId();

            ArrayList<Instance> instanceArrayList = new ArrayList<Instance>();
            InstanceParser instanceParser = new InstanceParser(getAfishaApp());
            try {
                ArrayList<Instance> instanceArray = instanceParser.loadDataWithParameters(-1, queryMongoDate, eventId);
                if (instanceArray != null && instanceArray.size() > 0) instanceArrayList.addAll(instanceArray);
            } catch (UnknownHostException e) {
                // Only an unknown host aborts the load; other failures are logged and leave the
                // showings list empty.
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "can't get instances", e);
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

            return prepareData(instanceArrayList, placesArrayList, eventId);
        } else {
            return new ArrayList<InstanceWithMetroAndPlace>();
        }
    }

    @Override
    protected void bindListView(ArrayList<InstanceWithMetroAndPlace> result) {
        if (result == null) result = new ArrayList<InstanceWithMetroAndPlace>();
        ArrayList<Place> castedResult = new ArrayList<Place>(result);
        adapter = new CinemaListAdapter(getActivity(), castedResult);
        listView.setAdapter(adapter);
    }

    @Override
    protected int getDefaultEmptyText() {
        // When cinemas with showings were found but produced no rows, the metro-specific empty
        // text replaces the default one.
        return hasPlacesWithInstances ? R.string.cinema_metro_no_places : super.getDefaultEmptyText();
    }


    public ArrayList<InstanceWithMetroAndPlace> prepareData(ArrayList<Instance> instanceArrayList, ArrayList<Place> placeArray, int eventId) {

        // Without the application there is nothing to build, so null is returned; bindListView
        // turns that null into an empty list.
        if (getAfishaApp() == null) return null;

        // The flag is cleared here so that a result from an earlier load cannot affect the empty
        // text for this one.
        hasPlacesWithInstances = false;

        ArrayList<InstanceWithMetroAndPlace> arrayListToReturn = new ArrayList<InstanceWithMetroAndPlace>();
        for (Instance instance : instanceArrayList) {
            int placeId = instance.getPlaceId();
            Place place = Place.getPlaceById(placeId, placeArray);
            if (place != null) {
                hasPlacesWithInstances = true;
                // one entry per metro station of the place
                for (MetroStation metroStation: place.getMetro()) {
                    // A new Place is constructed for each row, so rows for different stations of
                    // one cinema never share the same Place object.
                    Place placeNew = new Place(place);
                    // The showtimes are rebuilt for every station from the same source. A cinema
                    // near two stations therefore yields two rows with equal showtimes.
                    ArrayList<RelativeScheduleTime> scheduleTimeArrayList = getRelativeScheduleTimeArray(instance.getScheduleTimeArrayList(), lastUsedDate);
                    if (isCurrent(scheduleTimeArrayList)) {
                        InstanceWithMetroAndPlace instanceWithMetroAndPlace = new InstanceWithMetroAndPlace(scheduleTimeArrayList, placeNew, metroStation, instance.is3d());
                        arrayListToReturn.add(instanceWithMetroAndPlace);
                    }
                }
            }
        }

        if (arrayListToReturn.isEmpty()) {
            // onNoInstancesForDay is called only when no showing matched any place. If places
            // matched but gave no rows, the metro empty text from getDefaultEmptyText covers that
            // case instead.
            if (!hasPlacesWithInstances) onNoInstancesForDay(eventId, null);
        } else {
            // Rows are sorted in the natural order of station names. Collections.sort is stable,
            // so rows for the same station keep their earlier relative order.
            Collections.sort(arrayListToReturn, new Comparator<InstanceWithMetroAndPlace>() {
                @Override
                public int compare(InstanceWithMetroAndPlace instance1, InstanceWithMetroAndPlace instance2) {
                    return instance1.metro.getName().compareTo(instance2.metro.getName());
                }
            });
        }

        return arrayListToReturn;
    }
}
