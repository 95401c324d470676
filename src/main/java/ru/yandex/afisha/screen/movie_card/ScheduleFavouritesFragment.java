/*
 * Shows the current movie's showings for the day at the user's favourite cinemas only, and lets a
 * long press remove a cinema from favourites. getScheduleFavouritesList is static and works from
 * any SingleMovieActivity passed to it. It returns null when there are no favourites; otherwise it
 * fetches showings and all places, keeps the favourite places sorted by name and pairs each with
 * its showing. Unlike the other schedule fragments, it logs and rethrows every fetch failure.
 * After the list is bound it is registered for a context menu, and a menu selection updates both
 * the app's favourites and the adapter.
 */
package ru.yandex.afisha.screen.movie_card;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.adapter.CinemaListAdapter;
import ru.yandex.afisha.data.Instance;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.InstanceWithPlace;
import ru.yandex.afisha.data.wrapper.RelativeScheduleTime;
import ru.yandex.afisha.util.DateUtil;
import ru.yandex.afisha.xml.InstanceParser;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class ScheduleFavouritesFragment extends MovieScheduleRequestFragment<ArrayList<InstanceWithPlace>> {

    /**
     * A null result means the user has no favourites. An empty list means favourites exist but
     * either the screen is stale or no favourite cinema shows the movie that day.
     */
    public static ArrayList<InstanceWithPlace> getScheduleFavouritesList(final Activity activity) throws Exception {
        ArrayList<Integer> favouritesIds = getAfishaApp(activity).getFavouritesIds();
        if (favouritesIds == null || favouritesIds.size() == 0) {
            return null;
        } else {
            if (!isNotActual(activity)) {
                String queryMongoDate = DateUtil.getQueryDateFormattedString(((SingleMovieActivity)activity).getInstanceDate());
                int eventId = ((SingleMovieActivity)activity).getEvent().getId();

                ArrayList<Instance> instanceArrayList = new ArrayList<Instance>();
                InstanceParser instanceParser = new InstanceParser(getAfishaApp(activity));
                try {
                    ArrayList<Instance> instanceArray = instanceParser.loadDataWithParameters(-1, queryMongoDate, eventId);
                    if (instanceArray != null && instanceArray.size() > 0) instanceArrayList.addAll(instanceArray);
                } catch (UnknownHostException e) {
                    Log.e(ScheduleFavouritesFragment.class.getName(), "can't get instances", e);
                    // The error is rethrown after logging, so the task ends with it instead of
                    // returning a partial schedule.
                    throw e;
                } catch (Exception e) {
                    Log.e(ScheduleFavouritesFragment.class.getName(), "can't get instances", e);
                    throw e;
                }


                ArrayList<Place> placesArrayList = new ArrayList<Place>();
                ArrayList<Integer> favouritesIdsArrayList = getAfishaApp(activity).getFavouritesIds();
                if (favouritesIdsArrayList.size() != 0 ) {
                    ArrayList<Place> favouritesPlacesArrayList = new ArrayList<Place>();
                    try {
                        PlacesParser placesParser = new PlacesParser(getAfishaApp(activity));
                        ArrayList<Place> placeArray = placesParser.getData(getAfishaApp(activity));
                        if (placeArray != null && placeArray.size() > 0) favouritesPlacesArrayList.addAll(placeArray);
                    } catch (UnknownHostException e) {
                        Log.e(ScheduleFavouritesFragment.class.getName(), "can't get places  - unknown host", e);
                        throw e;
                    } catch (Exception e) {
                        Log.e(ScheduleFavouritesFragment.class.getName(), "can't get places", e);
                        throw e;
                    }

                    if (favouritesPlacesArrayList.size() > 0) {
                        // Only the places that Place.getFavouritePlaces picks using the favourite
                        // ids are kept for display.
                        ArrayList<Place> favouritePlaces = Place.getFavouritePlaces(favouritesPlacesArrayList, favouritesIdsArrayList);
                        placesArrayList.addAll(favouritePlaces);
                    }
                }

                // Sorting by name here fixes the order of the final rows, because prepareData
                // walks the places in exactly this order.
                if (placesArrayList.size() > 0) Collections.sort(placesArrayList, Place.NAME_COMPARATOR);

                return prepareData(activity, instanceArrayList, placesArrayList);
            } else {
                return new ArrayList<InstanceWithPlace>();
            }
        }
    }

    private static YAApplication getAfishaApp(Activity activity) {
        // Returns null when no activity is attached.
        return activity != null ? (YAApplication) activity.getApplication() : null;
    }


    @Override
    protected ArrayList<InstanceWithPlace> doInBackgroundTask() throws Exception {
        ArrayList<InstanceWithPlace> arrayListToReturn = getScheduleFavouritesList(getActivity());

        // Both outcomes are reported as no showings: null when there are no favourites, and empty
        // when nothing is showing. The favourite ids are passed along with the event id.
        if (arrayListToReturn == null || arrayListToReturn.isEmpty()) {
            onNoInstancesForDay(((SingleMovieActivity)getActivity()).getEvent().getId(), getAfishaApp(getActivity()).getFavouritesIds());
        }

        return arrayListToReturn;
    }

    @Override
    protected void bindListView(ArrayList<InstanceWithPlace> result) {
        if (result == null) result = new ArrayList<InstanceWithPlace>();
        ArrayList<Place> castedResult = new ArrayList<Place>(result);
        adapter = new CinemaListAdapter(getActivity(), castedResult);
        listView.setAdapter(adapter);
        // Registration happens after binding, so long presses on the bound rows raise
        // onCreateContextMenu.
        registerForContextMenu(listView);
    }


    @Override
    protected int getDefaultEmptyText() {
        // Chooses the no-favourites message when the saved ids are empty, and otherwise the
        // message for favourites with no showings that day.
        return getAfishaApp(getActivity()).getFavouritesIds().isEmpty() ? R.string.cinema_favourites_no_data : R.string.cinema_favourites_no_instances;
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row's position is stored as the menu item's id, which
        // onContextItemSelected reads back.
        menu.add(0, info.position, 0, R.string.cinema_favourites_remove_menu_message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listPosition = item.getItemId() - 1;
        if (adapter != null && adapter.getCount() > listPosition && adapter.getItem(listPosition) != null) {
            // The favourite is removed from the application first and then the row from the
            // adapter, so the stored favourites and the visible list change together.
            getAfishaApp().removeFromFavourites(((CinemaListAdapter)adapter).getItem(listPosition).getId());
            ((CinemaListAdapter)adapter).removeItem(((CinemaListAdapter)adapter).getItem(listPosition));

            // When the last row is removed, the view is rebound with a null result, the same value
            // used when there are no favourites.
            if (((CinemaListAdapter)adapter).isEmpty()) bindView(null);
        }

        // Returning true marks the selection as handled by this fragment.
        return true;
    }



    /**
     * Walks the favourite places in the caller's name order and looks up each place's showing by
     * place id. The showtimes are taken relative to the activity's instance date rather than
     * lastUsedDate, and a row is kept only if isCurrent accepts them. If either input list is
     * null, the result is empty.
     */
    private static ArrayList<InstanceWithPlace> prepareData(Activity activity, ArrayList<Instance> instanceArrayList, ArrayList<Place> placeArray) {

        ArrayList<InstanceWithPlace> arrayListToReturn = new ArrayList<InstanceWithPlace>();
        if (instanceArrayList != null && placeArray != null) {
            for (Place place : placeArray) {
                Instance instance = Instance.getInstanceByPlaceId(place.getId(), instanceArrayList);

                if (instance != null) {
                    ArrayList<RelativeScheduleTime> scheduleTimeArrayList = getRelativeScheduleTimeArray(instance.getScheduleTimeArrayList(), ((SingleMovieActivity)activity).getInstanceDate());
                    if (isCurrent(scheduleTimeArrayList)) {
                        arrayListToReturn.add(new InstanceWithPlace(scheduleTimeArrayList, place, instance.is3d()));
                    }
                }
            }
        }

        return arrayListToReturn;
    }
}
