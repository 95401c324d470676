/*
 * Contract for objects that expose a readable and writable identifier of type T.
 */
package ru.yandex.afisha.model;

public interface Identifiable<T> {

    T getId();

    void setId(T id);
}
