/*
 * Records cached entries in CACHE_TABLE and keeps running byte totals for internal and external
 * storage. The totals are read from SUM queries on construction and by calculateSizes, and
 * adjusted by insert and removeItem. Lookups and deletes go by the text cache id, while inserts
 * replace rows by the numeric ID. freeXBytes deletes expired items, then least recently used ones,
 * and returns what it removed.
 */
package ru.yandex.afisha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import ru.yandex.afisha.model.cache.CacheId;
import ru.yandex.afisha.model.cache.CacheItem;

public class CacheDBFacade extends AbstractFacade<CacheItem> {
    private long sizeInternal;
    private long sizeExternal;

    public CacheDBFacade(Context context) {
        super(context);

        calculateSizes();
    }

    /**
     * Sums SIZE over rows whose storage flag is 1 for external or 0 for internal; the result stays
     * 0 if the cursor has no row.
     */
    private long getCurrentSize(boolean isExternal) {
        long sizeResult = 0;
        Cursor cursor = getDb().query(CacheDB.CACHE_TABLE, new String[]{"SUM(" + CacheDB.CACHE_SIZE + ")"},
                CacheDB.CACHE_IS_EXTERNAL_STORAGE + "=?", new String[]{isExternal ? "1" : "0"},
                null, null, null);
        if (cursor.moveToFirst()) {
            sizeResult = cursor.getLong(0);
        }
        cursor.close();

        return sizeResult;
    }


    @Override
    protected String getTableName() {
        return CacheDB.CACHE_TABLE;
    }

    @Override
    protected String[] getColumns() {
        return new String[]{CacheDB.CACHE_ID, CacheDB.CACHE_SIZE, CacheDB.CACHE_EXPIRE_DATE, CacheDB.CACHE_LAST_TIME_USED,
                CacheDB.CACHE_CACHE_ID, CacheDB.CACHE_IS_EXTERNAL_STORAGE};
    }

