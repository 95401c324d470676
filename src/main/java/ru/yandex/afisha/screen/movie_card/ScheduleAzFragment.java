/*
 * Loads the chosen day's showings of the current movie and the list of cinemas, joins each showing
 * to its cinema, and shows the result in alphabetical order. doInBackgroundTask does both fetches
 * and passes them to prepareData; bindListView later puts that result into the list view through a
 * CinemaListAdapter. An unknown host ends the load by rethrowing the error. Any other fetch
 * failure is logged and leaves that list empty, so the join just yields fewer rows.
 */
package ru.yandex.afisha.screen.movie_card;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.Instance;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.InstanceWithPlace;
import ru.yandex.afisha.data.wrapper.RelativeScheduleTime;
import ru.yandex.afisha.util.DateUtil;
import ru.yandex.afisha.xml.InstanceParser;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class ScheduleAzFragment extends MovieScheduleRequestFragment<ArrayList<InstanceWithPlace>> {


    @Override
    protected ArrayList<InstanceWithPlace> doInBackgroundTask() throws Exception {
        // When isNotActual reports the screen as stale, no request is made and an empty list is
        // returned.
        if (!isNotActual(getActivity())) {
            String queryMongoDate = DateUtil.getQueryDateFormattedString(((SingleMovieActivity) getActivity()).getInstanceDate());
            int eventId = ((SingleMovieActivity) getActivity()).getEvent().getId();

            ArrayList<Instance> instanceArrayList = new ArrayList<Instance>();
            InstanceParser instanceParser = new InstanceParser(getAfishaApp());
            try {
                ArrayList<Instance> instanceArray = instanceParser.loadDataWithParameters(-1, queryMongoDate, eventId);
                if (instanceArray != null && instanceArray.size() > 0) instanceArrayList.addAll(instanceArray);
            } catch (UnknownHostException e) {
                // Only a network lookup failure propagates; the generic catch below would
                // otherwise swallow it.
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
            return new ArrayList<InstanceWithPlace>();
        }
    }

    @Override
    protected void bindListView(ArrayList<InstanceWithPlace> result) {
        if (result == null) result = new ArrayList<InstanceWithPlace>();
        // This copy compiles because InstanceWithPlace is a Place, so the adapter receives the
        // rows as places.
        ArrayList<Place> castedResult = new ArrayList<Place>(result);
        adapter = new CinemaListAdapter(getActivity(), castedResult);
        listView.setAdapter(adapter);
    }


    /**
     * A showing is kept only when its place id matches a loaded place and isCurrent accepts its
     * showtimes, which are taken relative to lastUsedDate. A showing whose place is unknown is
     * dropped without a log entry.
     */
    private ArrayList<InstanceWithPlace> prepareData(ArrayList<Instance> instanceArrayList, ArrayList<Place> placeArray, int eventId) {

        ArrayList<InstanceWithPlace> instanceArray = new ArrayList<InstanceWithPlace>();
        for (Instance instance : instanceArrayList) {
            Place place = Place.getPlaceById(instance.getPlaceId(), placeArray);
            if (place != null) {
                ArrayList<RelativeScheduleTime> scheduleTimeArrayList = getRelativeScheduleTimeArray(instance.getScheduleTimeArrayList(), lastUsedDate);
                if (isCurrent(scheduleTimeArrayList)) {
                    InstanceWithPlace instanceWithPlace = new InstanceWithPlace(scheduleTimeArrayList, place, instance.is3d());
                    instanceArray.add(instanceWithPlace);
                }
            }
        }

        if (instanceArray.isEmpty()) {
            // When there is nothing to show, onNoInstancesForDay receives the event id and null in
            // place of favourite ids, and the empty list is still returned.
            onNoInstancesForDay(eventId, null);
        } else {
            // Rows are sorted in the natural order of their titles. Collections.sort is stable, so
            // rows with equal titles keep the order in which showings arrived.
            Collections.sort(instanceArray, new Comparator<InstanceWithPlace>() {
                @Override
                public int compare(InstanceWithPlace instance1, InstanceWithPlace instance2) {
                    return instance1.getTitle().compareTo(instance2.getTitle());
                }
            });
        }

        return instanceArray;
    }
}
