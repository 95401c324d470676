/*
 * Lists the movies showing at one cinema on the date chosen in the host CinemaActivity. The
 * background task loads all events and the cinema's instances for that date, joins each instance
 * to its event by id, wraps it with schedule times relative to the date, and sorts by title.
 * bindView fills the list or shows an empty message, and sets a "today" or "for day" label. The
 * host must be a CinemaActivity, since the date, the date helper and the first lastUsedDate come
 * from it; refresh reloads only when nothing is loaded yet or the day has changed.
 */
package ru.yandex.afisha.screen.cinema;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import ru.yandex.afisha.R;
import ru.yandex.afisha.adapter.MovieAzListAdapter;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.Instance;
import ru.yandex.afisha.data.wrapper.EventWithSchedule;
import ru.yandex.afisha.data.wrapper.RelativeScheduleTime;
import ru.yandex.afisha.fragment.BasicRequestFragment;
import ru.yandex.afisha.model.Cinema;
import ru.yandex.afisha.screen.movie_card.MovieScheduleRequestFragment;
import ru.yandex.afisha.util.ChooseDateHelper;
import ru.yandex.afisha.util.DateUtil;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.afisha.xml.EventsParser;
import ru.yandex.afisha.xml.InstanceParser;
import ru.yandex.common.util.Log;

public class CinemaInstancesFragment extends BasicRequestFragment<ArrayList<EventWithSchedule>> {

  public static final String ARG_CINEMA = "cinema";

  /**
   * Its id must parse as an int for the instance query.
   */
  private Cinema cinema;

  protected ListView listView;

  private MovieAzListAdapter adapter;

  protected TextView empty;

  protected TextView dateLabel;

  /**
   * The day of the last load, which refresh compares with the activity's current date.
   */
  protected Calendar lastUsedDate;

  @Override
  public void onAttach(Activity act) {
    if (getArguments() != null) {
      cinema = (Cinema) getArguments().getSerializable(ARG_CINEMA);
    }
    super.onAttach(act);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_cinema_instances_list;
  }

  @Override
  protected void initializeViews(View parentView) {
    StatUtils.logEvent(getString(R.string.cinema_schedule_event));
    listView = (ListView) parentView.findViewById(R.id.list);
    empty = (TextView) parentView.findViewById(android.R.id.empty);

    View headerView = getActivity().getLayoutInflater().inflate(R.layout.schedule_date_picker,
        null);
    dateLabel = (TextView) headerView.findViewById(R.id.schedule_for_today_label);
    // The date header is not selectable and is added before any adapter is set, as older Android
    // versions require.
    listView.addHeaderView(headerView, null, false);
    lastUsedDate = ((CinemaActivity) getActivity()).getInstanceDate();
  }

  @Override
  protected void bindView(ArrayList<EventWithSchedule> result) {
    if (getActivity() != null) {
      empty.setText(R.string.cinema_no_instances_for_selected_date);
      if (result != null && !result.isEmpty()) {
        empty.setVisibility(View.GONE);

        // Copied into a list of the base Event type for the adapter.
        ArrayList<Event> castedResult = new ArrayList<Event>(result);

        adapter = new MovieAzListAdapter(getActivity(), castedResult);
        listView.setAdapter(adapter);
      } else {
        listView.setAdapter(null);
        empty.setVisibility(View.VISIBLE);
      }
      listView.setVisibility(View.VISIBLE);
      ChooseDateHelper chooseDateHelper = ((CinemaActivity) getActivity())
          .getChooseDateHelper();
      StringBuilder date = new StringBuilder(String.valueOf(chooseDateHelper.mDay));
      // mMonth is a zero-based index into the months array: day 5 with mMonth 2 gives "5 "
      // followed by the third month name.
      date.append(" ").append(getResources().getStringArray(R.array.months)[chooseDateHelper.mMonth]);
      if (DateUtil.isToday(chooseDateHelper.mYear,
          chooseDateHelper.mMonth,
          chooseDateHelper.mDay)) {
        dateLabel.setText(getString(R.string.schedule_for_today, date));
      } else {
        dateLabel.setText(getString(R.string.schedule_for_day, date));
      }

    }
  }

  @Override
  protected void doRequest() {
    // Does nothing before the views exist or while a request runs; the list is made invisible,
    // keeping its layout space, until bindView shows it.
    if (!isRequestInProgress() && listView != null) {
      listView.setVisibility(View.INVISIBLE);
      empty.setVisibility(View.GONE);
      super.doRequest();
    }
  }

