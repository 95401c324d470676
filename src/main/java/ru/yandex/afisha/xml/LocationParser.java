/*
 * Parses the geolocation XML from a stream into a Location.LocationHolder, building the document
 * with a fresh DOM parser. Each value is the trimmed text of the first element with that tag name
 * anywhere in the document. The region id decides whether there is a result at all; the
 * coordinates are optional.
 */
package ru.yandex.afisha.xml;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.yandex.afisha.locaction.Location;

/**
 * Reads the geolocation answer:
 * {@code <location><region_id>213</region_id><latitude>55.75</latitude><longitude>37.62</longitude></location>}.
 */
public class LocationParser {

    /**
     * Null when the answer names no region.
     */
    public Location.LocationHolder getLocation(InputStream in) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        String region = text(doc, "region_id");
        if (region == null || region.length() == 0) {
            return null;
        }
        Location.LocationHolder holder = new Location.LocationHolder();
        holder.setId(Integer.valueOf(region));
        String latitude = text(doc, "latitude");
        String longitude = text(doc, "longitude");
        // A missing coordinate becomes NaN, while text that is present but not numeric throws
        // NumberFormatException, as does a region id that is not an integer.
        holder.latitude = latitude == null ? Double.NaN : Double.parseDouble(latitude);
        holder.longitude = longitude == null ? Double.NaN : Double.parseDouble(longitude);
        return holder;
    }

    private static String text(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
