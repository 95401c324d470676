/*
 * Base for the movie's schedule lists. It sets up a ListView with a date header, a footer and an
 * empty-state label, and subclasses fill the list in bindListView. refresh reloads when no adapter
 * exists yet or the activity's date has changed. On the same date it reloads only the favourites
 * subclass after its list changed, or the nearby subclass while a location is still needed.
 * doRequest hides the list until bindView shows it under a label for the chosen date. Static
 * helpers mark schedule times as still upcoming and purchasable relative to now, and
 * onNoInstancesForDay finds a nearest date for the empty text.
 */
package ru.yandex.afisha.screen.movie_card;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.Instance;
import ru.yandex.afisha.data.ScheduleTime;
import ru.yandex.afisha.data.wrapper.RelativeScheduleTime;
import ru.yandex.afisha.fragment.BasicRequestFragment;
import ru.yandex.afisha.screen.cinema.CinemaActivity;
import ru.yandex.afisha.util.ChooseDateHelper;
import ru.yandex.afisha.util.DateUtil;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.afisha.xml.InstanceParser;
import ru.yandex.common.util.Log;

public abstract  class MovieScheduleRequestFragment<T> extends BasicRequestFragment<T> {
    protected ListView listView;
    protected View footerView;
    protected TextView dateLabel;
    protected TextView empty;
    /**
     * Written by onNoInstancesForDay and shown in the empty text when present.
     */
    private String nearestDate;

