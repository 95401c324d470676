/*
 * Sends one GET to the informers address with the given HttpClient, checks the status, parses the
 * body as XML and fills an InformersData from the first weather and jams elements. It runs inside
 * DataRequest, so any exception it throws reaches the listener's onError.
 */
package unnamed;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.yandex.YApplication;
import ru.yandex.afisha.R;

/**
 * Fetches the weather and traffic informers from the address in the string resource
 * searchlib_informers_url:
 * {@code <informers><weather temperature="-3" icon="searchlib_weather_snow"/><jams level="4">4 балла</jams></informers>}.
 */
public class HttpWeatherRequest implements DataRequest.Request<InformersData> {

    private final HttpClient httpClient;

    public HttpWeatherRequest(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public InformersData load() throws Exception {
        HttpResponse response = httpClient.execute(new HttpGet(YApplication.getResourceString(R.string.searchlib_informers_url)));
        // The body stream is taken before the status check, so the finally block also closes it on
        // a non-200 answer.
        InputStream in = response.getEntity().getContent();
        try {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("informers answer " + response.getStatusLine());
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element weather = first(doc, "weather");
            Element jams = first(doc, "jams");
            return new InformersData(
                    weather == null ? null : Integer.valueOf(weather.getAttribute("temperature")),
                    weather == null ? null : weather.getAttribute("icon"),
                    jams == null ? null : jams.getTextContent().trim(),
                    jams == null ? null : Integer.valueOf(jams.getAttribute("level")));
        } finally {
            in.close();
        }
    }

    private static Element first(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        // Only the first element with the name counts, wherever it sits in the document.
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }
}
