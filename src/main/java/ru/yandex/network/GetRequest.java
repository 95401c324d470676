package ru.yandex.network;

/**
 * A request sent as an HTTP GET of its URL.
 */
public abstract class GetRequest extends Request {
    public GetRequest() {
        super();
    }
}
