/*
 * Fetches the list of showings (instances) for the current region, optionally filtered by place,
 * event and date, and SAX-parses each "g" element into an Instance added to one InstanceList.
 * Before the web load, if the current city sells tickets, it loads ticket data through
 * TicketsParser and indexes the ticket day for the requested date in a SparseArray. Each parsed
 * time is then paired with its matching day entry. loadDataWithParameters has to store the filters
 * before getData, because getRequestURL, onBeforeStartLoadingFromWeb and endElement all read them.
 */
package ru.yandex.afisha.xml;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.Instance;
import ru.yandex.afisha.data.InstanceList;
import ru.yandex.afisha.data.TicketsCinema;
import ru.yandex.afisha.data.TicketsEvent;
import ru.yandex.afisha.data.TicketsEventDay;
import ru.yandex.afisha.util.ValueHelper;
import ru.yandex.common.util.Log;

/**
 * Responce parser to put information about instances
 * 
 */
public class InstanceParser extends AbstractXmlParser<InstanceList>{

	/**
	 * Sentinel for "no filter": an id equal to -1 is left out of the query, and a placeId of -1
	 * also changes how ticket days are keyed.
	 */
	public static final int UNDEFINED = -1;
	
	private static final String TAG = InstanceParser.class.getSimpleName();

	private static final String URL_FOR_INSTANCES = "http://" + YAApplication.getResourceString(R.string.startup_url) + "/instances.xml";

	private final InstanceList instances = new InstanceList();
	private String lastModified;
	private String etag;
	private final YAApplication application;
	private boolean isInPlaceId;
	private boolean isInEventId;
	private String date;
	private int placeId;
	private int eventId;
	private Instance currentInstance;
	private boolean isInDate;
	private boolean isInTime;
	private StringBuilder stringBuilder;

	/**
	 * Holds the ticket day for the requested date. Keys are event ids when placeId is set and
	 * cinema ids otherwise. It stays empty when no date is given.
	 */
	SparseArray<TicketsEventDay> ticketsMap = new SparseArray<TicketsEventDay>();

	public InstanceParser(YAApplication application) {
		this.application = application;
	}

	@Override
	protected String getRequestURL() {
		// For example, placeId 12, eventId -1 and an empty date give
		// ".../instances.xml?uuid=<uuid>&region_id=<geo id>&placeid=12".
		StringBuilder requestString = new StringBuilder(URL_FOR_INSTANCES);
		requestString.append("?uuid=");
		String uuid = application.getUUID();
		requestString.append(uuid);
		requestString.append("&region_id=").append(application.getCurrentCity().getGeoId());
		if(placeId != UNDEFINED){
			requestString.append("&placeid=").append(placeId);
		}
		if(eventId != UNDEFINED){
			requestString.append("&eventid=").append(eventId);
		}
		if(!TextUtils.isEmpty(date)){
			requestString.append("&date=").append(date);
		}
		return requestString.toString();		
	}

	/**
	 * Stores the filters in fields read by the URL builder, the ticket preload and endElement,
	 * then starts the load through the base class.
	 */
	public ArrayList<Instance> loadDataWithParameters(int placeId, String date, int eventId) throws Exception{
		this.placeId = placeId;
		this.date = date;
		this.eventId = eventId;
		return getData(application);
	}

