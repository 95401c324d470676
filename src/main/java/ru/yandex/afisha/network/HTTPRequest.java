/*
 * Describes one server call: where to send it, which parameters to use, and how to turn the
 * response entity into the result type.
 */
package ru.yandex.afisha.network;

import java.io.IOException;

import org.apache.http.HttpEntity;

import ru.yandex.afisha.network.exception.NetworkException;

public interface HTTPRequest<T> {

    public String getURL();

    public T decodeEntity(HttpEntity entity) throws NetworkException, IOException;

    public RequestParams getRequestParams();
}
