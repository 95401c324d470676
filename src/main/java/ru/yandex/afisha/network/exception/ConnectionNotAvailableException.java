/*
 * Network exception that always carries the fixed message that no connection is available.
 */
package ru.yandex.afisha.network.exception;

public class ConnectionNotAvailableException extends NetworkException {
    public ConnectionNotAvailableException() {
        super("Connection is not available.");
    }
}
