/*
 * Carries a sale flag, a url and a home url, and passes between Android components as a
 * Parcelable. The constructor that takes a Parcel reads the three fields in the order
 * writeToParcel writes them. CREATOR connects that constructor to the platform. isCanBuy depends
 * only on whether url is non-empty.
 */
package ru.yandex.afisha.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.yandex.afisha.model.Entity;

public class ScheduleUrl extends Entity<Integer> implements Parcelable {

    private static final long serialVersionUID = 2L;

    private boolean saleAvailable;
    private String url;
    private String homeUrl;

    public ScheduleUrl() {
    }

    public ScheduleUrl(Parcel parcel) {
        // The flag is stored as one byte, with 1 meaning true.
        saleAvailable = parcel.readByte() == 1;
        url = parcel.readString();
        homeUrl = parcel.readString();
    }

    public boolean isSaleAvailable() {
        return saleAvailable;
    }

    public void setSaleAvailable(boolean saleAvailable) {
        this.saleAvailable = saleAvailable;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    /**
     * Independent of saleAvailable: returns true for any non-null, non-empty url.
     */
    public boolean isCanBuy() {
        return !TextUtils.isEmpty(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (saleAvailable ? 1 : 0));
        dest.writeString(url);
        dest.writeString(homeUrl);
    }

    public static final Parcelable.Creator<ScheduleUrl> CREATOR = new Parcelable.Creator<ScheduleUrl>() {
        @Override
        public ScheduleUrl createFromParcel(Parcel parcel) {
            return new ScheduleUrl(parcel);
        }

        @Override
        public ScheduleUrl[] newArray(int size) {
            return new ScheduleUrl[size];
        }
    };

}
