/*
 * Creates the HttpClient on first request and hands the same instance to every caller; the method
 * is synchronized, so two threads cannot build two clients.
 */
package unnamed;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The library's one HTTP client.
 */
public final class NetworkHolder {

    private static final NetworkHolder INSTANCE = new NetworkHolder();

    private HttpClient httpClient;

    private NetworkHolder() {
    }

    public static NetworkHolder getInstance() {
        return INSTANCE;
    }

    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            // Timeouts in milliseconds: 10 s to connect, and 30 s of waiting between reads of the
            // answer.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            httpClient = new DefaultHttpClient(params);
        }
        return httpClient;
    }
}
