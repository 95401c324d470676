/*
 * Carries one reported clid across processes as a Parcelable; the fields are package-private, so
 * ClidRegistry compares them directly.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A clid: the value that an application (the one that reports it, installed at a given time)
 * holds for another application and a type.
 */
public class Clid implements Parcelable {

    public static final Parcelable.Creator<Clid> CREATOR = new Parcelable.Creator<Clid>() {
        @Override
        public Clid createFromParcel(Parcel in) {
            // Reads in the exact order writeToParcel writes: application, type, value, package
            // name, then install time. Changing only one side swaps the fields.
            return new Clid(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
        }

        @Override
        public Clid[] newArray(int size) {
            return new Clid[size];
        }
    };

    final String application;
    final String type;
    final String value;
    final String packageName;
    /**
     * ClidRegistry uses this to pick an owner: the smallest value wins, and a tie goes to the
     * smaller package name.
     */
    final long installTime;

    public Clid(String application, String type, String value, String packageName, long installTime) {
        this.application = application;
        this.type = type;
        this.value = value;
        this.packageName = packageName;
        this.installTime = installTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(application);
        dest.writeString(type);
        dest.writeString(value);
        dest.writeString(packageName);
        dest.writeLong(installTime);
    }
}
