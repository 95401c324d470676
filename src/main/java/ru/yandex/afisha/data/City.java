/*
 * A city entry (geo id, title, country id, metro flag and language) with a compact hand-written
 * serialized form used by the cache. writeExternal and readExternal must keep the same field
 * order. compareTo puts two fixed ids first and then orders by title; equals ignores the metro
 * flag and language.
 */
package ru.yandex.afisha.data;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import ru.yandex.afisha.YAApplication;

public class City implements Externalizable, Comparable {
	
	private static final int MOSCOW_ID = 213;
	private static final int SPB_ID = 2;
	
	public static final int RUS_COUNTRY_ID = 225;
	public static final int BEL_COUNTRY_ID = 149;
	public static final int UKR_COUNTRY_ID = 187;
	public static final int KAZ_COUNTRY_ID = 159;

	/**
	 * Serialization checks this against the value stored with the data, so a mismatch rejects old
	 * cache data before readExternal runs.
	 */
	private static final long serialVersionUID = 6L;
	
	private int geoId;
	private String title = "";
	private int countryId;
	private boolean isHasMetro;
	private String lang = "ru";
	
	/**
	 * Externalizable needs this public no-argument constructor to create an instance before
	 * readExternal fills it; ExternalizableArrayList also calls it through newInstance.
	 */
	public City() {
		// do nothing
	}
	
	public City(int id, String title, int countryId, boolean isHasMetro, String lang) {
		this.geoId = id;
		this.title = title;
		this.countryId = countryId;
		this.isHasMetro = isHasMetro;
		this.lang = lang;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		geoId = in.readInt();
		title = in.readUTF();
		countryId = in.readInt();
		// The flag is stored as an int, 1 for true and 0 for false; any other stored value reads
		// as false.
		isHasMetro = in.readInt() == 1;
		lang = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(geoId);
		out.writeUTF(title);
		out.writeInt(countryId);
		out.writeInt(isHasMetro ? 1 : 0);
		out.writeUTF(lang);
	}

	public int getGeoId() {
		return geoId;
	}

	public String getTitle() {
		return title;
	}
	
	public int getCountryId() {
		return countryId;
	}
	
	public boolean hasMetro() {
		return isHasMetro;
	}
	
	public String getLanguage() {
		return lang;
	}

    public void setLanguage(String lang) {
        this.lang = lang;
    }

    public boolean isLanguageEqualsCurrent(YAApplication app) {
        return getLanguage().equals(app.getLocale().getLanguage());
    }

	public boolean isCanBuyTickets() {
		// False only for UKR_COUNTRY_ID; every other country, including unknown ids, allows
		// tickets.
		return getCountryId() != UKR_COUNTRY_ID;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof City)
			&& ((City) o).getGeoId() == getGeoId()
			&& ((City) o).getTitle().equals(title)
			&& ((City) o).getCountryId() == countryId;
	}


    @Override
	public int compareTo(Object another) {
		if (another == null || !(another instanceof City)) {
			return 0;
		}
		City anotherCity = (City) another;
		// The MOSCOW_ID check comes first, so it ranks above SPB_ID. The remaining cities compare
		// by title, case-sensitively, and an empty title on either side makes the two equal.
		if (geoId == MOSCOW_ID) {
			return -1;
		} else if (anotherCity.geoId == MOSCOW_ID) {
			return 1;
		} else if (geoId == SPB_ID) {
			return -1;
		} else if (anotherCity.geoId == SPB_ID) {
			return 1;
		} else {
			return (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(anotherCity.title)) ?
					title.compareTo(anotherCity.title) : 0;
		}
	}
}
