/*
 * Passes Place.class to ExternalizableArrayList for Place items.
 */
package ru.yandex.afisha.data;

public class PlaceList extends ExternalizableArrayList<Place> {

    public PlaceList() {
        super(Place.class);
    }
}
