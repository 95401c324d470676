/*
 * Contract for one storage area that holds cached byte arrays keyed by string, with save, read,
 * list, remove and clear operations and a mount check. It also exposes two sizes: CacheManager
 * treats getMaxSize as the ceiling and getRemoveSize as the least amount to free when a write
 * would reach that ceiling.
 */
package ru.yandex.afisha.cache;

import android.content.Context;

import java.util.List;

public interface CacheContainer {

    public final static String CACHE_DIRECTORY = "ya_cache";

    public void saveDataToFile(Context context, String key, byte[] data);

    public byte[] readDataFromFile(Context context, String key);

    public List<String> getAllFiles(Context context);

    public boolean clearCache(Context context);

    public boolean isMounted(Context context);

    public boolean removeFile(Context context, String key);

    public long getMaxSize();

    public long getRemoveSize();

}
