package ru.yandex.afisha.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.yandex.afisha.R;
import ru.yandex.afisha.data.Instance;

/**
 * Dates of the schedule. A "social day" lasts until 6 in the morning: a show at 01:30 belongs to
 * the day before.
 */
public final class DateUtil {

    private static final String QUERY_DATE_FORMAT = "yyyy-MM-dd";
    private static final int SOCIAL_DAY_START_HOUR = 6;

    private DateUtil() {
    }

    /**
     * The day as the backend takes it in date= and gives it in instances: "2014-08-15".
     */
    public static String getQueryDateFormattedString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(QUERY_DATE_FORMAT, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * @param month zero-based, as Calendar.MONTH
     */
    public static boolean isToday(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month
                && today.get(Calendar.DAY_OF_MONTH) == day;
    }

    /**
     * False when either date is missing.
     */
    public static boolean isTheSameDay(Calendar first, Calendar second) {
        return first != null && second != null && compareDays(first, second) == 0;
    }

    /**
     * The nearest date of the given instances from today on, shown as "15 августа"; only the
     * instances of the given places count, unless placeIds is null. Null when there is none.
     */
    public static String returnNearestDate(Context context, ArrayList<Instance> instances, ArrayList<Integer> placeIds) {
        SimpleDateFormat format = new SimpleDateFormat(QUERY_DATE_FORMAT, Locale.US);
        String today = getQueryDateFormattedString(toSocialHour(Calendar.getInstance()));
        String nearest = null;
        for (Instance instance : instances) {
            String date = instance.getDate();
            if (date == null || (placeIds != null && !placeIds.contains(instance.getPlaceId()))) {
                continue;
            }
            if (date.compareTo(today) >= 0 && (nearest == null || date.compareTo(nearest) < 0)) {
                nearest = date;
            }
        }
        if (nearest == null) {
            return null;
        }
        try {
            Date date = format.parse(nearest);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.DAY_OF_MONTH) + " "
                    + context.getResources().getStringArray(R.array.months)[calendar.get(Calendar.MONTH)];
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Before 6 o'clock moves the date back to the day before. Changes and returns its argument.
     */
    public static Calendar toSocialHour(Calendar calendar) {
        if (calendar.get(Calendar.HOUR_OF_DAY) < SOCIAL_DAY_START_HOUR) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar;
    }

    /**
     * Hours of the night after midnight count on from 24: 1 becomes 25.
     */
    public static int toSocialHour(int hour) {
        return hour < SOCIAL_DAY_START_HOUR ? hour + 24 : hour;
    }

    /**
     * True when date's day is before the day of reference.
     */
    public static boolean isPreviousDate(Calendar reference, Calendar date) {
        return compareDays(date, reference) < 0;
    }

    /**
     * True when date's day is after the day of reference.
     */
    public static boolean isNextDate(Calendar reference, Calendar date) {
        return compareDays(date, reference) > 0;
    }

    private static int compareDays(Calendar first, Calendar second) {
        int result = first.get(Calendar.YEAR) - second.get(Calendar.YEAR);
        if (result == 0) {
            result = first.get(Calendar.DAY_OF_YEAR) - second.get(Calendar.DAY_OF_YEAR);
        }
        return result;
    }
}
