package ru.yandex.afisha.model;

import java.io.Serializable;

/**
 * Holder of the id of every data class.
 */
public class Entity<T> implements Identifiable<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private T id;

    @Override
    public T getId() {
        return id;
    }

    @Override
    public void setId(T id) {
        this.id = id;
    }
}
