/*
 * GET request for a trailer token. The static block registers TokenParser under METHOD and gets
 * REQUEST_ID, so the parser is available once this class is loaded. The URL is the base, then the
 * storage id, then an nc query parameter. The nc value comes from the values map if present, and
 * otherwise from the clock.
 */
package ru.yandex.afisha.network_old;

import ru.yandex.network.GetRequest;
import ru.yandex.network.ParserFactory;
import ru.yandex.network.Request;

public class TokenRequest extends GetRequest {
    public static final String METHOD = "token";
    public static final String REQUEST_ID;
    static {
        ParserFactory.register(METHOD, TokenParser.class);
        REQUEST_ID  = Request.register(TokenRequest.class);
    }

    public static final String URL = "http://static.video.yandex.ru/get-token/film-trailers/";
    public static final String KEY_STORAGE_ID = "storageId";

    public static final String KEY_NC = "nc";

    public TokenRequest() {
        super();
    }

    public TokenRequest(String storageId) {
        // The storage id is the only path part; getUrl reads it from the inherited values map.
        setStorageId(storageId);
    }

    @Override
    public String describeRequest() {
        return REQUEST_ID;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }

    public void setStorageId(String storageId) {
        values.put(KEY_STORAGE_ID, storageId);
    }

    @Override
    public String getUrl() {
        // Example: storage id "abc" with no nc set gives base + "abc?nc=" + the current time in
        // milliseconds.
        StringBuilder sb = new StringBuilder(URL);
        sb.append(values.get(KEY_STORAGE_ID))
                .append("?")
                .append(KEY_NC).append("=");

        //add nc to url
        if (values.containsKey(KEY_NC)) {
            sb.append(values.get(KEY_NC));
        } else {
            // Without an explicit nc, two calls made at different milliseconds produce different
            // URLs.
            sb.append(System.currentTimeMillis());
        }

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
