/*
 * Loads the full event list off the main thread, sorts it alphabetically by title and shows it in
 * a list through MovieAzListAdapter. Failures are passed on rather than turned into an empty list.
 */
package ru.yandex.afisha.fragment;

import android.view.View;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.yandex.afisha.adapter.MovieAzListAdapter;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.xml.EventsParser;
import ru.yandex.common.util.Log;

public class MoviesAZFragment
    extends BasicListRequestFragment<ArrayList<Event>>
{
    private MovieAzListAdapter adapter;

    public void refresh() {
        // adapter stays null until bindListView runs, so the first call always loads; after that a
        // reload needs an empty list or needRefresh.
        if (!isRequestInProgress() && (adapter == null || adapter.getCount() == 0 || needRefresh())) {
            super.refresh();
        }
    }


    @Override
    protected ArrayList<Event> doInBackgroundTask() throws Exception {
        // Without an application the fragment has no activity, so nothing is loaded.
        if (getAfishaApp() == null) {
            return null;
        }
        final ArrayList<Event> result = new ArrayList<Event>();
        EventsParser eventsParser = new EventsParser(getAfishaApp());
        try {
            ArrayList<Event> events = eventsParser.getData(getAfishaApp());
            if (events != null && events.size() > 0) {
                result.addAll(events);
            }
        } catch (UnknownHostException e) {
            // Both catch blocks rethrow, so every failure reaches the caller of
            // doInBackgroundTask; only errors other than an unknown host are logged here.
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "can't get events", e);
            throw e;
        }
        return prepareData(result);
    }


    private ArrayList<Event> prepareData(ArrayList<Event> list) {
        Collections.sort(list, new Comparator<Event>() {

            public int compare(Event e1, Event e2) {
                // String.compareTo is case-sensitive, so uppercase titles sort before lowercase
                // ones.
                return e1.getTitle().compareTo(e2.getTitle());
            }
        });
        return list;
    }

    @Override
    protected void bindListView(ArrayList<Event> result) {
        listView.setVisibility(View.VISIBLE);
        adapter = new MovieAzListAdapter(getActivity(), result);
        listView.setAdapter(adapter);
    }
}
