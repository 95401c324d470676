/*
 * Place with a metro station that also carries a schedule list and a 3D flag, exposing both
 * through InstanceWithSchedule. The list reference is kept as passed, so changes the caller makes
 * to it show through getScheduleArray.
 */
package ru.yandex.afisha.data.wrapper;

import java.util.ArrayList;

import ru.yandex.afisha.data.MetroStation;
import ru.yandex.afisha.data.Place;

public class InstanceWithMetroAndPlace extends PlaceWithMetro implements InstanceWithSchedule {

    private ArrayList<RelativeScheduleTime> relativeScheduleTimes;

    private boolean is3d;


    public InstanceWithMetroAndPlace(ArrayList<RelativeScheduleTime> relativeScheduleTimes, Place place, MetroStation metroStation, boolean is3d) {
        super(place, metroStation);
        this.relativeScheduleTimes = relativeScheduleTimes;
        this.is3d = is3d;
    }

    @Override
    public ArrayList<RelativeScheduleTime> getScheduleArray() {
        return relativeScheduleTimes;
    }

    @Override
    public boolean is3d() {
        return is3d;
    }
}
