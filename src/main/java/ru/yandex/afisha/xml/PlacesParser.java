/*
 * Downloads places.xml for one region and SAX-parses each "place" element into a Place appended to
 * a public PlaceList. Each child tag sets a boolean flag at its start tag. At its end tag, the
 * trimmed text gathered since the last start tag is written to the matching Place field and the
 * flag is cleared. Metro entries also keep the "c" attribute read at their start tag.
 * Last-modified and ETag values are only stored here and returned through the overridden
 * accessors.
 */
package ru.yandex.afisha.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.PlaceList;
import ru.yandex.afisha.util.ValueHelper;

/**
 * Parser for places.xml
 * 
 */
public class PlacesParser extends AbstractXmlParser<PlaceList> {

	public static final String PLACES_FILE_TO_STORE = "places";
	private static final String TAG = PlacesParser.class.getName();

	private boolean isInPlaceId;
	private boolean isInTitle;
	private boolean isInAddress;
	private boolean isInMetro;
	private boolean isInLatitude;
	private boolean isInLongitude;
	private boolean isInSiteUrl;
	private boolean isInImageUrl;
	private boolean isInPhones;
	private boolean isInDescription;
	/**
	 * Holds the "c" attribute of the current "s" element, because attributes are only available in
	 * startElement but the value is used in endElement.
	 */
	private String metroColorAttr;
	private boolean isInPrice;
	private Place currentPlace;
	private StringBuilder stringBuilder;


	private static final String URL_FOR_PLACES = "http://" + YAApplication.getResourceString(R.string.startup_url) + "/places.xml";

	/**
	 * Filled in document order as each "place" element closes; getReadyData returns this same
	 * instance.
	 */
	public final PlaceList places = new PlaceList();
	private String lastModified;
	private String etag;
	public PlacesParser(YAApplication application, int cityId) {
		this.app = application;
		// A cityId of -1 falls back to the application's current city id, so new PlacesParser(app,
		// -1) behaves like the one-argument constructor.
		this.cityId = cityId == -1 ? app.getCityId() : cityId;
	}
	
	public PlacesParser(YAApplication application) {
		this(application, application.getCityId());
	}
	
	private final YAApplication app;
	private int cityId;

	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException {
		// The buffer is restarted at every start tag, so the text read at an end tag belongs only
		// to the innermost element.
		if (stringBuilder != null) {
			stringBuilder.setLength(0);
		}

		stringBuilder = new StringBuilder();

		if (localName.equals("place") || qName.equals("place")) {
			currentPlace = new Place();
		} else if (localName.equals("p") || qName.equals("p")) {
			isInPlaceId = true;
		}
		else if (localName.equals("t") || qName.equals("t")) {
			isInTitle = true;
		}
		else if (localName.equals("a") || qName.equals("a")) {
			isInAddress = true;
		}
		else if (localName.equals("s") || qName.equals("s")) {
			isInMetro = true;
			metroColorAttr = atts.getValue("c");
		}
		else if (localName.equals("lat") || qName.equals("lat")) {
			isInLatitude = true;
		}
		else if (localName.equals("lon") || qName.equals("lon")) {
			isInLongitude = true;
		}
		else if (localName.equals("w") || qName.equals("w")) {
			isInSiteUrl = true;
		}
		else if (localName.equals("is") || qName.equals("is")) {
			isInPhones = true;
		}
		else if (localName.equals("li") || qName.equals("li")) {
			isInImageUrl = true;
		}
		else if (localName.equals("description") || qName.equals("description")) {
			isInDescription = true;
		}
		else if (localName.equals("price") || qName.equals("price")) {
			isInPrice = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Only one branch runs per end tag; if nesting leaves several flags set, the earliest flag
		// in this chain takes the text.
		String value = stringBuilder.toString().trim();
		if (isInPlaceId) {
			currentPlace.setId(ValueHelper.getInteger(value));
		} else if (isInTitle) {
			currentPlace.setTitle(value);
		}
		else if (isInAddress) {
			currentPlace.setAddress(value);
		}
		else if (isInMetro) {
			// Called once for each "s" element, pairing the station text with the colour attribute
			// saved at its start.
			currentPlace.addMetro(value, metroColorAttr);
		}
		else if (isInLatitude) {
			// Latitude and longitude text is converted with ValueHelper.getDouble before it is
			// stored.
			currentPlace.setLatitude(ValueHelper.getDouble(value));
		}
		else if (isInLongitude) {
			currentPlace.setLongitude(ValueHelper.getDouble(value));
		}
		else if (isInSiteUrl) {
			currentPlace.setSiteUrl(value);
		}
		else if (isInImageUrl) {
			currentPlace.setImageUrl(value);
		}
		else if (isInPhones) {
			currentPlace.setPhones(value);
		}
		else if (isInDescription) {
			currentPlace.setDescription(value);
		}
		else if (isInPrice) {
			currentPlace.setPrice(value);
		}

		// A closing "place" appends the finished Place and drops the reference; the next "place"
		// start tag creates a new one.
		if(localName.equals("place") || qName.equals("place")){
			places.add(currentPlace);
			currentPlace = null;
		}
		else if (localName.equals("p") || qName.equals("p")) {
			isInPlaceId = false;
		}
		else if (localName.equals("t") || qName.equals("t")) {
			isInTitle = false;
		} 
		else if (localName.equals("a") || qName.equals("a")) {
			isInAddress = false;
		}
		else if (localName.equals("s") || qName.equals("s")) {
			isInMetro = false;
		}
		else if (localName.equals("lat") || qName.equals("lat")) {
			isInLatitude = false;
		}
		else if (localName.equals("lon") || qName.equals("lon")) {
			isInLongitude = false;
		}
		else if (localName.equals("w") || qName.equals("w")) {
			isInSiteUrl = false;
		}
		else if (localName.equals("is") || qName.equals("is")) {
			isInPhones = false;
		}
		else if (localName.equals("li") || qName.equals("li")) {
			isInImageUrl = false;
		}
		else if (localName.equals("description") || qName.equals("description")) {
			isInDescription = false;
		}
		else if (localName.equals("price") || qName.equals("price")) {
			isInPrice = false;
		}
	}

	@Override
	public void characters(char[] chars, int start, int len) throws SAXException {
		// Text can arrive in several chunks per element, so each chunk is appended to the buffer.
		stringBuilder.append(chars, start, len);
	}

	@Override
	protected String getRequestURL() {
		StringBuilder requestString = new StringBuilder(URL_FOR_PLACES);
		requestString.append("?uuid=").append(app.getUUID());
		// The region comes from the constructor, not the current city; for example, cityId 213
		// adds "&region_id=213".
		requestString.append("&region_id="+cityId);
		return requestString.toString();
	}

	@Override
	protected PlaceList getReadyData() {
		return places;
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
		lastModified = date;
	}

	@Override
	public void setETag(String tag) {
		etag = tag;		
	}

	@Override
	protected Class<PlaceList> getResponseClass() {
		return PlaceList.class;
	}

	@Override
	protected PlaceList createNewElement() {
		return new PlaceList();
	}
}
