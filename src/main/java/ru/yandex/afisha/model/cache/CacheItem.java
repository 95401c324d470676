/*
 * Holds the bookkeeping for one cached object, with a Long identity inherited from Entity: its
 * size, expiry time, last time of use, cache key and whether the data sits in external storage.
 * Each of these five fields has a plain setter with no checks, so unset fields keep Java's
 * defaults of zero, false or null.
 */
package ru.yandex.afisha.model.cache;

import ru.yandex.afisha.model.Entity;

public class CacheItem extends Entity<Long> {
	private static final long serialVersionUID = 1L;
	private long size;
    private long expireDate;
    private long lastTimeUsed;
    private String cacheID;
    private boolean externalStorage;

    /**
     * @return размер сохраняемого объекта
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return дата протухания объекта в кеше
     */
    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public String getCacheID() {
        return cacheID;
    }

    public void setCacheID(String cacheID) {
        this.cacheID = cacheID;
    }

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	@Override
	public String toString() {
		// Wraps cacheID in single quotes so an empty key still shows as '' and a null key prints
		// as 'null'; the identity inherited from Entity is not part of the output.
		final StringBuilder sb = new StringBuilder();
		sb.append("CacheItem");
		sb.append("{size=").append(size);
		sb.append(", expireDate=").append(expireDate);
		sb.append(", lastTimeUsed=").append(lastTimeUsed);
		sb.append(", cacheID='").append(cacheID).append('\'');
		sb.append(", externalStorage=").append(externalStorage);
		sb.append('}');
		return sb.toString();
	}
}
