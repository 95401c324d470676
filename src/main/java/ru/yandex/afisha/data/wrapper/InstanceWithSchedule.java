/*
 * Common read access to a schedule list and a 3D flag.
 */
package ru.yandex.afisha.data.wrapper;

import java.util.ArrayList;

public interface InstanceWithSchedule {
    public ArrayList<RelativeScheduleTime> getScheduleArray();

    public boolean is3d();
}
