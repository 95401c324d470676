/*
 * Downloads the event list for one city and builds an EventList with one Event per event element.
 * getRequestURL adds the device id and region to the base address, and the inherited getData
 * fetches the document or reads it from the cache. The SAX callbacks track which child element is
 * open with one boolean flag per field, write its trimmed text into currentEvent when that element
 * closes, and append the event to events when the event element closes. getReadyData hands back
 * that same events list, which the base class may then cache.
 */
package ru.yandex.afisha.xml;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.EventList;
import ru.yandex.afisha.util.ValueHelper;

public class EventsParser extends AbstractXmlParser<EventList> {
  private final String TAG = EventsParser.class.getSimpleName();

  public static final String EVENTS_FILE_TO_STORE = "events";
  public static final String VERSION_TAG = "events_parser.version";

  private static final String URL_FOR_EVENTS = "http://" + YAApplication.getResourceString(R.string.startup_url) + "/events.xml";

  /**
   * Created once per parser and never cleared here, so a second parse through the same instance
   * adds to the events already in it.
   */
  private EventList events = new EventList();
  /**
   * Created at an event start tag and set to null at its end tag; the child-element handlers rely
   * on an enclosing event element having created it.
   */
  private Event currentEvent;
  private boolean isInEventId;
  private boolean isInCover;
  private boolean isInTitle;
  private boolean isInOriginalTitle;
  private boolean isInGenre;
  private boolean isInDirector;
  private boolean isInCountry;
  private boolean isInYear;
  private boolean isInImage;
  private boolean isInThumbnail;
  private boolean isInDescription;
  private boolean isInDuration;
  private boolean isInNumPlaces;
  private boolean isInCast;
  private boolean isInOrder;
  private boolean isInScreenshots;
  private boolean isInScreenshot;
  private boolean isInFormat;

  /**
   * Replaced at each screenshots start tag, so each event gets its own list.
   */
  private ArrayList<String> screenshots = new ArrayList<String>();

  private StringBuilder stringBuilder;
  private final YAApplication afishaApplication;
  
  private String lastModified;
  
  private String etag;
  
  /**
   * The value -1 means no city is known.
   */
  private int cityId;
  
  public EventsParser(YAApplication application) {
    this(application, application.getCityId());
  }
  
  public EventsParser(YAApplication application, int cityId) {
    afishaApplication = application;
    // A -1 argument falls back to the application's city id; if the result is still -1, loadData
    // skips the download.
    this.cityId = cityId == -1 ? afishaApplication.getCityId() : cityId;
  }

  @Override
  protected String getRequestURL() {
    // Example: cityId 2 gives ".../events.xml?uuid=<uuid>&region_id=2".
    StringBuilder requestString = new StringBuilder(URL_FOR_EVENTS);
    requestString.append("?uuid=");
    requestString.append(afishaApplication.getUUID());
    requestString.append("&region_id=");
    requestString.append(cityId);
    return requestString.toString();
  }
  
  public EventList loadData(Context context) throws Exception {
    // With no city it returns an empty list without touching the network or the cache.
    return cityId == -1 ? createNewElement() : getData(context);
  }
  
