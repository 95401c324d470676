/*
 * Result of a token request: the HTTP status code plus the token text, which TokenParser sets
 * directly through the package-private field.
 */
package ru.yandex.afisha.network_old;

import ru.yandex.network.Response;

public class TokenResponse extends Response {
    String token;
    public TokenResponse(int code) {
        super(code);
    }

    public String getToken() {
        return token;
    }
}
