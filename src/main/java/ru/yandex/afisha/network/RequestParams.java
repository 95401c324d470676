/*
 * Describes how to send a request; a null headers or params map is skipped by the sender.
 */
package ru.yandex.afisha.network;

import java.util.Map;

public interface RequestParams {
    HTTPMethod getMethod();

    Map<String, String> getHeaders();

    Map<String, String> getParams();

    String getContentType();
}
