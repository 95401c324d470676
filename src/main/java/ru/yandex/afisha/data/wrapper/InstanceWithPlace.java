/*
 * Place that also carries a schedule list and a 3D flag, exposing both through
 * InstanceWithSchedule; the list is kept by reference, so the caller and this object share it.
 */
package ru.yandex.afisha.data.wrapper;

import java.util.ArrayList;

import ru.yandex.afisha.data.Place;

public class InstanceWithPlace extends Place implements InstanceWithSchedule {
    private boolean is3d;
    private ArrayList<RelativeScheduleTime> scheduleTimeArrayList;


    public InstanceWithPlace(ArrayList<RelativeScheduleTime> scheduleTimeArrayList, Place place, boolean i3d) {
        super(place);
        this.scheduleTimeArrayList = scheduleTimeArrayList;
        is3d = i3d;
    }

    @Override
    public ArrayList<RelativeScheduleTime> getScheduleArray() {
        return scheduleTimeArrayList;
    }

    @Override
    public boolean is3d() {
        return is3d;
    }
}
