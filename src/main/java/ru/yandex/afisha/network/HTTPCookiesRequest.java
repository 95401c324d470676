/*
 * An HTTP request that is also handed the client's cookie store after its response is decoded.
 */
package ru.yandex.afisha.network;

import org.apache.http.client.CookieStore;

public interface HTTPCookiesRequest<T> extends HTTPRequest<T> {
    void onCookiesLoaded(CookieStore cookieStore);
}
