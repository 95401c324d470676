/*
 * Holds one place's showings for a date: the place id, the date string, a 3D flag and a list of
 * ScheduleTime entries. setTime builds that list from a comma-separated time string. For each time
 * it copies kassId and the sale limits from a TicketsShow in a TicketsEventDay with the same hour
 * and minute. readExternal and writeExternal stream the fields in one fixed order, so the two must
 * change together. getInstanceByPlaceId picks the first Instance with a given place id from a
 * list.
 */
package ru.yandex.afisha.data;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import ru.yandex.afisha.model.Entity;

public class Instance extends Entity<Integer> implements Externalizable {
    private static final long serialVersionUID = 3L;
    private int placeId;
    private String date;
    private boolean is3d;
    /**
     * setTime replaces this list with a new one, so a reference taken earlier through
     * getScheduleTimeArrayList no longer reflects the instance after that call.
     */
    private ArrayList<ScheduleTime> scheduleTimeArrayList = new ArrayList<ScheduleTime>();

    /**
     * Reads in exactly the order writeExternal writes: place id, id, date, time count, each
     * ScheduleTime, then the 3D flag as an int. The list is cleared first so that reading into a
     * reused object does not keep old entries.
     */
    public void readExternal(ObjectInput _in) throws IOException, ClassNotFoundException {
        placeId = _in.readInt();

        setId(_in.readInt());
        date = _in.readUTF();

        scheduleTimeArrayList.clear();
        int scheduleTimeArrayListSize = _in.readInt();
        for (int i = 0; i < scheduleTimeArrayListSize; i++) {
            ScheduleTime scheduleTime = new ScheduleTime();
            scheduleTime.readExternal(_in);
            scheduleTimeArrayList.add(scheduleTime);
        }

        // Any int other than 1 reads as false.
        is3d = (_in.readInt() == 1);
    }

    public void writeExternal(ObjectOutput _out) throws IOException {
        _out.writeInt(placeId);
        // The id must be set, because unboxing a null Integer throws.
        _out.writeInt(getId().intValue());
        // writeUTF cannot take null, so date must be set before writing.
        _out.writeUTF(date);

        _out.writeInt(scheduleTimeArrayList.size());
        for (ScheduleTime scheduleTime : scheduleTimeArrayList) {
            scheduleTime.writeExternal(_out);
        }

        _out.writeInt(is3d ? 1 : 0);
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean is3d() {
        return is3d;
    }

    public void setIs3d(boolean is3d) {
        this.is3d = is3d;
    }

    public ArrayList<ScheduleTime> getScheduleTimeArrayList() {
        return scheduleTimeArrayList;
    }

    /**
     * Each part is trimmed and parsed by ScheduleTime. For example, "10:30, 14:00" gives two
     * entries, and if the day has a show at 14:00, its kassId and sale limits go onto the second
     * entry. A null day means no matches, and an empty or null time gives an empty list.
     */
    public void setTime(String time, TicketsEventDay ticketsEventDay) {
        ArrayList<TicketsShow> shows;
        if (ticketsEventDay != null) {
            shows = ticketsEventDay.getShows();
        } else {
            shows = new ArrayList<TicketsShow>();
        }

        ArrayList<ScheduleTime> scheduleTimes = new ArrayList<ScheduleTime>();
        if (!TextUtils.isEmpty(time)) {
            String[] timeParts = time.split(",");
            for (String timePart : timeParts) {
                ScheduleTime scheduleTime = new ScheduleTime(timePart.trim());

                for (TicketsShow ticketsShow : shows) {
                    if (scheduleTime.getHour() == ticketsShow.getHour() &&
                            scheduleTime.getMinutes() == ticketsShow.getMinutes()) {
                        scheduleTime.setKassId(ticketsShow.getKassId());
                        scheduleTime.setSaleFromDays(ticketsShow.getSaleFromDays());
                        scheduleTime.setSaleTillMins(ticketsShow.getSaleTillMins());
                        // Only the first show with the same hour and minute is used.
                        break;
                    }
                }
                scheduleTimes.add(scheduleTime);
            }
        }
        this.scheduleTimeArrayList = scheduleTimes;
    }

    /**
     * Returns null when no instance matches; a null list throws in the loop.
     */
    public static Instance getInstanceByPlaceId(int placeId, ArrayList<Instance> instances) {
        Instance instanceToReturn = null;
        for (Instance instance : instances) {
            if (instance.getPlaceId() == placeId) {
                instanceToReturn = instance;
                break;
            }
        }
        return instanceToReturn;
    }

}
