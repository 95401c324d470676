/*
 * Sets up the app at startup and stores the user's settings in the default SharedPreferences.
 * Startup prepares the cache database, the location helper, the screen density and the Metrica
 * counter, then applies the saved language. The settings cover the chosen city, the auto-detect
 * flag, favourites for each city, the uuid, the time offset and the locale flags. Favourites are
 * kept under a key built from "fav" plus the current city's geo id, as a ';'-separated string of
 * place ids, so they need a current city. The locale field set here is what BaseActivity compares
 * each screen's resources against.
 */
package ru.yandex.afisha;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.yandex.afisha.data.Cities;
import ru.yandex.afisha.data.City;
import ru.yandex.afisha.db.CacheDB;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.afisha.util.ValueHelper;

public class YAApplication extends ru.yandex.YApplication {
    public static final String CURRENT_CITY = "currentCity";
    public static final String LOCALE_KEY = "locale";

    public static final String IS_LOCALE_SELECTED_BY_USER = "localeSelectedByUser";
    public static final String IS_LOCALE_SUGGESTED = "localeSuggested";

    private static final String FAV = "fav";

    public static final String RU_LOCALE = "ru";
    public static final String UKR_LOCALE = "uk";

    public static final String TRAILERS_LOGIN = "film-trailers";

    public static final String URL_STREAMING_VIDEO = "http://streaming.video.yandex.ru";
    public static final String URL_STATIC_VIDEO = "http://static.video.yandex.ru";

    public static final String FAV_LIST_LAST_CHANGE_TIME = "favLastChange";

    public static final String IS_DETECT_CITY = "autoDetectCity";

    /**
     * Set only in onCreate; until then getResourceString returns an empty string instead of
     * looking anything up.
     */
    private static Context sContext = null;
    /**
     * Screen densityDpi, captured once in onCreate and read by the static isVideoCompatible.
     */
    private static int density;

    private Location location;
    private SharedPreferences mPrefs;
    /**
     * Language the app should run in; null until onCreate, where both branches of the language
     * check assign it.
     */
    private Locale locale = null;

    @Override
    public void onCreate() {
        super.onCreate();

        CacheDB.init(this);

        sContext = getApplicationContext();

        location = new Location(this);

        density = getResources().getDisplayMetrics().densityDpi;

        Counter.initialize(getApplicationContext());
        Counter.sharedInstance().setApiKey(Constants.METRICA_APP_KEY);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getBaseContext().getResources().getConfiguration();
        //default language
        String lang = mPrefs.getString(LOCALE_KEY, RU_LOCALE);
        // The saved language defaults to "ru" when none is stored. If it differs from the
        // configuration's language, setLocale switches resources and saves it; otherwise the
        // configuration's locale is adopted as is.
        if (!config.locale.getLanguage().equals(lang)) {
            setLocale(lang);
        } else {
            locale = config.locale;
        }
    }

    /**
     * Builds a Locale from the language code and makes it the JVM default and the resources
     * configuration (the Configuration object is changed in place). It then saves the code under
     * LOCALE_KEY so onCreate reapplies it on the next launch.
     */
    public void setLocale(String lang) {
        Configuration config = getBaseContext().getResources().getConfiguration();
        locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(LOCALE_KEY, lang);
        editor.commit();
    }

    public void setCurrentCity(int cityGeoId) {
        City currentCity = getCurrentCity();
        // Writes only when the id differs from the resolved current city. If the stored id matches
        // no known city, getCurrentCity is null and the new id is always written.
        if (currentCity == null || cityGeoId != currentCity.getGeoId()) {
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putInt(CURRENT_CITY, cityGeoId);
            editor.commit();
        }
    }

    public void setDetectLocation(boolean isActive){
        SharedPreferences appPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean(IS_DETECT_CITY, isActive);
        editor.commit();
    }

    public boolean isDetectLocationActive() {
        boolean result = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(IS_DETECT_CITY, false);
        // Auto-detection counts as active when the flag was saved true or when the stored city id
        // (default -1) matches no city in the list.
        if(!result){
            result = getCurrentCity() == null;
        }
        return result;
    }

    public int getCityId() {
        // Returns -1 when no city was ever saved.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(CURRENT_CITY, -1);
    }

    public City getCurrentCity() {
        return getCityById(getCityId());
    }

    /**
     * Linear search over Cities.getCitiesList; returns the first city with the matching geo id, or
     * null if none matches.
     */
    public City getCityById(int id) {
        City selectedCity = null;
        for (City city : Cities.getCitiesList(this)) {
            if (city.getGeoId() == id) {
                selectedCity = city;
                break;
            }
        }

        return selectedCity;
    }

