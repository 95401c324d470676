/*
 * Holds the four informer values as nullable fields and exposes the weather parts through small
 * wrapper objects, built anew on each call. It is Parcelable, and writeValue with readValue
 * carries the nullable Integers, null included.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather and traffic informers of the bar; a part that is missing is null.
 */
public class InformersData implements Parcelable {

    public static final Parcelable.Creator<InformersData> CREATOR = new Parcelable.Creator<InformersData>() {
        @Override
        public InformersData createFromParcel(Parcel in) {
            // Reads in the same order as writeToParcel: temperature, icon, jams text, jams level.
            // readValue with a null class loader is enough for Integer, which is a boot class.
            return new InformersData((Integer) in.readValue(null), in.readString(), in.readString(), (Integer) in.readValue(null));
        }

        @Override
        public InformersData[] newArray(int size) {
            return new InformersData[size];
        }
    };

    public static class Weather {
        private final int temperature;

        Weather(int temperature) {
            this.temperature = temperature;
        }

        public int getTemperature() {
            return temperature;
        }
    }

    public static class WeatherIcon {
        private final String name;

        WeatherIcon(String name) {
            this.name = name;
        }

        /** The name of its drawable. */
        public String getName() {
            return name;
        }
    }

    private final Integer temperature;
    private final String icon;
    private final String jams;
    private final Integer jamsLevel;

    public InformersData(Integer temperature, String icon, String jams, Integer jamsLevel) {
        this.temperature = temperature;
        this.icon = icon;
        this.jams = jams;
        this.jamsLevel = jamsLevel;
    }

    public Weather getWeather() {
        // A null temperature gives no Weather; otherwise a new wrapper holds the unboxed value.
        return temperature == null ? null : new Weather(temperature);
    }

    public WeatherIcon getWeatherIcon() {
        // An empty icon name counts as missing, so both null and "" give no WeatherIcon.
        return icon == null || icon.length() == 0 ? null : new WeatherIcon(icon);
    }

    public String getJams() {
        return jams;
    }

    public Integer getJamsLevel() {
        return jamsLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(temperature);
        dest.writeString(icon);
        dest.writeString(jams);
        dest.writeValue(jamsLevel);
    }
}