    @Override
    protected CacheItem createInstance(Cursor cursor) {
        CacheItem cacheItem = new CacheItem();
        cacheItem.setId(cursor.getLong(cursor.getColumnIndexOrThrow(CacheDB.CACHE_ID)));
        cacheItem.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(CacheDB.CACHE_SIZE)));
        cacheItem.setExpireDate(cursor.getLong(cursor.getColumnIndexOrThrow(CacheDB.CACHE_EXPIRE_DATE)));
        cacheItem.setLastTimeUsed(cursor.getLong(cursor.getColumnIndexOrThrow(CacheDB.CACHE_LAST_TIME_USED)));
        cacheItem.setCacheID(cursor.getString(cursor.getColumnIndexOrThrow(CacheDB.CACHE_CACHE_ID)));
        // createContentValues writes the flag as 1 or 0, and any stored value other than 1 reads
        // back as internal.
        cacheItem.setExternalStorage(cursor.getInt(cursor.getColumnIndexOrThrow(CacheDB.CACHE_IS_EXTERNAL_STORAGE)) == 1);
        return cacheItem;
    }

    @Override
    protected ContentValues createContentValues(CacheItem object) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CacheDB.CACHE_ID, object.getId());
        contentValues.put(CacheDB.CACHE_SIZE, object.getSize());
        contentValues.put(CacheDB.CACHE_EXPIRE_DATE, object.getExpireDate());
        contentValues.put(CacheDB.CACHE_LAST_TIME_USED, object.getLastTimeUsed());
        contentValues.put(CacheDB.CACHE_CACHE_ID, object.getCacheID());
        contentValues.put(CacheDB.CACHE_IS_EXTERNAL_STORAGE, object.isExternalStorage() ? 1 : 0);
        return contentValues;
    }

    @Override
    protected String getKeyColumnName() {
        return CacheDB.CACHE_ID;
    }

    /**
     * Matches on the text cache id, not the numeric ID, and returns the first match or null.
     */
    public CacheItem findItemById(CacheId cacheId) {
        CacheItem result = null;
        List<CacheItem> items = this.getRecords(CacheDB.CACHE_CACHE_ID + "=?", new String[]{cacheId.getId()}, null, null);
        if (!items.isEmpty()) {
            result = items.get(0);
        }

        return result;
    }

    /**
     * Calls the base insert directly, so the row is written without adding its size to the running
     * totals.
     */
    public void updateCacheItem(CacheItem cacheItem) {
        super.insert(cacheItem);
    }


    /**
     * The matching total drops by the item's own size only when a row was deleted, so removing an
     * absent item changes nothing.
     */
    public boolean removeItem(CacheItem cacheItem) {
        int rowsDeleted = getDb().delete(getTableName(), CacheDB.CACHE_CACHE_ID + "=?", new String[]{cacheItem.getCacheID()});
        if (rowsDeleted > 0) {
            if (cacheItem.isExternalStorage()) {
                sizeExternal -= cacheItem.getSize();
            } else {
                sizeInternal -= cacheItem.getSize();
            }
        }

        return rowsDeleted > 0;
    }

    /**
     * The size is added whether the row was new or replaced an existing one; calculateSizes
     * re-reads the actual sums.
     */
    @Override
    public Long insert(CacheItem cacheItem) {
        Long ID = super.insert(cacheItem);
        if (cacheItem.isExternalStorage()) {
            sizeExternal += cacheItem.getSize();
        } else {
            sizeInternal += cacheItem.getSize();
        }

        return ID;
    }


    public void removeAll() {
        int rowsDeleted = getDb().delete(CacheDB.CACHE_TABLE, null, null);
        if (rowsDeleted > 0) {
            sizeExternal = 0;
            sizeInternal = 0;
        }
    }


    /**
     * Re-queries both sums first, whereas getCacheSize returns the running value without touching
     * the database.
     */
    public long getTotalCacheSize() {
        calculateSizes();

        return sizeInternal + sizeExternal;
    }

    public long getCacheSize(boolean external) {
        return external ? sizeExternal : sizeInternal;
    }


    /**
     * Example: asked for 100 bytes with expired items of 30 and 20, 50 remain; unexpired items of
     * 40 and 25, oldest used first, bring it to 10 and then -15, where the loop stops, so four
     * items are deleted and returned.
     */
    public List<CacheItem> freeXBytes(long removeSize, boolean external) {
        // One timestamp serves both queries, so each row is either expired or not and none is
        // picked twice.
        String now = String.valueOf(System.currentTimeMillis());
        List<CacheItem> result = getRecords(CacheDB.CACHE_EXPIRE_DATE + " <=? AND " + CacheDB.CACHE_IS_EXTERNAL_STORAGE + " =? ",
                new String[]{now, external ? "1" : "0"}, null, null);

        // Every expired item is taken whatever the requested amount; its size counts toward that
        // amount.
        for (CacheItem cacheItem : result) {
            removeSize -= cacheItem.getSize();
        }

        if (removeSize > 0) {
            // Ordered by LAST_TIME_USED, oldest first, without the expired items already listed.
            Cursor cursor = getDb().query(getTableName(), getColumns(), CacheDB.CACHE_IS_EXTERNAL_STORAGE + "=? AND " + CacheDB.CACHE_EXPIRE_DATE + " >?",
                    new String[]{external ? "1" : "0", now},
                    null, null, CacheDB.CACHE_LAST_TIME_USED);
            // Takes at least one item when any exist and stops once the requested amount is
            // covered.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CacheItem cacheItem = createInstance(cursor);
                    result.add(cacheItem);
                    removeSize -= cacheItem.getSize();
                } while (cursor.moveToNext() && removeSize > 0);
            }
            cursor.close();
        }

        for (CacheItem cacheItem : result) {
            removeItem(cacheItem);
        }

        // removeItem has already adjusted the totals, but they are re-read from the table so they
        // match what is stored.
        calculateSizes();

        return result;
    }

    public void calculateSizes() {
        sizeInternal = getCurrentSize(false);
        sizeExternal = getCurrentSize(true);
    }

    public List<CacheItem> getAllItems() {
        return getRecords("", new String[0], null, null);
    }

}
