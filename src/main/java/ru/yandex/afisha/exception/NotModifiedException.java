/*
 * Checked exception with a fixed message and no cause or extra data.
 */
package ru.yandex.afisha.exception;

public class NotModifiedException extends Exception {
    public NotModifiedException() {
        super("old content");
    }
}
