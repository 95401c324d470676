/*
 * Holds the shows for one day and uses the day string as its id. It is parcelled as that string
 * followed by the typed show list.
 */
package ru.yandex.afisha.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import ru.yandex.afisha.model.Entity;

public class TicketsEventDay extends Entity<String> implements Parcelable {
    private static final long serialVersionUID = 1L;

    /**
     * getShows returns this list itself, and TicketsEvent.addShow appends to it directly.
     */
    private ArrayList<TicketsShow> shows = new ArrayList<TicketsShow>();

    public TicketsEventDay(Parcel source) {
        setId(source.readString());
        shows = source.createTypedArrayList(TicketsShow.CREATOR);
    }

    public TicketsEventDay(String day) {
        setId(day);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeTypedList(shows);
    }

    public String getDayString() {
        return getId();
    }

    public ArrayList<TicketsShow> getShows() {
        return shows;
    }

    public static final Creator<TicketsEventDay> CREATOR = new Creator<TicketsEventDay>() {
        @Override
        public TicketsEventDay createFromParcel(Parcel source) {
            return new TicketsEventDay(source);
        }

        @Override
        public TicketsEventDay[] newArray(int size) {
            return new TicketsEventDay[size];
        }
    };

}
