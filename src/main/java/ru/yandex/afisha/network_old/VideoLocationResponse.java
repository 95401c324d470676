/*
 * Result of a video-location request: the HTTP status code plus the location text that
 * VideoLocationParser writes into the package-private field.
 */
package ru.yandex.afisha.network_old;

import ru.yandex.network.Response;

public class VideoLocationResponse extends Response {
    String location;
    public VideoLocationResponse(int code) {
        super(code);
    }

    public String getLocation() {
        return location;
    }
}
