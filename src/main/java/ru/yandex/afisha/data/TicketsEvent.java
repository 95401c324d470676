/*
 * Collects the shows of one event in TicketsEventDay buckets keyed by a day string. addShow parses
 * a timestamp and moves shows before 6 AM to the previous day. It then finds or creates that day's
 * bucket and appends a TicketsShow. getTicketEventDay looks up a bucket by its day string. The
 * object is parcelled as id, kassId and the list of days.
 */
package ru.yandex.afisha.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.yandex.afisha.model.Entity;
import ru.yandex.afisha.util.DateUtil;
import ru.yandex.afisha.util.ValueHelper;
import ru.yandex.common.util.Log;

public class TicketsEvent extends Entity<Integer> implements Parcelable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = TicketsEvent.class.getName();

    /**
     * Parses timestamps in the form yyyy-MM-dd'T'HH:mm. One instance is shared by every
     * TicketsEvent.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    private String kassId;
    private ArrayList<TicketsEventDay> ticketsEventDays = new ArrayList<TicketsEventDay>();

    public String getKassId() {
        return kassId;
    }

    public TicketsEvent(Parcel source) {
        setId(source.readInt());
        kassId = source.readString();
        ticketsEventDays = source.createTypedArrayList(TicketsEventDay.CREATOR);
    }

    public TicketsEvent(String id, String kassId) {
        setId(ValueHelper.getInteger(id));
        this.kassId = kassId;
    }

    /**
     * Returns null for an empty or null day, or when no bucket matches.
     */
    public TicketsEventDay getTicketEventDay(String day) {
        if (!TextUtils.isEmpty(day)) {
            for (TicketsEventDay ticketsEventDay : ticketsEventDays) {
                if (day.equals(ticketsEventDay.getDayString())) {
                    return ticketsEventDay;
                }
            }
        }
        return null;
    }

    public void addShow(String dateAndTime, String kassId, String saleTillMins, String saleFromDays) {
        if (!TextUtils.isEmpty(dateAndTime)) {
            try {
                Date date = format.parse(dateAndTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // shows before 6 AM belong to the previous day
                if(calendar.get(Calendar.HOUR_OF_DAY) < 6) {
                    // Only the date moves back and the show keeps its hour. For example, a 01:30
                    // show goes into the previous day's bucket with hour 1 and minute 30.
                    calendar.add(Calendar.DATE, -1);
                }
                String day = DateUtil.getQueryDateFormattedString(calendar);
                TicketsEventDay ticketsEventDay = getTicketEventDay(day);
                // Buckets are created when first needed, in the order their days first appear.
                if (ticketsEventDay == null) {
                    ticketsEventDay = new TicketsEventDay(day);
                    ticketsEventDays.add(ticketsEventDay);
                }
                ticketsEventDay.getShows().add(new TicketsShow(calendar, kassId, saleTillMins,
                        saleFromDays));
            } catch (ParseException e) {
                // An unparseable timestamp is logged and dropped without adding a show; an empty
                // one is skipped before parsing.
                Log.d(TAG, "Parse time Exception: " + e);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(kassId);
        dest.writeTypedList(ticketsEventDays);
    }

    public static final Parcelable.Creator<TicketsEvent> CREATOR = new Parcelable.Creator<TicketsEvent>() {
        @Override
        public TicketsEvent createFromParcel(Parcel source) {
            return new TicketsEvent(source);
        }

        @Override
        public TicketsEvent[] newArray(int size) {
            return new TicketsEvent[size];
        }
    };

}
