/*
 * Tests of TaskLoader, an asynchronous loader that takes an HTTPRequest giving the URL, method,
 * parameters and decoding. It shows a loading view while the request runs and ends in either
 * onResult or onException. The load helper builds such a loader for a GET that decodes the body as
 * UTF-8 text and records the outcome in fields. It also checks that the loading view is visible
 * right after execute and gone once a callback has run. The tests cover a decoded answer filtered
 * by a request parameter, an HTTP error status, and a refused connection.
 */
package ru.yandex.afisha.network;

import android.view.View;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.R;
import ru.yandex.afisha.network.exception.ConnectionNotAvailableException;
import ru.yandex.afisha.network.exception.NetworkException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskLoaderTest {

    /**
     * The loader callbacks write result, failure and done; JUnit makes a new instance for each
     * test, so no values carry over.
     */
    private String result;
    private NetworkException failure;
    private boolean done;

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /** Loads a URL as text with the stand-in's parameters. */
    private void load(final String url, final Map<String, String> params) throws Exception {
        final View loadingView = new View(RuntimeEnvironment.getApplication());
        new TaskLoader<String>(RuntimeEnvironment.getApplication(), R.string.no_data, loadingView) {
            @Override
            protected HTTPRequest<String> getRequest() {
                return new HTTPRequest<String>() {
                    @Override
                    public String getURL() {
                        return url;
                    }

                    @Override
                    public String decodeEntity(HttpEntity entity) throws IOException {
                        // The body is decoded as UTF-8 so that the Cyrillic text can be matched.
                        return EntityUtils.toString(entity, "UTF-8");
                    }

                    @Override
                    public RequestParams getRequestParams() {
                        return new RequestParams() {
                            public HTTPMethod getMethod() {
                                return HTTPMethod.GET;
                            }

                            public Map<String, String> getHeaders() {
                                // Headers and content type are null for this GET, and the loader
                                // has to accept that.
                                return null;
                            }

                            public Map<String, String> getParams() {
                                // params is null in the failure tests.
                                return params;
                            }

                            public String getContentType() {
                                return null;
                            }
                        };
                    }
                };
            }

            @Override
            protected void onResult(String text) {
                result = text;
                done = true;
            }

            @Override
            protected void onException(NetworkException e) {
                failure = e;
                done = true;
            }
        }.execute();
        // The view is already visible before the request completes.
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        // Either callback sets done, so the wait ends on success and on failure alike.
        Backend.waitFor(() -> done);
        assertEquals(View.GONE, loadingView.getVisibility());
    }

    @Test
    public void anAnswerIsDecodedWithTheRequestParameters() throws Exception {
        // The region_id parameter has to reach the server: the answer contains Аврора but not
        // Октябрь.
        load("http://localhost:18080/places.xml", Collections.singletonMap("region_id", "2"));
        assertNull(failure);
        assertTrue(result.contains("<t>Аврора</t>"));
        assertTrue(!result.contains("Октябрь"));
    }

    @Test
    public void aMissingPathEndsInOnException() throws Exception {
        load("http://localhost:18080/no/such/path", null);
        assertNull(result);
        // A failing status becomes a NetworkException whose message carries the response code.
        assertEquals("Bad response. Response code: 404", failure.getMessage());
    }

    @Test
    public void anUnreachableServerEndsInConnectionNotAvailable() throws Exception {
        // Port 1 is expected to have nothing listening, so the connection fails before any
        // response arrives.
        load("http://localhost:1/places.xml", null);
        assertTrue(failure instanceof ConnectionNotAvailableException);
    }
}
