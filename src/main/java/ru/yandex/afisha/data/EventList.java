/*
 * A serializable list of Event, bound to Event.class so reading can create the items.
 */
package ru.yandex.afisha.data;

public class EventList extends ExternalizableArrayList<Event> {
	
	private static final long serialVersionUID = -4694113235726031597L;

	public EventList() {
		super(Event.class);
	}
}
