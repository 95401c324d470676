/*
 * Place extended with a float distance, readable through either the public field or getDistance.
 */
package ru.yandex.afisha.data.wrapper;

import ru.yandex.afisha.data.Place;

public class PlaceWithDistance extends Place {

    public float distance;

    public PlaceWithDistance(Place place, float distance) {
        super(place);
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }


}
