/*
 * Derives a cache key from a URL as the given prefix followed by the URL's hashCode, and keeps the
 * caller's time to live unchanged.
 */
package ru.yandex.afisha.model.cache;

public class RequestURL implements CacheId {
    private String cacheID;
    private long timeLife;
    
    public RequestURL(String cachePrefix, String url, long timeLife) {
        this.cacheID = cachePrefix + url.hashCode();
        this.timeLife = timeLife;
    }

    @Override
    public String getId() {
        return cacheID;
    }

    @Override
    public long getTimeLife() {
        return timeLife;
    }
}
