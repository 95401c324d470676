/*
 * Static cache for byte arrays and serialized objects. A CacheDBFacade database records each
 * entry's id, size, expiry, last use and storage side, and two CacheContainer instances hold the
 * bytes. A write uses external storage when it is mounted, drops any entry with the same id,
 * evicts when the new size would reach the limit, then saves the file and inserts the row. A read
 * checks expiry, reads from the entry's container and updates the last-used time on a background
 * thread. Reads and writes call cleanUpCache, which at most once per CACHE_CLEAN_UP_PERIOD
 * reconciles rows and files on a low-priority thread.
 */
package ru.yandex.afisha.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import ru.yandex.afisha.Constants;
import ru.yandex.afisha.db.CacheDBFacade;
import ru.yandex.afisha.model.cache.CacheId;
import ru.yandex.afisha.model.cache.CacheItem;
import ru.yandex.common.util.Log;

public class CacheManager {
    private final static String LOG_TAG = CacheManager.class.getName();

    private static final ExternalCacheContainer external = new ExternalCacheContainer();

    private static final InternalCacheContainer internal = new InternalCacheContainer();

    private static CacheDBFacade cacheDBFacade;

    /**
     * Preference key holding the time in milliseconds of the last finished clean-up.
     */
    private static final String LATEST_CLEAN_UP_TIME = "cacheCleanUpTime";

    /**
     * Non-null while a clean-up runs; the running thread sets it back to null as its last step,
     * which lets a later call start another.
     */
    private static volatile Thread cleanUpThread;

    /**
     * Get cache Size. It returns size of the cache only from db, not from cache directory
     *
     * @param context - context
     * @return - cache size from db
     */
    public static long getCacheSize(Context context) {
        // Sums sizes as recorded in the database rows, so files that have no row are not counted.
        return getCacheDBFacade(context).getTotalCacheSize();
    }

    /**
     * Clear All cache
     *
     * @param context
     */
    public static void clearCache(Context context) {
        // Database rows are removed first, then the files in both containers, whether or not they
        // have rows.
        getCacheDBFacade(context).removeAll();
        external.clearCache(context);
        internal.clearCache(context);
    }

    /**
     * Get cache object by id and cache registration
     *
     * @param context
     * @param classType
     * @param item      - id, type id and timelife
     * @return - object from cache or null
     */
    public static <T> T getObjectData(Context context, Class<T> classType, CacheId item) {
        if (classType == null) {
            return null;
        }
        T object = null;
        byte[] data = getByteData(context, item);
        if (data != null) {
            try {
                long start = System.currentTimeMillis();
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
                // Externalizable types are created through their no-argument constructor and
                // filled by readExternal. Other types are kept only when the stored object's class
                // equals classType exactly, so a subclass gives null. Any exception during this
                // gives null rather than an error.
                if (Externalizable.class.isAssignableFrom(classType)) {
                    object = classType.newInstance();
                    ((Externalizable) object).readExternal(ois);
                } else {
                    Object rawObject = ois.readObject();
                    if (rawObject != null && classType.equals(rawObject.getClass())) {
                        object = (T) rawObject;
                    }
                }
                start = System.currentTimeMillis() - start;
                Log.d(LOG_TAG, "getObjectData: deserialize time " + start + " for item " + item);
            } catch (Exception e) {
                object = null;
            }
        }
        // Runs on every lookup, including a miss; it returns at once unless a clean-up is due.
        cleanUpCache(context);
        return object;
    }