  @Override
  protected EventList getReadyData() {
    // The same list object is returned on every call, not a copy.
    return events;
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
  protected Class<EventList> getResponseClass() {
    return EventList.class;
  }

  @Override
  protected EventList createNewElement() {
    return new EventList();
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // The builder is reset at each start tag, so endElement sees only the text after the most
    // recent start tag.
    if(stringBuilder != null){
        stringBuilder.setLength(0);
    }
    stringBuilder = new StringBuilder();

    // Both localName and qName are compared, so a match works however the reader reports names;
    // each start tag sets at most one flag.
    if (localName.equals("event") || qName.equals("event")) {
      currentEvent = new Event();
    } else if (localName.equals("e") || qName.equals("e")) {
      isInEventId = true;
    } else if (localName.equals("t") || qName.equals("t")) {
      isInTitle = true;
    } else if (localName.equals("or") || qName.equals("or")) {
      isInOriginalTitle = true;
    } else if (localName.equals("g") || qName.equals("g")) {
      isInGenre = true;
    } else if (localName.equals("d") || qName.equals("d")) {
      isInDirector = true;
    } else if (localName.equals("du") || qName.equals("du")) {
      isInDuration = true;
    } else if (localName.equals("ct") || qName.equals("ct")) {
      isInCountry = true;
    } else if (localName.equals("y") || qName.equals("y")) {
      isInYear = true;
    } else if (localName.equals("is") || qName.equals("is")) {
      isInThumbnail = true;
    } else if (localName.equals("i") || qName.equals("i")) {
      isInImage = true;
    } else if (localName.equals("description") || qName.equals("description")) {
      isInDescription = true;
    } else if (localName.equals("numplaces") || qName.equals("numplaces")) {
      isInNumPlaces = true;
    } else if (localName.equals("cast") || qName.equals("cast")) {
      isInCast = true;
    } else if (localName.equals("order") || qName.equals("order")) {
      isInOrder = true;
    } else if (localName.equals("screenshots") || qName.equals("screenshots")) {
      isInScreenshots = true;
      screenshots = new ArrayList<String>();
    } else if (localName.equals("screenshot") || qName.equals( "screenshot")) {
      isInScreenshot = true;
    } else if (localName.equals("format") || qName.equals("format")) {
      isInFormat = true;
    } else if (localName.equals("cover") || qName.equals("cover")) {
      isInCover = true;
    } else if (localName.equals("trailer") || qName.equals("trailer")){
      // Trailer data come from the storage_id and user_login attributes rather than from text, and
      // they are written into the event that is already open.
      currentEvent.setTrailer(attributes.getValue("storage_id"), attributes.getValue("user_login"));
    } 
  }

  public void characters(char[] chars, int start, int length) throws SAXException {
    // Text can arrive in several chunks for one element, so the chunks are appended.
    stringBuilder.append(chars, start, length);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Trimming keeps indentation and line breaks around the text out of the stored values.
    String str = stringBuilder.toString().trim();
    // The chain stores at most one field per end tag, and it runs before the flags are cleared
    // below, so a field is set when its own end tag arrives.
    if (isInEventId) {
      currentEvent.setId(ValueHelper.getInteger(str));
    } else if (isInCover) {
        currentEvent.setCoverUrl(str);
    } else if (isInTitle) {
      currentEvent.setTitle(str);
    } else if (isInOriginalTitle) {
      currentEvent.setOriginalTitle(str);
    } else if (isInGenre) {
      currentEvent.setGenre(str);
    } else if (isInDirector) {
      currentEvent.setDirector(str);
    } else if (isInCountry) {
      currentEvent.setCountry(str);
    } else if (isInYear) {
      currentEvent.setYear(ValueHelper.getInteger(str));
    } else if (isInThumbnail) {
      currentEvent.setThumbnailUrl(str);
    } else if (isInImage) {
      currentEvent.setImageUrl(str);
    } else if (isInDescription) {
      currentEvent.setDescription(str);
    } else if (isInDuration) {
      currentEvent.setDuration(str);
    } else if (isInNumPlaces) {
      // number of places is not stored
    } else if (isInCast) {
      currentEvent.setCast(str);
    } else if (isInOrder) {
      int orderInt = ValueHelper.getInteger(str);
      currentEvent.setOrder(orderInt);
    } else if (isInScreenshot) {
      if (isInScreenshots) {
        screenshots.add(str);
      }
    } else if (isInScreenshots) {
      currentEvent.setScreenshots(screenshots);
    } else if (isInFormat) {
      // Only format text of 3d, in any case, sets the flag; any other format leaves the event as
      // it was.
      if (str.equalsIgnoreCase("3d")) {
        currentEvent.setIs3d(true);
      }
    }

    if (localName.equals("event") || qName.equals("event")) {
      // The finished event joins the shared list, and currentEvent is cleared before the next
      // event element starts.
      events.add(currentEvent);
      currentEvent = null;
    } else if (localName.equals("e") || qName.equals("e")) {
      isInEventId = false;
    } else if (localName.equals("t") || qName.equals("t")) {
      isInTitle = false;
    } else if (localName.equals("or") || qName.equals("or")) {
      isInOriginalTitle = false;
    } else if (localName.equals("g") || qName.equals("g")) {
      isInGenre = false;
    } else if (localName.equals("d") || qName.equals("d")) {
      isInDirector = false;
    } else if (localName.equals("du") || qName.equals("du")) {
      isInDuration = false;
    } else if (localName.equals("ct") || qName.equals("ct")) {
      isInCountry = false;
    } else if (localName.equals("y") || qName.equals("y")) {
      isInYear = false;
    } else if (localName.equals("is") || qName.equals("is")) {
      isInThumbnail = false;
    } else if (localName.equals("i") || qName.equals("i")) {
      isInImage = false;
    } else if (localName.equals("description") || qName.equals("description")) {
        isInDescription = false;
    } else if (localName.equals("numplaces") || qName.equals("numplaces")) {
      isInNumPlaces = false;
    } else if (localName.equals("cast") || qName.equals("cast")) {
      isInCast = false;
    } else if (localName.equals("order") || qName.equals("order")) {
        isInOrder = false;
    } else if (localName.equals("screenshot") || qName.equals("screenshot")) {
      isInScreenshot = false;
    } else if (localName.equals("screenshots") || qName.equals("screenshots")) {
      isInScreenshots = false;
    } else if (localName.equals("format") || qName.equals("format")) {
      isInFormat = false;
    } else if (localName.equals("cover") || qName.equals("cover")) {
      isInCover = false;
    } 
  }
}
