/*
 * A serializable list of City; binding City.class lets readExternal create each item.
 */
package ru.yandex.afisha.data;

public class CityList extends ExternalizableArrayList<City> {
	
	public CityList() {
		super(City.class);
	}
}