  @Override
  public void refresh() {
    Calendar date = ((CinemaActivity) getActivity()).getInstanceDate();
    // True when the day is unchanged, despite the name.
    boolean dateWasNotChanged = DateUtil.isTheSameDay(lastUsedDate, date);
    lastUsedDate = date;
    // Reloads when nothing has been bound yet or the day changed; otherwise only lastUsedDate is
    // updated.
    if ((adapter == null) || !dateWasNotChanged) {
      super.refresh();
    }
  }

  @Override
  protected ArrayList<EventWithSchedule> doInBackgroundTask() throws Exception {
    // Recorded at task start, so a later refresh compares against the day actually loaded.
    lastUsedDate = getSelectedDate();

    ArrayList<EventWithSchedule> eventsWithSchedule = new ArrayList<EventWithSchedule>();
    ArrayList<Event> events = new ArrayList<Event>();
    ArrayList<Instance> instances;
    if (getAfishaApp() != null) {
      EventsParser parser;
      try {
        parser = new EventsParser(getAfishaApp());
        ArrayList<Event> newEvents = parser.getData(getAfishaApp());
        if (newEvents != null && newEvents.size() > 0) {
          events.addAll(newEvents);
        }
      } catch (UnknownHostException _ex) {
        throw _ex;
      } catch (Exception e) {
        Log.e(CinemaActivity.class.getName(), "can't get events", e);
        throw e;
      }
    } else {
      return null;
    }

    instances = new ArrayList<Instance>();
    if (getAfishaApp() != null) {
      InstanceParser parser;
      try {
        parser = new InstanceParser(getAfishaApp());
        ArrayList<Instance> newInstances = parser.loadDataWithParameters(
            Integer.parseInt(cinema.getId()),
            DateUtil.getQueryDateFormattedString(getSelectedDate()),
            Utils.UNDEFINED_INDEX);
        if (newInstances != null && newInstances.size() > 0) {
          instances.addAll(newInstances);
        }
      } catch (Exception e) {
        Log.e(CinemaActivity.class.getName(), "can't get instance", e);
        throw e;
      }

      if (instances.size() > 0) {
        // Instances whose id matches no loaded event are dropped; for a match, the event's 3D flag
        // is set from the instance before wrapping.
        for (Instance instance : instances) {
          int id = instance.getId().intValue();
          Event event = Event.getEventById(id, events);
          if (event != null && getAfishaApp() != null) {
            event.setIs3d(instance.is3d());
            ArrayList<RelativeScheduleTime> relativeTimeArray = MovieScheduleRequestFragment.getRelativeScheduleTimeArray(instance.getScheduleTimeArrayList(), getSelectedDate());
            EventWithSchedule eventWithSchedule = new EventWithSchedule(relativeTimeArray, event);
            eventsWithSchedule.add(eventWithSchedule);
          }
        }
      }
      if (eventsWithSchedule.size() > 0) {
        // Titles are ordered with String.compareTo, so the order is case-sensitive and by
        // character code.
        Collections.sort(eventsWithSchedule, new Comparator<EventWithSchedule>() {
          @Override
          public int compare(EventWithSchedule lhs, EventWithSchedule rhs) {
            return lhs.getTitle().compareTo(rhs.getTitle());
          }
        });

      }
    } else {
      return null;
    }
    return eventsWithSchedule;
  }

  /**
   * If the helper's date is today, the current moment is returned with its time of day (for
   * example today at 14:30). Any other date gives midnight of that day. mMonth is zero-based,
   * matching Calendar.MONTH and GregorianCalendar.
   */
  private Calendar getSelectedDate() {
    Calendar calToCheck = Calendar.getInstance();

    ChooseDateHelper chooseDateHelper = ((CinemaActivity) getActivity())
        .getChooseDateHelper();
    boolean isCurrentDate = (chooseDateHelper.mYear == calToCheck
        .get(Calendar.YEAR)
        && chooseDateHelper.mMonth == calToCheck.get(Calendar.MONTH) && chooseDateHelper.mDay == calToCheck
        .get(Calendar.DAY_OF_MONTH));

    Calendar resultDate = isCurrentDate ? calToCheck : new GregorianCalendar(
        chooseDateHelper.mYear, chooseDateHelper.mMonth,
        chooseDateHelper.mDay);
    return resultDate;
  }

}
