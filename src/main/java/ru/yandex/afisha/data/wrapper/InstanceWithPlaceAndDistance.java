/*
 * Place with a distance that also carries a schedule list and a 3D flag for InstanceWithSchedule.
 * The constructor takes the list, distance, place and flag in that order, while the superclass
 * takes place and then distance.
 */
package ru.yandex.afisha.data.wrapper;

import java.util.ArrayList;

import ru.yandex.afisha.data.Place;

public class InstanceWithPlaceAndDistance extends PlaceWithDistance implements InstanceWithSchedule {

    private ArrayList<RelativeScheduleTime> scheduleTimeArrayList;
    private boolean is3d;


    public InstanceWithPlaceAndDistance(ArrayList<RelativeScheduleTime> scheduleTimeArrayList, float distance, Place place, boolean i3d) {
        super(place, distance);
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
