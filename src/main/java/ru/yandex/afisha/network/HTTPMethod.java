/*
 * Lists the HTTP verbs the sender supports, each constant creating a fresh Apache request object
 * of its kind; the sender later sets the URI and, for POST, the body.
 */
package ru.yandex.afisha.network;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public enum HTTPMethod {
    GET {
        @Override
        HttpRequestBase apacheInstance() {
            return new HttpGet();
        }
    },

    POST {
        @Override
        HttpRequestBase apacheInstance() {
            return new HttpPost();
        }
    };

    abstract HttpRequestBase apacheInstance();
}
