/*
 * Represents one showing time parsed from an "HH:MM" string, plus sale data: a kassId, a minutes
 * limit and a days limit. The setters for those three fields ignore empty or zero values, so the
 * defaults stay until a real value arrives. Instance.setTime fills them from a matching
 * TicketsShow. readExternal and writeExternal stream six fields in one fixed order.
 */
package ru.yandex.afisha.data;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import ru.yandex.afisha.util.ValueHelper;
import ru.yandex.common.util.Log;

public class ScheduleTime implements Externalizable {
    private static final long serialVersionUID = 3L;

    /**
     * These defaults stay until setSaleTillMins or setSaleFromDays gets a non-zero value.
     * TicketsShow also uses them as its parse fallbacks.
     */
    public static final int SALE_TILL_MINS_DEF_VALUE = 30;
    public static final int SALE_FROM_DAYS_DEF_VALUE = 0;

    private int hour = 0;
    private int minutes = 0;
    private String stringToShow = "";
    private String kassId = "";
    private int saleTillMins = SALE_TILL_MINS_DEF_VALUE;
    private int saleFromDays = SALE_FROM_DAYS_DEF_VALUE;

    public ScheduleTime() {

    }

    /**
     * The hour comes from characters 0 to 1 and the minutes from characters 3 to 4, so "09:45"
     * splits into "09" and "45". A null string, or one shorter than five characters, makes
     * substring throw. The error is logged, and any field not yet assigned stays 0.
     */
    public ScheduleTime(String stringToShow) {
        try {
            this.stringToShow = stringToShow;
            hour = ValueHelper.getInteger(this.stringToShow.substring(0, 2));
            minutes = ValueHelper.getInteger(this.stringToShow.substring(3, 5));

        } catch (Exception e) {
            Log.e(ScheduleTime.class.getName(), "exception during getting shedule time", e);
        }
    }

    /**
     * The order must match writeExternal, including saleFromDays coming before saleTillMins.
     */
    public void readExternal(ObjectInput _in) throws IOException, ClassNotFoundException {
        hour = _in.readInt();
        minutes = _in.readInt();
        stringToShow = _in.readUTF();
        kassId = _in.readUTF();
        saleFromDays = _in.readInt();
        saleTillMins = _in.readInt();
    }

    public void writeExternal(ObjectOutput _out) throws IOException {
        _out.writeInt(hour);
        _out.writeInt(minutes);
        _out.writeUTF(stringToShow);
        _out.writeUTF(kassId);
        _out.writeInt(saleFromDays);
        _out.writeInt(saleTillMins);
    }

    public int getSaleTillMins() {
        return saleTillMins;
    }

    public void setSaleTillMins(int saleTillMins) {
        // Zero counts as absent, so the default of 30 stays. setSaleFromDays treats zero the same
        // way and keeps its default of 0.
        if (saleTillMins != 0) {
            this.saleTillMins = saleTillMins;
        }
    }

    public int getSaleFromDays() {
        return saleFromDays;
    }

    public void setSaleFromDays(int saleFromDays) {
        if (saleFromDays != 0) {
            this.saleFromDays = saleFromDays;
        }
    }

    public String getKassId() {
        return kassId;
    }

    public void setKassId(String kassId) {
        // A null or empty kassId leaves the previous value, which starts as an empty string.
        if (!TextUtils.isEmpty(kassId)) {
            this.kassId = kassId;
        }
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public String getStringToShow() {
        return stringToShow;
    }

}