	@Override
	protected void onBeforeStartLoadingFromWeb() throws Exception {
		// Ticket data is loaded only for cities where tickets can be bought; otherwise ticketsMap
		// is left as it is.
		if(application.getCurrentCity().isCanBuyTickets()){
			TicketsParser ticketsParser = new TicketsParser(application);
			try{
				ArrayList<TicketsCinema> cinemasList = ticketsParser.loadDataWithParameters(placeId, eventId);
				// The map is cleared only after the ticket request returns, so a failed request
				// leaves the earlier entries in place.
				ticketsMap.clear();
				// Without a date there is no day to select, so the map stays empty and every time
				// is set with a null ticket day.
				if(!TextUtils.isEmpty(date)){
					for (TicketsCinema cinema : cinemasList) {
						// When a place is fixed, every event of the cinema is keyed by its event
						// id; otherwise only the cinema's first event is used, keyed by the cinema
						// id.
						if(placeId != UNDEFINED){
							for (TicketsEvent event : cinema.getTicketsEvents()) {
								ticketsMap.put(event.getId().intValue(), event.getTicketEventDay(date));
							}								
						}else{
							if(!cinema.getTicketsEvents().isEmpty()){
								ticketsMap.put(cinema.getId().intValue(), 
										cinema.getTicketsEvents().get(0).getTicketEventDay(date));								
							}
						}	
					}				
				}
			} catch (Exception e) {
				Log.e(TAG,"can't get tickets", e);
				// Rethrown so the instance load stops rather than going on without ticket data.
				throw e;
			}
		}
	}


	@Override
	protected InstanceList getReadyData() {
		return instances;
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
	protected Class<InstanceList> getResponseClass() {
		return InstanceList.class;
	}


	@Override
	protected InstanceList createNewElement() {
		return new InstanceList();
	}


	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// The buffer starts over at every start tag, so at an end tag it holds only the text since
		// the most recent start tag.
		if(stringBuilder != null){
			stringBuilder.setLength(0);
		}
		stringBuilder = new StringBuilder();

		// The "gs" element carries the time zone offset, which is stored on the application rather
		// than on an instance.
		if(localName.equals("gs") || qName.equals("gs"))
		{
			String offset = atts.getValue("time_zone_offset");
			application.setTimeOffset(ValueHelper.getInteger(offset));
		}
		if(localName.equals("g") || qName.equals("g")){
			currentInstance = new Instance();
			currentInstance.setIs3d("3d".equals(atts.getValue("format")));
		}
		else if(localName.equals("p") || qName.equals("p")){
			isInPlaceId = true;
		}
		else if(localName.equals("e") || qName.equals("e")){
			isInEventId = true;
		}
		else if(localName.equals("d") || qName.equals("d")){
			isInDate = true;
		}
		else if(localName.equals("t") || qName.equals("t")){
			isInTime = true;
		}
	}
	

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The flags are tested in a fixed order, so if nested elements leave two flags set, the
		// first match wins.
		String value = stringBuilder.toString().trim();
		if (isInPlaceId) {
			currentInstance.setPlaceId(ValueHelper.getInteger(value));
		}
		else if(isInEventId){
			currentInstance.setId(ValueHelper.getInteger(value));
		}
		else if(isInDate){
			currentInstance.setDate(value);
		}
		else if(isInTime){
			// The key mirrors how ticketsMap was filled. For example, with placeId -1 and an
			// instance whose place id is 7, this looks up 7 and gets null if that cinema had no
			// ticket day.
			TicketsEventDay ticketsEventDay = ticketsMap.get(placeId != UNDEFINED ? currentInstance.getId() : currentInstance.getPlaceId());
			currentInstance.setTime(value, ticketsEventDay);
		}
		
		
		
		// A closing "g" completes the instance, so it is appended and the reference is dropped.
		if(localName.equals("g") || qName.equals("g")){
			instances.add(currentInstance);
			currentInstance = null;
		}
		else if (localName.equals("p") || qName.equals("p")) {
			isInPlaceId = false;
		} else if (localName.equals("e") || qName.equals("e")) {
			isInEventId = false;
		} else if (localName.equals("d") || qName.equals("d")) {
			isInDate = false;
		} else if (localName.equals("t") || qName.equals("t")) {
			isInTime = false;
		}
	}
	
	@Override
	public void characters(char[] chars, int start, int len)
			throws SAXException {
		// SAX may deliver one text node in several chunks, so each chunk is appended.
		stringBuilder.append(chars, start, len);
	}
}
