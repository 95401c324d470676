package ru.yandex.network;

import org.apache.http.Header;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the body of an answer.
 */
public interface Parser<T extends Response> {
    T parse(InputStream in, int code, Header[] headers) throws IOException;
}