    /**
     * Get the byte[] from cache by id and cache registration
     *
     * @param context
     * @param item    - id, type id and timelive
     * @return
     */
    public static byte[] getByteData(Context context, CacheId item) {
        byte[] data = null;
        CacheDBFacade facade;
        // A failure to create the facade is logged and reported as a miss instead of being thrown.
        try {
            facade = getCacheDBFacade(context);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        }
        final CacheItem cacheItem = facade.findItemById(item);


        if (cacheItem != null) {
            // Expiry is inclusive: an expire date equal to the current time already counts as
            // expired, and the row and file are removed before null is returned.
            if (cacheItem.getExpireDate() <= System.currentTimeMillis()) {
                //item is expired
                removeItemFromCache(context, item);
            } else {
                CacheContainer cacheContainer;
                if (cacheItem.isExternalStorage()) {
                    cacheContainer = external;
                } else {
                    cacheContainer = internal;
                }

                // An entry on storage that is not mounted gives null but keeps its row for when
                // the storage returns.
                if (!cacheContainer.isMounted(context)) {
                    Log.d(LOG_TAG, "The item could not be taken because the storage is not mounted." + item);
                } else {
                    data = cacheContainer.readDataFromFile(context, cacheItem.getCacheID());
                    if (data != null) {
                        // The last-used update runs on its own thread for every hit, so the caller
                        // does not wait for the database write.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cacheItem.setLastTimeUsed(System.currentTimeMillis());
                                facade.updateCacheItem(cacheItem);
                            }
                        }).start();
                    }
                }
            }
        }
        return data;
    }

    /**
     * Put the object to cache
     *
     * @param context
     * @param item    - id, type id and timelive
     * @param object  - object which should be put to cache. It must implement Serializable or Externalizable interface
     */
    public static void putDataToCache(Context context, CacheId item, Serializable object) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        ObjectOutputStream stream;
        try {
            stream = new ObjectOutputStream(buffer);
        } catch (IOException e) {
            return;
        }
        try {
            // Mirrors the read side: Externalizable objects write their own fields, and others go
            // through writeObject. Any IOException drops the write without a trace.
            if (object instanceof Externalizable) {
                ((Externalizable) object).writeExternal(stream);
            } else {
                stream.writeObject(object);
            }
            // The flush pushes buffered bytes into the byte buffer before toByteArray reads it.
            stream.flush();
            putDataToCache(context, item, buffer.toByteArray());
        } catch (IOException ignore) {
        }
    }

    /**
     * Put byte[] to cache
     *
     * @param context
     * @param item    - id, type id and timelive
     * @param data    - byte[] data
     */
    public static void putDataToCache(Context context, CacheId item, byte[] data) {
        CacheContainer container;
        // The storage side is fixed at write time and stored in the row as isExternal, so reads
        // and removals go back to the same container.
        boolean isExternal = external.isMounted(context);

        if (isExternal) {
            container = external;
        } else {
            container = internal;
        }

        //item could be already in cache.
        //We should remove it
        removeItemFromCache(context, item);

        long startingSize = data.length;

        // The previous entry has already been removed, so a blob at or above the limit leaves no
        // entry for this id at all. For example, with a limit of 10 MB, a 10 MB blob is not
        // stored.
        if (startingSize >= container.getMaxSize()) {
            Log.d(LOG_TAG, "The item is very large for cache. It will not be stored: " + item.getId());
            return;
        } else {
            CacheDBFacade cacheDBFacade = getCacheDBFacade(context);
            long sizeFromDB = cacheDBFacade.getCacheSize(isExternal);

            // Only the chosen storage side's total counts. For example, with limit 100, used 95, a
            // new item of 10 and removeSize 20, the sum 105 reaches the limit, so max(10, 20) = 20
            // bytes are requested from freeXBytes. This loop only deletes the files of the items
            // returned, and skips those whose storage is unmounted.
            if (startingSize + sizeFromDB >= container.getMaxSize()) {
                // free space
                long freeSize = Math.max(startingSize, container.getRemoveSize());
                List<CacheItem> items = cacheDBFacade.freeXBytes(freeSize, isExternal);
                //traverse items and remove
                for (CacheItem cacheItem : items) {
                    CacheContainer localContainer;
                    if (cacheItem.isExternalStorage()) {
                        localContainer = external;
                    } else {
                        localContainer = internal;
                    }

                    if (localContainer.isMounted(context)) {
                        localContainer.removeFile(context, cacheItem.getCacheID());
                    }
                }
            }

            //save data to cache
            container.saveDataToFile(context, item.getId(), data);

            long currentTime = System.currentTimeMillis();

            CacheItem cacheItem = new CacheItem();
            cacheItem.setCacheID(item.getId());
            // getTimeLife is added to the current time in milliseconds, so both must use the same
            // unit.
            cacheItem.setExpireDate(item.getTimeLife() + currentTime);
            cacheItem.setExternalStorage(isExternal);
            cacheItem.setLastTimeUsed(currentTime);
            cacheItem.setSize(startingSize);

            // The row is inserted only after the file has been saved.
            cacheDBFacade.insert(cacheItem);
            cleanUpCache(context);
        }
    }

    /**
     * Looks the entry up by id; an unknown id gives null, and the removal below then does nothing.
     */
    private static void removeItemFromCache(Context context, CacheId item) {
        CacheDBFacade cacheDBFacade = getCacheDBFacade(context);
        CacheItem cacheItem = cacheDBFacade.findItemById(item);
        removeItemFromCache(context, cacheItem);

    }

    private static void removeItemFromCache(Context context, CacheItem cacheItem) {
        CacheDBFacade cacheDBFacade = getCacheDBFacade(context);
        if (cacheItem != null) {
            // The file is deleted only when the row removal reports success. If its storage is
            // unmounted the file stays, and a later clean-up deletes it as a file without a row.
            if (cacheDBFacade.removeItem(cacheItem)) {
                CacheContainer container;
                if (cacheItem.isExternalStorage()) {
                    container = external;
                } else {
                    container = internal;
                }
                if (container.isMounted(context)) {
                    container.removeFile(context, cacheItem.getCacheID());
                } else {
                    Log.d(LOG_TAG, "The cache item has not been removed because storage is not mounted: " + cacheItem);
                }
            }
        }
    }

    /**
     * Created lazily once and shared; synchronized so concurrent first calls get the same facade.
     * The context of the first call is the one it receives.
     */
    private static synchronized CacheDBFacade getCacheDBFacade(Context context) {
        if (cacheDBFacade == null) {
            cacheDBFacade = new CacheDBFacade(context);
        }
        return cacheDBFacade;
    }

    private static boolean isNeedToCleanUp(Context context) {
        SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(context);
        long latestCleanUpTime = pr.getLong(LATEST_CLEAN_UP_TIME, -1);

        // -1 means no clean-up has ever finished, so one is due at once; otherwise one is due when
        // more than CACHE_CLEAN_UP_PERIOD milliseconds have passed.
        return latestCleanUpTime == -1 || System.currentTimeMillis() - latestCleanUpTime > Constants.CACHE_CLEAN_UP_PERIOD;
    }

    private static void saveCleanUpTime(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(LATEST_CLEAN_UP_TIME, System.currentTimeMillis());
        edit.commit();
    }


    /**
     * Clear the cache
     * 1.Clear cash items from database which are expired or absent in directory
     * 2.Clear directory items which are absent in database
     *
     * @param context
     */
    public static synchronized void cleanUpCache(final Context context) {
        // Synchronized together with the null check, so at most one clean-up thread exists at a
        // time. The time check makes most calls return immediately.
        if (cleanUpThread == null && isNeedToCleanUp(context)) {
            cleanUpThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    CacheDBFacade facade = getCacheDBFacade(context);
                    List<String> internalFiles = internal.getAllFiles(context);
                    List<String> externalFiles = external.getAllFiles(context);
                    List<CacheItem> items = facade.getAllItems();

                    CacheItem cacheItem;
                    for (int i = 0; i < items.size(); i++) {
                        cacheItem = items.get(i);
                        //skip the item if storage is not mounted
                        if (cacheItem.isExternalStorage() && !external.isMounted(context)) {
                            // Rows on unmounted external storage are skipped entirely, so they are
                            // neither expired nor checked against files here.
                            continue;
                        }
                        List<String> whichList;
                        if (cacheItem.isExternalStorage()) {
                            whichList = externalFiles;
                        } else {
                            whichList = internalFiles;
                        }

                        boolean isMet = true;
                        String key = cacheItem.getCacheID();
                        int index = whichList.indexOf(key);
                        if (index == -1) {
                            isMet = false;
                        }

                        if (cacheItem.getExpireDate() <= System.currentTimeMillis() || !isMet) {
                            //item is expired or absent in directory
                            removeItemFromCache(context, cacheItem);
                            // Removing from items shifts the next row into index i, and the i--
                            // keeps the loop from skipping it. A matched file name is also dropped
                            // from its list, so the file pass does not handle it again.
                            items.remove(i);
                            i--;
                            if (isMet) {
                                whichList.remove(index);
                            }
                        }
                    }


                    // After the first pass, items holds only rows that are still valid. Each
                    // directory is then purged of files that have no such row on the same storage
                    // side.
                    cleanUpContainer(context, items, internalFiles, false);
                    cleanUpContainer(context, items, externalFiles, true);

                    // The time is saved and sizes are recalculated before the guard is released,
                    // so a new clean-up cannot start partway through.
                    saveCleanUpTime(context);

                    facade.calculateSizes();
                    cleanUpThread = null;
                }
            });
            cleanUpThread.setPriority(Thread.MIN_PRIORITY);
            cleanUpThread.start();
        }
    }

    /**
     * A file counts as orphaned unless some row has the same id and the same storage flag. For
     * example, an internal file "a" with only an external row "a" is deleted. The cost is files ×
     * rows comparisons.
     */
    private static void cleanUpContainer(Context context, List<CacheItem> items, List<String> whichList, boolean isExternal) {
        for (String toRemove : whichList) {
            boolean isDeleted = true;
            for (CacheItem cacheItem : items) {
                if (cacheItem.isExternalStorage() == isExternal && toRemove.equals(cacheItem.getCacheID())) {
                    isDeleted = false;
                    break;
                }
            }
            if (isDeleted) {
                if (isExternal) {
                    external.removeFile(context, toRemove);
                } else {
                    internal.removeFile(context, toRemove);
                }
            }
        }
    }


}
