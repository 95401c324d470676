/*
 * GET request for a streaming video location. The static block registers VideoLocationParser under
 * METHOD and gets REQUEST_ID. Parameters live in the inherited values map under the KEY_* names.
 * The constructor and setters fill only the storage id and the token, while the Builder can fill
 * all six keys. getUrl joins username, storage id and filename into the path, and adds token, rate
 * and prefix as query parameters.
 */
package ru.yandex.afisha.network_old;

import ru.yandex.network.GetRequest;
import ru.yandex.network.ParserFactory;
import ru.yandex.network.Request;

public class VideoLocationRequest extends GetRequest {
    public static final String METHOD = "get-film-location";
    public static final String REQUEST_ID;
    static {
        ParserFactory.register(METHOD, VideoLocationParser.class);
        REQUEST_ID  = Request.register(VideoLocationRequest.class);
    }
    /**
     * The base path ends with METHOD and a slash, so the method name appears in the URL.
     */
    public static final String URL = "http://streaming.video.yandex.ru/"+METHOD+"/";

    public static final String KEY_USERNAME = "username";
    public static final String KEY_STORAGE_ID = "storageId";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_KBPS = "kbytes-per-second";
    public static final String KEY_UNLIM_PREFIX_KB = "unlimited-prefix-kbytes";

    public VideoLocationRequest() {
        super();
    }

    public VideoLocationRequest(String storageId) {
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

    public void setToken(String token) {
        values.put(KEY_TOKEN, token);
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder(URL);
        // Example: username u, storage id s, filename f, token t, rate 100 and prefix 200 give
        // base + "u/s/f?token=t&kbytes-per-second=100&unlimited-prefix-kbytes=200&". A key that
        // was never set appears as the text null, since StringBuilder appends a null that way.
        sb.append(values.get(KEY_USERNAME))
                .append("/")
                .append(values.get(KEY_STORAGE_ID))
                .append("/")
                .append(values.get(KEY_FILENAME))
                .append("?");

        sb.append(KEY_TOKEN).append("=").append(values.get(KEY_TOKEN)).append("&");
        sb.append(KEY_KBPS).append("=").append(values.get(KEY_KBPS)).append("&");
        // Each parameter, including the last one, is followed by an ampersand.
        sb.append(KEY_UNLIM_PREFIX_KB).append("=").append(values.get(KEY_UNLIM_PREFIX_KB)).append("&");

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fills the six URL values in any order on a single request created with the builder.
     */
    public static class Builder {
        private VideoLocationRequest request;

        public Builder() {
            request = new VideoLocationRequest();
        }

        public Builder setStorageId(String storageId) {
            request.values.put(KEY_STORAGE_ID, storageId);
            return this;
        }

        public Builder setUsername(String username) {
            request.values.put(KEY_USERNAME, username);
            return this;
        }

        public Builder setFilename(String filename) {
            request.values.put(KEY_FILENAME, filename);
            return this;
        }

        public Builder setToken(String token) {
            request.values.put(KEY_TOKEN, token);
            return this;
        }

        public Builder setKBPS(String kbps) {
            request.values.put(KEY_KBPS, kbps);
            return this;
        }

        public Builder setUnlimPrefixKB(String unlimPrefixKB) {
            request.values.put(KEY_UNLIM_PREFIX_KB, unlimPrefixKB);
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setters called after create still
         * change the returned request.
         */
        public VideoLocationRequest create() {
            return request;
        }
    }
}
