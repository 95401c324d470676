/*
 * A plain ArrayList of ScheduleUrl items with no added behaviour.
 */
package ru.yandex.afisha.data;

import java.util.ArrayList;

public class ScheduleUrlList extends ArrayList<ScheduleUrl> {
}
