/*
 * Turns an XML token reply into a TokenResponse that carries the HTTP status code. It walks
 * pull-parser events with elemId as its only state. A start tag named token switches elemId to
 * ID_TOKEN, and any end tag switches it back to ID_OBJECT, so only text directly inside a token
 * element is kept. If the document holds several token elements, the last one's text wins. If none
 * appears, the token stays null.
 */
package ru.yandex.afisha.network_old;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.network.Parser;

public class TokenParser implements Parser<TokenResponse> {
    public static final int ID_OBJECT = 0;
    public static final int ID_TOKEN = 1;

    /**
     * Tracks which element the parser is in; because it is a field, it also keeps its value
     * between parse calls on the same instance.
     */
    private int elemId = ID_OBJECT;

    @Override
    public TokenResponse parse(InputStream ios, int code, Header[] headers) throws IOException {
        TokenResponse response = new TokenResponse(code);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the stream itself.
            xpp.setInput(ios, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if ("token".equals(tag)) {
                        elemId = ID_TOKEN;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // Any closing tag resets the state, so whitespace or text after the token
                    // element is not stored.
                    elemId = ID_OBJECT;
                } else if (eventType == XmlPullParser.TEXT) {
                    switch (elemId) {
                        case ID_TOKEN:
                            response.token = xpp.getText();
                            break;
                        default:
                            break;
                    }
                }

                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // Malformed XML ends as the declared IOException, a failed request.
            throw new IOException(e);
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }

        return response;
    }
}