    protected BaseAdapter adapter;
    /**
     * The instance date of the last load, compared in refresh to decide whether to reload.
     */
    protected Calendar lastUsedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read from the host activity before super.onCreate. The host must be a
        // SingleMovieActivity or the cast fails.
        lastUsedDate = ((SingleMovieActivity) getActivity()).getInstanceDate();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_sheduled_list;
    }

    @Override
    protected void initializeViews(View v) {
        StatUtils.logEvent(getString(R.string.movie_schedule_event));
        listView = (ListView) v.findViewById(R.id.list);
        footerView = Utils.getTabSizedFooter(getActivity());
        // The footer and the date-picker header are added as non-selectable list items.
        listView.addFooterView(footerView, null, false);
        final View datePickerView = getActivity().getLayoutInflater().inflate(R.layout.schedule_date_picker, null);
        dateLabel = (TextView) datePickerView.findViewById(R.id.schedule_for_today_label);
        listView.addHeaderView(datePickerView, null, false);
        empty = (TextView) v.findViewById(android.R.id.empty);
    }

    @Override
    protected void bindView(T result) {
        if (getActivity() != null) {
            // The empty text names nearestDate when one was found and otherwise uses
            // getDefaultEmptyText.
            if (TextUtils.isEmpty(nearestDate)) {
                empty.setText(getDefaultEmptyText());
            } else {
                empty.setText(String.format(getResources().getString(R.string.cinema_no_instances_with_additional_info), nearestDate));
            }

            // Only a non-empty ArrayList counts as data. Any other result, including null, shows
            // the empty label and hides the footer.
            if (result != null && result instanceof ArrayList && !((ArrayList)result).isEmpty()) {
                empty.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.GONE);
            }
            listView.setVisibility(View.VISIBLE);

            ChooseDateHelper chooseDateHelper = ((SingleMovieActivity)getActivity()).getChooseDateHelper();
            // Builds the label from the helper's day and month, using mMonth as a zero-based index
            // into the months array. Example: mDay 5 and mMonth 2 give "5 " plus months[2].
            StringBuilder date = new StringBuilder(chooseDateHelper.mDay+"");
            date.append(" ").append(getResources().getStringArray(R.array.months)[chooseDateHelper.mMonth]);
            if (DateUtil.isToday(chooseDateHelper.mYear, chooseDateHelper.mMonth, chooseDateHelper.mDay)) {
                dateLabel.setText(getString(R.string.schedule_for_today, date));
            } else {
                dateLabel.setText(getString(R.string.schedule_for_day, date));
            }

            bindListView(result);
        }
    }

    protected int getDefaultEmptyText() {
        return R.string.cinema_no_instances_for_selected_date;
    }

    @Override
    public void refresh() {
        SingleMovieActivity parent = ((SingleMovieActivity) getActivity());
        if (parent != null) {
            Calendar instanceDate = parent.getInstanceDate();
            // lastUsedDate is updated before the checks, so the next refresh compares against this
            // date.
            boolean dateWasNotChanged = DateUtil.isTheSameDay(lastUsedDate, instanceDate);
            lastUsedDate = instanceDate;

            if (getAdapter() == null || !dateWasNotChanged) {
                super.refresh();
            } else {
                if (this instanceof ScheduleFavouritesFragment && isFavListChanged()) {
                    super.refresh();
                } else if (this instanceof ScheduleNearFragment
                        && ((YAApplication) getActivity().getApplication()).getLocation().isNeedToGetCurrentLocation()) {
                    super.refresh();
                }
            }
        }
    }

    @Override
    protected void doRequest() {
        // Returns quietly while a request runs or before initializeViews has created the list.
        // Otherwise it hides the list and the empty label until bindView.
        if (isRequestInProgress()) {
            return;
        }

        if (listView == null) {
            return;
        }

        listView.setVisibility(View.INVISIBLE);
        empty.setVisibility(View.GONE);

        super.doRequest();
    }

    protected abstract void bindListView(T result);

    protected BaseAdapter getAdapter(){
      return adapter;
    }

    /**
     * True as soon as any entry is actual; an empty list gives false.
     */
    protected static boolean isCurrent(ArrayList<RelativeScheduleTime> rst) {
        boolean actual = false;
        for (RelativeScheduleTime scheduleTime : rst) {
            if (scheduleTime.isActual) {
                actual = true;
                break;
            }
        }
        return actual;
    }

    protected void onNoInstancesForDay(int filmId, ArrayList<Integer> placesIds){
        // Reset first, so a failed or empty lookup leaves no nearest date. Errors are logged and
        // not thrown.
        nearestDate = null;
        try {
            InstanceParser parser = new InstanceParser(getAfishaApp());
            ArrayList<Instance> instances = parser.loadDataWithParameters(Utils.UNDEFINED_INDEX, null, filmId);
            if (instances != null && instances.size() > 0){
                nearestDate = DateUtil.returnNearestDate(getActivity(), instances, placesIds);
            }
        } catch (Exception e) {
            Log.e(CinemaActivity.class.getName(), "can't get nearest instance", e);
        }
    }

    public static ArrayList<RelativeScheduleTime> getRelativeScheduleTimeArray(ArrayList<ScheduleTime> scheduleTimes, Calendar date){
        int currentHour;
        Calendar currentDay = Calendar.getInstance();

        // day is the current time put through toSocialHour, and every date comparison below is
        // made against it.
        Calendar day = DateUtil.toSocialHour((Calendar)currentDay.clone());

        ArrayList<RelativeScheduleTime> relativeScheduleTimes;

        if (scheduleTimes == null) {
            relativeScheduleTimes = new ArrayList<RelativeScheduleTime>();
        } else {
            relativeScheduleTimes = new ArrayList<RelativeScheduleTime>(scheduleTimes.size());
            // A date before that day marks every session as neither actual nor purchasable.
            if (DateUtil.isPreviousDate(day, date)) {
                boolean actual = false;
                for (ScheduleTime scheduleTime : scheduleTimes) {
                    RelativeScheduleTime rst= new RelativeScheduleTime(scheduleTime, actual, actual);
                    relativeScheduleTimes.add(rst);
                }
            } else if (DateUtil.isNextDate(day, date)) {
                boolean actual = true;
                for (ScheduleTime scheduleTime : scheduleTimes) {
                    boolean canBuy = true;
                    if (scheduleTime.getSaleFromDays() != 0) {
                        Calendar fromDay = (Calendar)date.clone();
                        fromDay.add(Calendar.DAY_OF_MONTH, -scheduleTime.getSaleFromDays());
                        canBuy = DateUtil.isPreviousDate(day, fromDay);
                    }
                    RelativeScheduleTime rst= new RelativeScheduleTime(scheduleTime, actual, canBuy);
                    relativeScheduleTimes.add(rst);
                }
            } else{
                // On the same day, a session is actual when its hour, after toSocialHour, is later
                // than now, or when it is the same hour and its minutes are not yet past. Example:
                // at 14:30 a 14:45 session is actual and a 14:20 one is not.
                currentHour = DateUtil.toSocialHour(currentDay.get(Calendar.HOUR_OF_DAY));
                int currentMinutes = currentDay.get(Calendar.MINUTE);
                for(ScheduleTime scheduleTime : scheduleTimes){
                    int scheduleHours = DateUtil.toSocialHour(scheduleTime.getHour());
                    boolean actual = false;
                    if(currentHour < DateUtil.toSocialHour(scheduleTime.getHour())){
                        actual = true;
                    } else if (currentHour == scheduleHours ){
                        actual = (currentMinutes <= scheduleTime.getMinutes());
                    }

                    boolean canBuy = false;
                    // Sales close saleTillMins before the session. Now plus that offset must not
                    // pass the session time. Example: at 14:30 with 20 minutes, the shifted time
                    // is 14:50, so a 15:00 session is purchasable and a 14:45 one is not.
                    Calendar instanceTime = (Calendar)currentDay.clone();
                    instanceTime.add(Calendar.MINUTE, scheduleTime.getSaleTillMins());
                    int hours = DateUtil.toSocialHour(instanceTime.get(Calendar.HOUR_OF_DAY));
                    int minute  = instanceTime.get(Calendar.MINUTE);
                    if (hours < DateUtil.toSocialHour(scheduleTime.getHour())) {
                        canBuy = true;
                    } else if (hours == scheduleHours) {
                        canBuy = minute <= scheduleTime.getMinutes();
                    }

                    RelativeScheduleTime rst= new RelativeScheduleTime(scheduleTime, actual, canBuy);
                    relativeScheduleTimes.add(rst);
                }
            }
        }
        return relativeScheduleTimes;
    }

    protected static boolean isNotActual(Activity activity) {
        // True when the activity's selected date is before the current date adjusted by
        // toSocialHour.
        return DateUtil.isPreviousDate(DateUtil.toSocialHour(Calendar.getInstance()), ((SingleMovieActivity) activity).getInstanceDate());
    }

    protected boolean isFavListChanged() {
        // -1 means no favourites change was ever stored. Otherwise the result is true only when
        // the stored change is later than the last update time.
        long change = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("favLastChange", -1);
        return change != -1 && change - getLastUpdateTime() > 0;
    }
}
