/*
 * Base for table access over SQLite: subclasses name the table, columns and key column and convert
 * between rows and objects, while this class runs the insert and query loops. The database handle
 * is fetched once from the CacheDB singleton in the constructor, so CacheDB.init must already have
 * run or construction throws IllegalStateException.
 */
package ru.yandex.afisha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.afisha.model.Identifiable;
import ru.yandex.common.util.Log;

public abstract class AbstractFacade<T> {
    private static final String LOG_TAG = AbstractFacade.class.getName();
    private final SQLiteDatabase db;
    private Context context;

    protected AbstractFacade(Context context) {
        db = CacheDB.getInstance().getDb();
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected SQLiteDatabase getDb() {
        return db;
    }

    public Long insert(T object) {
        Long id;
        ContentValues values = createContentValues(object);

        // From API 8 on, a row that conflicts on a unique key is replaced in one call; older
        // versions try an update by key first and fall back to a plain insert.
        if (Build.VERSION.SDK_INT >= 8) { // insert or replace
            id = getDb().insertWithOnConflict(getTableName(), null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // Without an id there is no key to match, so -1 sends the object straight to the
            // insert below.
            if (!(object instanceof Identifiable)) {
                id = -1L;
            } else {
                // Here id holds the number of updated rows, not a row id, so a successful update
                // returns that count, for example 1.
                id = (long) getDb().update(getTableName(), values, getKeyColumnName() + "=?",
                        new String[]{String.valueOf(((Identifiable) object).getId())});
            }
            if (id <= 0) {
                id = getDb().insert(getTableName(), null, values);
            }
        }
        return id;
    }

    protected abstract String getTableName();

    protected abstract String[] getColumns();

    protected abstract T createInstance(Cursor cursor);

    protected abstract ContentValues createContentValues(T object);

    protected abstract String getKeyColumnName();


    public List<T> getRecords(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<T> result;
        final Cursor cursor = db.query(getTableName(), getColumns(), selection, selectionArgs, null, null, orderBy, limit);
        result = null;

        if (cursor.getCount() > 0) {
            Log.d(LOG_TAG, "cursor.getCount() : " + cursor.getCount());
            if (cursor.moveToFirst()) {
                result = new ArrayList<T>(cursor.getCount());
                do {
                    result.add(createInstance(cursor));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        // An empty cursor, or one that cannot move to its first row, leaves result null, so this
        // turns it into an empty list and callers never get null.
        if (result == null) {
            result = new ArrayList<T>(0);
        }

        return result;
    }
}
