package ru.yandex.afisha;

/**
 * common constants used in project
 *
 * !!! Don't use namings like SHARED_*, CONSTANT_*, static/final attributes and so on.
 * If you need some prefix - place it in the suffix of the name
 */
public interface Constants {
    /**
     * common caching time
     */
    long CACHE_TIME_LIFE_COMMON = 4 * 60 * 60 * 1000; // 4 hours
    /**
     * images caching time
     */
    long CACHE_TIME_LIFE_IMAGES = CACHE_TIME_LIFE_COMMON * 6 * 30; // 30 days
    /**
     * cities caching time
     */
    long CACHE_TIME_LIFE_CITIES = CACHE_TIME_LIFE_COMMON * 6 * 186; // 186 days
    /**
     * caching time for detected location
     */
    long CACHE_TIME_LIFE_LOCATION = 300000;
    /**
     * the period of cache output size checking
     */
    long CACHE_CLEAN_UP_PERIOD = 3 * 5 * 60 * 1000; // 15 minutes

    /**
     * table update wait time checking.
     */
    int SERVICE_API_REQUEST_TIMEOUT = 5 * 1000; // 5 sec

    /**
     * table update data wait time checking.
     */
    int SERVICE_API_REQUEST_DATA_TIMEOUT = 1 * 60 * 1000; // 1 minutes

    /**
     * key for Metrica API
     */
    String METRICA_APP_KEY = "YOUR_METRICA_APP_KEY";

    /**
     * id for Flurry analitics system
     */
    String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
}
