/*
 * Describes a single show's hour and minute, with its kassId stored as the id and two sale limits.
 * Instance.setTime matches it by hour and minute. It is parcelled as id, hour, minutes,
 * saleTillMins and saleFromDays, and the Parcel constructor reads them back in that order.
 */
package ru.yandex.afisha.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import ru.yandex.afisha.model.Entity;
import ru.yandex.afisha.util.ValueHelper;

public class TicketsShow extends Entity<String> implements Parcelable {
    private static final long serialVersionUID = 2L;

    private int hour = 0;
    private int minutes = 0;
    private int saleTillMins;
    private int saleFromDays;

    public TicketsShow(Parcel source) {
        setId(source.readString());
        hour = source.readInt();
        minutes = source.readInt();
        saleTillMins = source.readInt();
        saleFromDays = source.readInt();
    }

    /**
     * Only the hour and minute are kept from the calendar; its date is dropped. The sale strings
     * are parsed with ScheduleTime's defaults, 30 and 0, passed as ValueHelper's fallback values.
     */
    public TicketsShow(Calendar time, String kassId, String saleTillMins, String saleFromDays) {
        setId(kassId);
        hour = time.get(Calendar.HOUR_OF_DAY);
        minutes = time.get(Calendar.MINUTE);
        this.saleTillMins = ValueHelper.getInteger(saleTillMins, ScheduleTime.SALE_TILL_MINS_DEF_VALUE);
        this.saleFromDays = ValueHelper.getInteger(saleFromDays, ScheduleTime.SALE_FROM_DAYS_DEF_VALUE);
    }

    public String getKassId() {
        return getId();
    }

    public int getHour() {
        return hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSaleTillMins() {
        return saleTillMins;
    }

    public int getSaleFromDays() {
        return saleFromDays;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeInt(hour);
        dest.writeInt(minutes);
        dest.writeInt(saleTillMins);
        dest.writeInt(saleFromDays);
    }

    public static final Creator<TicketsShow> CREATOR = new Creator<TicketsShow>() {
        @Override
        public TicketsShow createFromParcel(Parcel source) {
            return new TicketsShow(source);
        }

        @Override
        public TicketsShow[] newArray(int size) {
            return new TicketsShow[size];
        }
    };
}
