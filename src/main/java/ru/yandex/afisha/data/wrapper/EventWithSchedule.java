/*
 * Event subclass that also carries a list of relative schedule times, built from an existing Event
 * plus that list.
 */
package ru.yandex.afisha.data.wrapper;

import java.util.ArrayList;

import ru.yandex.afisha.data.Event;

public class EventWithSchedule extends Event {
    public ArrayList<RelativeScheduleTime> arrayList;


    public EventWithSchedule() {
    }

    public EventWithSchedule(ArrayList<RelativeScheduleTime> scheduleTime, Event event) {
        super(event);
        arrayList = scheduleTime;
    }
}
