package ru.yandex.network;

/**
 * A decoded answer with the HTTP code it came with.
 */
public class Response {
    private final int code;

    public Response(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