    /**
     * Appends to the current city's list, e.g. "12;40" plus 7 becomes "12;40;7". Existing ids are
     * not checked, so adding one twice stores it twice. It also stamps FAV_LIST_LAST_CHANGE_TIME
     * and logs a stats event, and it needs a current city because the key uses its geo id.
     */
    public void addToFavourites(int placeId) {
        SharedPreferences appPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        String values = appPreferences.getString(getPrefNameForCurrentCity(), "");
        SharedPreferences.Editor editor = appPreferences.edit();
        String valuesToSave;
        if (values.length() == 0) {
            valuesToSave = String.valueOf(placeId);
        } else {
            valuesToSave = values + ";" + placeId;
        }
        editor.putString(getPrefNameForCurrentCity(), valuesToSave);
        editor.putLong(FAV_LIST_LAST_CHANGE_TIME, System.currentTimeMillis());
        editor.commit();
        StatUtils.logEvent(getString(R.string.add_cinema_to_favs_event));
    }

    public void removeFromFavourites(int placeId){
        SharedPreferences appPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        String values = appPreferences.getString(getPrefNameForCurrentCity(), "");
        SharedPreferences.Editor editor = appPreferences.edit();
        String valuesToSave = "";

        // Rebuilds the list from every non-empty token whose numeric value differs from placeId,
        // so all copies of it go, e.g. "12;7;40;7" minus 7 gives "12;40".
        String[] ids = values.split(";");
        for (String id : ids) {
            if (id.length() > 0 && Integer.valueOf(id) != placeId) {
                if (valuesToSave.length() != 0) {
                    valuesToSave += ";";
                }
                valuesToSave += id;
            }
        }

        editor.putString(getPrefNameForCurrentCity(), valuesToSave);
        editor.putLong(FAV_LIST_LAST_CHANGE_TIME, System.currentTimeMillis());
        editor.commit();
        StatUtils.logEvent(getString(R.string.remove_cinema_from_favs_event));
    }

    public ArrayList<Integer> getFavouritesIds() {
        SharedPreferences appPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        ArrayList<Integer> favsIds;
        // With no current city there is no key to read, so an empty list is returned without
        // calling getPrefNameForCurrentCity.
        if (getCurrentCity() == null) {
            favsIds = new ArrayList<Integer>();
        } else {
            String ids = appPreferences.getString(getPrefNameForCurrentCity(), "");
            String[] ar = ids.split(";");
            favsIds = new ArrayList<Integer>();
            for (String id : ar) {
                if (id.length() != 0) {
                    favsIds.add(ValueHelper.getInteger(id.trim()));
                }
            }
        }

        return favsIds;
    }

    private String getPrefNameForCurrentCity() {
        // Key is "fav" followed by the geo id, e.g. "fav213" for geo id 213; the current city must
        // not be null here.
        return FAV + getCurrentCity().getGeoId();
    }

    public boolean isPlaceFavourite(int placeId) {
        List<Integer> faves = getFavouritesIds();
        // placeId is autoboxed, so matching uses Integer.equals against the parsed ids.
        return faves.contains(placeId);
    }

    public void setUUID(String uuid) {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putString("uuid", uuid);
        editor.commit();
    }

    public String getUUID() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("uuid", null);
    }

    public void setTimeOffset(int offset) {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putInt("offset", offset);
        editor.commit();
    }

    /**
     * Defaults to 0 when setTimeOffset was never called; getTimeOffsetDependingCalendar passes
     * this value to Utils.getCalendarWithOffset.
     */
    public int getTimeOffset() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("offset", 0);
    }

    public Location getLocation() {
        return location;
    }
    /**
     * Returns calendar for the stored time offset
     */
    public Calendar getTimeOffsetDependingCalendar() {
        int timeOffset = getTimeOffset();
        return Utils.getCalendarWithOffset(timeOffset);
    }

    public static boolean isVideoCompatible() {
        // Video needs API 8 or higher. On API 8 to 10 the screen density must be neither medium
        // nor low; from API 11 any density passes. For example, API 9 on a DENSITY_MEDIUM screen
        // returns false.
        return Build.VERSION.SDK_INT >= 8
                && (Build.VERSION.SDK_INT >= 11 || (density != DisplayMetrics.DENSITY_MEDIUM && density != DisplayMetrics.DENSITY_LOW)
                );
    }

    public static String getResourceString(int id) {
        if (sContext != null)
            return sContext.getString(id);
        else
            return "";
    }

    public boolean isLocaleSelectedByUser() {
        return mPrefs.getBoolean(IS_LOCALE_SELECTED_BY_USER, false);
    }

    public void setLocaleSelectedByUser() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(IS_LOCALE_SELECTED_BY_USER, true);
        editor.commit();
    }

    /**
     * Reads and sets the flag in one call: the first call returns false and stores true, and every
     * later call returns true, so a caller sees false only once.
     */
    public boolean isLocaleSuggested() {
        boolean result = mPrefs.getBoolean(IS_LOCALE_SUGGESTED, false);
        if(!result) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(IS_LOCALE_SUGGESTED, true);
            editor.commit();
        }
        return result;
    }

    public Locale getLocale() {
        return locale;
    }
}
