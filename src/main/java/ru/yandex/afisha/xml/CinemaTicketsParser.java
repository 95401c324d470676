/*
 * Requests a cinema schedule record, naming the cinema request and sending the place index under
 * the placeid parameter.
 */
package ru.yandex.afisha.xml;

import android.app.Activity;

public class CinemaTicketsParser extends BaseTicketsScheduleParser {
  
  public CinemaTicketsParser(Activity activity) {
    super(activity);
  }

  @Override
  protected String getRequestName() {
    return "getcinemascheduleurlforportable";
  }

  @Override
  protected String getIndexParameterName() {
    return "placeid";
  }
}
