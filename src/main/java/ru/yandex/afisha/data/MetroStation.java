/*
 * Holds a metro station's name and line color, and streams them as two UTF strings with color
 * first.
 */
package ru.yandex.afisha.data;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MetroStation implements Externalizable {
    private static final long serialVersionUID = 3L;

    private String color = "";
    private String name = "";

    public MetroStation() {
    }

    public MetroStation(String name, String color) {
        // A null or empty color becomes an empty string. The name is stored as given, and writeUTF
        // needs it to be non-null.
        this.color = TextUtils.isEmpty(color) ? "" : color;
        this.name = name;
    }

    public void readExternal(ObjectInput _in) throws IOException, ClassNotFoundException {
        color = _in.readUTF();
        name = _in.readUTF();
    }

    public void writeExternal(ObjectOutput _out) throws IOException {
        _out.writeUTF(color);
        _out.writeUTF(name);
    }

    /**
     * Copying through the two-argument constructor applies the color normalisation again.
     */
    public MetroStation(MetroStation metroStation) {
        this(metroStation.name, metroStation.color);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
