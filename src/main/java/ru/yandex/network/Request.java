package ru.yandex.network;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A request: its method names the parser of its answer, its values make its URL.
 */
public abstract class Request implements Parcelable {

    protected final Map<String, String> values = new HashMap<String, String>();

    /**
     * @return the id that the request class describes itself with
     */
    public static String register(Class<? extends Request> requestClass) {
        return requestClass.getName();
    }

    public abstract String describeRequest();

    public abstract String getMethod();

    public abstract String getUrl();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(describeRequest());
        dest.writeMap(values);
    }
}
