/*
 * Holds one process-wide SQLiteOpenHelper for the cache database and defines the schema of its
 * single cache table. init creates the instance once; repeat calls are logged and ignored, and
 * getInstance throws IllegalStateException until init has run. Both are synchronized on the class,
 * so concurrent first calls cannot create two helpers.
 */
package ru.yandex.afisha.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.yandex.common.util.Log;

/**
 * Database connection manager.
 * Use {@link CacheDB#getInstance()} in modules.
 * Use {@link CacheDB#init(android.content.Context)}
 */
public class CacheDB {

    public static final String CACHE_TABLE = "CACHE_TABLE";
    public static final String CACHE_ID = "ID";
    public static final String CACHE_SIZE = "SIZE";
    public static final String CACHE_EXPIRE_DATE = "EXPIRE_DATE";
    public static final String CACHE_LAST_TIME_USED = "LAST_TIME_USED";
    public static final String CACHE_CACHE_ID = "CACHE_ID";
    public static final String CACHE_IS_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";

    /**
     * ID is an INTEGER PRIMARY KEY, which SQLite treats as the rowid, while CACHE_ID is a separate
     * text column that CacheDBFacade uses for lookups and deletes; the storage flag is stored as 1
     * or 0.
     */
    private static final String CREATE_CACHE_TABLE_REQUEST = "CREATE TABLE "
            + CACHE_TABLE + " ("
            + CACHE_ID + " INTEGER PRIMARY KEY, "
            + CACHE_SIZE + " INTEGER, "
            + CACHE_EXPIRE_DATE + " INTEGER, "
            + CACHE_LAST_TIME_USED + " INTEGER, "
            + CACHE_CACHE_ID + " TEXT, "
            + CACHE_IS_EXTERNAL_STORAGE + " INTEGER "
            + ");";


    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which here only logs, so the table
     * schema would stay as first created.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "yandex_afisha.db.cache";
    private static CacheDB instance = null;

    private final DatabaseHelper dbhelper;


    /**
     * Create database connection, which is used within the application.
     *
     * @param ctx -- app Context, must not be null
     */
    public static synchronized void init(Context ctx) {
        if (instance != null) {
            Log.i(CacheDB.class.getName(), "DB has been already opened, ignore");
            return;
        }

        instance = new CacheDB(ctx, DATABASE_NAME);
    }

    public static synchronized CacheDB getInstance() {
        if (instance == null) {
            throw new IllegalStateException("init() has not been ever called");
        }

        return instance;
    }

    private CacheDB(Context ctx, String dbName) {
        this.dbhelper = new DatabaseHelper(ctx, dbName);
    }


    /**
     * Closes the helper's open database but leaves the singleton set, so a later init is ignored
     * and getDb reopens the database through the same helper.
     */
    public void close() {
        this.dbhelper.close();
    }

    public SQLiteDatabase getDb() {
        // Opens the database on first use, running onCreate if the file is new, and returns the
        // same open handle on later calls.
        return this.dbhelper.getWritableDatabase();
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) throws SQLException {

            db.execSQL(CREATE_CACHE_TABLE_REQUEST);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
            Log.d("DB", "Old version = " + oldVersion + " new = " + newVersion);
        }
    }
}
