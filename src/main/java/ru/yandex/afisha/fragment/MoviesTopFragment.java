/*
 * Shows up to twenty top events as swipeable covers. A background load fetches events and keeps
 * the first MAX_TOP_COUNT by their order value. bindView then feeds them to a ViewPager whose
 * pages are FilmCoverFragment instances made by TopAdapter. While a request runs, both the pager
 * and the empty-state text are hidden, and binding shows one of them again. Load failures other
 * than an unknown host are logged and swallowed here. They produce an empty list, which bindView
 * shows as the no-data text.
 */
package ru.yandex.afisha.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.yandex.afisha.R;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.xml.EventsParser;
import ru.yandex.common.util.Log;
import com.viewpagerindicator.UnderlinePageIndicator;

public class MoviesTopFragment
    extends BasicRequestFragment<ArrayList<Event>>
{
    private static final int MAX_TOP_COUNT = 20;
    protected TopAdapter adapter;
    protected ViewPager pager;
    protected UnderlinePageIndicator pageIndicator;
    protected TextView empty;

    @Override
    protected int getLayoutResource() {
        return R.layout.afisha2_fragment_movies_top;
    }


    @Override
    protected void initializeViews(View view) {
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Keeps three pages on each side of the current one alive, so neighbouring covers are
        // ready before they are swiped in.
        pager.setOffscreenPageLimit(3);
        pageIndicator = (UnderlinePageIndicator) view.findViewById(R.id.indicator);
        pager.setOffscreenPageLimit(3);
        empty = (TextView) view.findViewById(android.R.id.empty);
        empty.setText(R.string.no_data);
    }


    public void refresh() {
        // pager is null until initializeViews has run, so earlier calls are ignored; there is no
        // empty-adapter check, so later reloads depend on needRefresh alone.
        if (!isRequestInProgress() && pager != null && needRefresh()) {
            pager.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.INVISIBLE);
            super.refresh();
        }
    }


    protected ArrayList<Event> doInBackgroundTask() throws Exception {
        final ArrayList<Event> result = new ArrayList<Event>();

        EventsParser eventsParser = new EventsParser(getAfishaApp());
        try {
            ArrayList<Event> events = eventsParser.loadData(getAfishaApp());
            if (events != null && events.size() > 0) {
                result.addAll(events);
            }
        } catch (UnknownHostException e) {
            // A missing host is rethrown to the caller; every other exception falls through to an
            // empty result.
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "can't get events", e);
        }

        return prepareData(result);
    }


    private ArrayList<Event> prepareData(ArrayList<Event> list) {
        ArrayList<Event> result = new ArrayList<Event>();
        if (list.size() > 0) {
            result.addAll(list);
            Collections.sort(result, new Comparator<Event>() {
                public int compare(Event e1, Event e2) {
                    // Ascending by getOrder; e.g. orders 3, 1, 2 come out as 1, 2, 3.
                    return (new Integer(e1.getOrder())).compareTo(e2.getOrder());
                }
            });
            if (result.size() > MAX_TOP_COUNT) {
                // subList is only a view of result, so its elements are copied into a new list
                // before result is replaced; e.g. 35 events become the 20 with the lowest order
                // values.
                List<Event> tempResult = result.subList(0, MAX_TOP_COUNT);
                result = new ArrayList<Event>();
                result.addAll(tempResult);
            }
        }
        return result;
    }


    @Override
    protected void bindView(ArrayList<Event> result) {
        // Clearing the adapter removes pages left from an earlier result; the pager itself stays
        // invisible from refresh.
        if (result == null || result.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            pager.setAdapter(null);
        } else {
            // The child fragment manager is used because the cover fragments live inside this
            // fragment.
            adapter = new TopAdapter(getChildFragmentManager(), result);

            try {
                pager.setAdapter(adapter);
                pager.setVisibility(View.VISIBLE);

                pageIndicator.setViewPager(pager);
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        pager.requestLayout();
                    }
                });
            } catch (IllegalStateException e) {
                // If setAdapter throws, the pager is never made visible again.
                e.printStackTrace();
            }
        }
    }


    /**
     * FragmentStatePagerAdapter saves and drops fragments for pages outside the offscreen window,
     * so only nearby covers hold fragments.
     */
    public static class TopAdapter
        extends FragmentStatePagerAdapter
    {
        private final ArrayList<Event> events;

        public TopAdapter(FragmentManager fm, ArrayList<Event> events) {
            super(fm);
            this.events = events;
        }


        @Override
        public int getCount() {
            return events.size();
        }


        @Override
        public Fragment getItem(int position) {
            // Every call creates a new FilmCoverFragment that carries its Event in the arguments.
            return FilmCoverFragment.newInstance(events.get(position));
        }
    }
}
