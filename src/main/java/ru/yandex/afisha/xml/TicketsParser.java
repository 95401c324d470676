/*
 * Fetches ticket availability for the current region, optionally filtered by place and event, as a
 * list of TicketsCinema objects, each holding its TicketsEvents and their sellable shows. All data
 * is taken from start-tag attributes; end tags and text are ignored. loadDataWithParameters builds
 * and stores the request URL before calling getData, and getRequestURL only returns that stored
 * string.
 */
package ru.yandex.afisha.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.TicketsCinema;
import ru.yandex.afisha.data.TicketsCinemaList;
import ru.yandex.afisha.data.TicketsEvent;

/**
 * Responce parser to put information about tickets
 * 
 */ 
public class TicketsParser extends AbstractXmlParser<TicketsCinemaList>{

	public static final int UNDEFINED = -1;
	private static final String TAG = TicketsParser.class.getSimpleName();

	private static final String URL_FOR_TICKETS = "http://" + YAApplication.getResourceString(R.string.startup_url) + "/tickets.xml";

	private final TicketsCinemaList cinemas = new TicketsCinemaList();
	private TicketsCinema currentCinema;
	private TicketsEvent currentEvent;
	private String lastModified;
	private String etag;
	private final YAApplication application;
	private String requestWithParams;
	/**
	 * Sale window attributes of the enclosing cinema, copied onto every show parsed until the next
	 * "cinema" element.
	 */
	private String currentTillMins;
	private String currentFromDays;

	public TicketsParser(YAApplication application) {
		this.application = application;
		// Caching is switched off in the base class for ticket requests.
		setUseCache(false);
	}

	@Override
	protected String getRequestURL() {
		return requestWithParams;		
	}

	/**
	 * For example, placeId -1 and eventId 40 give ".../tickets.xml?uuid=<uuid>&region_id=<geo
	 * id>&eventid=40".
	 */
	public ArrayList<TicketsCinema> loadDataWithParameters(int placeId, int eventId) throws Exception{

		StringBuilder requestString = new StringBuilder(URL_FOR_TICKETS);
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
		requestWithParams = requestString.toString();
		return getData(application);
	}

	@Override
	protected TicketsCinemaList getReadyData() {
		return cinemas;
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
	protected Class<TicketsCinemaList> getResponseClass() {
		return TicketsCinemaList.class;
	}


	@Override
	protected TicketsCinemaList createNewElement() {
		return new TicketsCinemaList();
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if(localName.equals("cinema") || qName.equals("cinema"))
		{
			// The cinema is added as soon as it opens, so the events that follow can attach to it.
			currentCinema = new TicketsCinema(atts.getValue("id"), atts.getValue("kass_id"));
			cinemas.add(currentCinema);
			currentTillMins = atts.getValue("sale_till_mins");
			currentFromDays = atts.getValue("sale_from_days");
		}
		else if(localName.equals("event") || qName.equals("event")){
			currentEvent = new TicketsEvent(atts.getValue("id"), atts.getValue("kass_id"));
			// Each event is attached to the most recently opened cinema, so an "event" element
			// must come after a "cinema" element.
			currentCinema.getTicketsEvents().add(currentEvent);
		}
		else if(localName.equals("show") || qName.equals("show")){
			// A show is kept only when "sale" is exactly "True" (case-sensitive) and "kass_id" is
			// not "0"; a missing kass_id passes this check.
			if("True".equals(atts.getValue("sale")) && !"0".equals(atts.getValue("kass_id"))){
				currentEvent.addShow(atts.getValue("iso"), atts.getValue("kass_id"), currentTillMins, currentFromDays);
			}
		}		
	}


	/**
	 * No work is needed here, since every value is read from attributes in startElement.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

}
