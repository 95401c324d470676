/*
 * Adapts the shared ticket schedule parser to movies by giving the request name and passing the
 * index as "eventid".
 */
package ru.yandex.afisha.xml;

import android.app.Activity;

public class MovieTicketsParser extends BaseTicketsScheduleParser {

	public MovieTicketsParser(Activity activity){
		super(activity);
	}
	
	@Override
	protected String getRequestName() {
		return "getmoviescheduleurlforportable";
	}

	@Override
	protected String getIndexParameterName() {
		return "eventid";
	}

}
