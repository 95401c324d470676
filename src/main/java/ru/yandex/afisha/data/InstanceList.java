/*
 * Passes Instance.class to ExternalizableArrayList for Instance items.
 */
package ru.yandex.afisha.data;

public class InstanceList extends ExternalizableArrayList<Instance> {
    public InstanceList() {
        super(Instance.class);
    }
}
