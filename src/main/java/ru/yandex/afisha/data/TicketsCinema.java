/*
 * Groups TicketsEvent items under an integer id and a kassId. It is parcelable, so the whole tree
 * of events, days and shows can be passed as one object.
 */
package ru.yandex.afisha.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import ru.yandex.afisha.model.Entity;
import ru.yandex.afisha.util.ValueHelper;

public class TicketsCinema extends Entity<Integer> implements Parcelable {
    private static final long serialVersionUID = 1L;

    private String kassId;
    private ArrayList<TicketsEvent> ticketsEvents = new ArrayList<TicketsEvent>();

    public TicketsCinema(Parcel source) {
        setId(source.readInt());
        kassId = source.readString();
        // Restores the nested events through TicketsEvent.CREATOR, matching writeTypedList in
        // writeToParcel.
        ticketsEvents = source.createTypedArrayList(TicketsEvent.CREATOR);
    }

    public TicketsCinema(String id, String kassId) {
        setId(ValueHelper.getInteger(id));
        this.kassId = kassId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes the id, so it must be set.
        dest.writeInt(getId());
        dest.writeString(kassId);
        dest.writeTypedList(ticketsEvents);
    }

    public String getKassId() {
        return kassId;
    }

    /**
     * Linear search that returns the first event with the id, or null.
     */
    public TicketsEvent getTicketEvent(int id) {
        TicketsEvent result = null;
        for (TicketsEvent ticketsEvent : ticketsEvents) {
            if (id == ticketsEvent.getId()) {
                result = ticketsEvent;
                break;
            }
        }
        return result;
    }

    public ArrayList<TicketsEvent> getTicketsEvents() {
        return ticketsEvents;
    }

    public static final Creator<TicketsCinema> CREATOR = new Creator<TicketsCinema>() {
        @Override
        public TicketsCinema createFromParcel(Parcel source) {
            return new TicketsCinema(source);
        }

        @Override
        public TicketsCinema[] newArray(int size) {
            return new TicketsCinema[size];
        }
    };
}
