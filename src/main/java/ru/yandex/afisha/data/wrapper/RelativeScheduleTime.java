/*
 * One schedule time paired with the flags isActual and isCanBuy, all set at construction and held
 * in public fields.
 */
package ru.yandex.afisha.data.wrapper;

import ru.yandex.afisha.data.ScheduleTime;

public class RelativeScheduleTime {
    public boolean isCanBuy;
    public boolean isActual;
    public ScheduleTime scheduleTime;

    public RelativeScheduleTime(ScheduleTime scheduleTime, boolean isActual, boolean isCanBuy) {
        this.scheduleTime = scheduleTime;
        this.isActual = isActual;
        this.isCanBuy = isCanBuy;
    }

}
