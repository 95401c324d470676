/*
 * Fetches one ticket-sale record for a place and returns it as a single ScheduleUrl. A caller
 * passes the place index, and optionally a location, to loadDataWithParameters, which stores them,
 * creates a fresh ScheduleUrl and runs the inherited download. The SAX callbacks then fill that
 * record from the IsSaleAvailable, Url and HomeUrl elements, and getReadyData wraps it in a
 * one-element list. Subclasses choose only the request name and the name of the index parameter,
 * and caching is switched off for every instance.
 */
package ru.yandex.afisha.xml;

import android.app.Activity;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.ScheduleUrl;
import ru.yandex.afisha.data.ScheduleUrlList;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.util.Utils;

public abstract class BaseTicketsScheduleParser extends AbstractXmlParser<ScheduleUrlList> {
  
  private static final String TAG = BaseTicketsScheduleParser.class.getSimpleName();
  /**
   * Seven positional slots: host, request name, widget key, index parameter name, index value,
   * device type, and an optional location suffix.
   */
  private static final String URL = "http://%1$s/kassa_fast/cinema/xml/%2$s?WidgetKey=%3$s&CheckSale=true&CheckReservation=true&%4$s=%5$s&DeviceType=%6$s%7$s";
  private static final String STARTUP_URL = YAApplication.getResourceString(R.string.startup_url);
  private static final String WIDGET_KEY = "YOUR_WIDGET_KEY";
  private static final String LOCATION_TEMPLATE = "&Latitude=%1$s&Longitude=%2$s";
  private static final String TABLET_KEY = "Tablet";
  private static final String MOBILE_KEY = "Mobile";
  
  private final Activity activity;
  private String index;
  private final YAApplication application;
  /**
   * Once set by the two-argument overload, it stays in effect for later calls made through the
   * one-argument form.
   */
  private Location.LocationHolder locationHolder;
  
  /**
   * These flags mark which target element is open; endElement reads them before clearing them.
   */
  private boolean isInIsSaleAvailable;
  private boolean isInUrl;
  private boolean isInHomeUrl;
  private StringBuilder stringBuilder;
  
  private String etag;
  private String lastModified;
  
  private ScheduleUrl scheduleUrl;
  
  public BaseTicketsScheduleParser(Activity activity) {
    this.activity = activity;
    this.application = (YAApplication)activity.getApplication();
    // Every call goes to the network, because the cache lookup in the base class is skipped.
    setUseCache(false);
  }
  
  @Override
  protected ScheduleUrlList createNewElement() {
    return new ScheduleUrlList();
  }

  @Override
  protected String getRequestURL() {
    // Without a location holder the last slot is empty; with coordinates whose text forms are 55.7
    // and 37.6 it becomes &Latitude=55.7&Longitude=37.6.
    return String.format(URL, STARTUP_URL, getRequestName(), WIDGET_KEY, getIndexParameterName(), index, 
        Utils.isTablet(activity) ? TABLET_KEY : MOBILE_KEY, locationHolder == null ? "" : String.format(LOCATION_TEMPLATE, locationHolder.latitude, locationHolder.longitude));
  }
  
  public ScheduleUrl loadDataWithParameters(String index) throws Exception {
    this.index = index;
    // A fresh record per call keeps values from an earlier call from carrying over; the callbacks
    // write into it during the parse.
    this.scheduleUrl = new ScheduleUrl();
    // getReadyData returns a list holding scheduleUrl, so element 0 is the record just filled.
    return getData(application).get(0);
  }
  
  public ScheduleUrl loadDataWithParameters(String index, Location.LocationHolder locationHolder) throws Exception{
    this.locationHolder = locationHolder;
    return loadDataWithParameters(index);
  }

  @Override
  protected ScheduleUrlList getReadyData() {
    ScheduleUrlList list = new ScheduleUrlList();
    list.add(scheduleUrl);
    return list;
  }

  protected abstract String getIndexParameterName();
  
  protected abstract String getRequestName();

  @Override
  protected Class<ScheduleUrlList> getResponseClass() {
    return ScheduleUrlList.class;
  }

  @Override
  public String getLastModified() {
    return lastModified;
  }

  @Override
  public String getETag() {
    return etag;
  }

  @Override
  public void setLastModified(String date) {
    this.lastModified = date;
  }

  @Override
  public void setETag(String tag) {
    this.etag = tag;
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // The builder starts empty at each start tag, so endElement sees only the text after the
    // latest start tag, which for a leaf element is its own text.
    if(stringBuilder != null){
        stringBuilder.setLength(0);
    }
    stringBuilder = new StringBuilder();
    // Both names are compared because a SAX reader may leave localName or qName empty, depending
    // on its namespace settings.
    if (localName.equals("IsSaleAvailable") || qName.equals("IsSaleAvailable")) {
      isInIsSaleAvailable = true;
    } else if (localName.equals("Url") || qName.equals("Url")) {
      isInUrl = true;
    } else if (localName.equals("HomeUrl") || qName.equals("HomeUrl")) {
      isInHomeUrl = true;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // The flags are tested before they are cleared below, so the text is stored when the element's
    // own end tag arrives.
    String str = stringBuilder.toString().trim();
    if (isInIsSaleAvailable) {
      // parseBoolean gives true only for the text true in any case; any other text, including
      // empty, gives false.
      scheduleUrl.setSaleAvailable(Boolean.parseBoolean(str));
    } else if (isInUrl) {
      scheduleUrl.setUrl(str);
    } else if (isInHomeUrl) {
      scheduleUrl.setHomeUrl(str);
    }

    if (localName.equals("IsSaleAvailable") || qName.equals("IsSaleAvailable")) {
      isInIsSaleAvailable = false;
    } else if (localName.equals("Url") || qName.equals("Url")) {
      isInUrl = false;
    } else if (localName.equals("HomeUrl") || qName.equals("HomeUrl")) {
      isInHomeUrl = false;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // The text of one element may arrive in several chunks, so it is appended rather than
    // assigned.
    stringBuilder.append(ch, start, length);
  }
}
