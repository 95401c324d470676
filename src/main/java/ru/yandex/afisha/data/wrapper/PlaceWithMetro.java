/*
 * Place extended with a metro station that is built anew from the station passed in.
 */
package ru.yandex.afisha.data.wrapper;

import ru.yandex.afisha.data.MetroStation;
import ru.yandex.afisha.data.Place;

public class PlaceWithMetro extends Place {

    public MetroStation metro;

    public PlaceWithMetro(Place place, MetroStation metro) {
        super(place);
        this.metro = new MetroStation(metro);
    }

}
