/*
 * Checked exception that wraps the cause when the current location cannot be obtained.
 */
package ru.yandex.afisha.exception;

public class LocationCouldNotBeObtainedException extends Exception {

    public LocationCouldNotBeObtainedException(final Throwable throwable) {
        super(throwable);
    }
}
