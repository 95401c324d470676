/*
 * Turns an XML video-location reply into a VideoLocationResponse that carries the HTTP status
 * code. The event walk matches TokenParser's, with video-location as the tracked element: a start
 * tag sets elemId to ID_LOCATION, and any end tag resets it. Only text directly inside that
 * element is stored, and a later element overwrites an earlier one. Malformed XML is logged
 * instead of thrown, so callers get whatever was parsed before the error.
 */
package ru.yandex.afisha.network_old;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.common.util.Log;
import ru.yandex.network.Parser;

public class VideoLocationParser implements Parser<VideoLocationResponse> {
    public static final int ID_OBJECT = 0;
    public static final int ID_LOCATION = 1;

    private int elemId = ID_OBJECT;

    public static final String TAG = "[YAfisha:VideoLocationParser]";

    @Override
    public VideoLocationResponse parse(InputStream ios, int code, Header[] headers) throws IOException {
        VideoLocationResponse response = new VideoLocationResponse(code);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(ios, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if ("video-location".equals(tag)) {
                        elemId = ID_LOCATION;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    elemId = ID_OBJECT;
                } else if (eventType == XmlPullParser.TEXT) {
                    switch (elemId) {
                        case ID_LOCATION:
                            // Text that arrives after a nested child element has closed is not
                            // stored here, because the closing tag reset elemId.
                            response.location = xpp.getText();
                            break;
                        default:
                            break;
                    }
                }

                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // Unlike TokenParser, no IOException is raised, so a malformed body still returns a
            // response whose location may be null.
            Log.e(TAG, "Error: ", e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error: ", e);
        }
        return response;
    }
}
