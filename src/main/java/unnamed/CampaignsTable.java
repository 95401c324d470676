/*
 * Defines the campaignsinfo schema and wraps each read and write of it as a static helper on a
 * database the caller passes in. DatabaseHelper.onCreate calls create once, and the other helpers
 * expect the table to exist. Every lookup by id uses the same parameterized selection. Cursors
 * returned by the query methods belong to the caller, who must close them.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Promo campaigns: each has its id, the package that brought it, its content, whether it is still
 * active and how often it was shown.
 */
public final class CampaignsTable {

    public static final String TABLE = "campaignsinfo";
    public static final String CAMPAIGN_ID = "campaign_id";
    public static final String PACKAGE = "package";
    public static final String CONTENT = "content";
    public static final String ACTIVE = "active";
    public static final String EXPOSURE = "exposure";

    /**
     * A selection with one placeholder, so each id is bound as an argument and never spliced into
     * the SQL text.
     */
    private static final String BY_ID = CAMPAIGN_ID + " = ?";

    private CampaignsTable() {
    }

    static void create(SQLiteDatabase db) {
        // New rows start active (1) with an exposure of 0 unless the values say otherwise;
        // campaign_id is the primary key, which is what lets insert replace a duplicate.
        db.execSQL("CREATE TABLE " + TABLE + " (" + CAMPAIGN_ID + " TEXT PRIMARY KEY, " + PACKAGE + " TEXT, "
                + CONTENT + " TEXT, " + ACTIVE + " INTEGER NOT NULL DEFAULT 1, " + EXPOSURE + " INTEGER NOT NULL DEFAULT 0)");
    }

    public static Cursor queryAll(SQLiteDatabase db) {
        return db.query(TABLE, null, null, null, null, null, null);
    }

    public static Cursor queryAllOrdered(SQLiteDatabase db, String sortOrder) {
        return db.query(TABLE, null, null, null, null, null, sortOrder);
    }

    public static Cursor queryById(SQLiteDatabase db, String id) {
        return db.query(TABLE, null, BY_ID, new String[]{id}, null, null, null);
    }

    public static long getSize(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, TABLE);
    }

    /** A campaign that is already stored is replaced. */
    public static void insert(SQLiteDatabase db, ContentValues values) {
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteById(SQLiteDatabase db, String id) {
        db.delete(TABLE, BY_ID, new String[]{id});
    }

    public static void markInactive(SQLiteDatabase db, String id) {
        ContentValues values = new ContentValues();
        values.put(ACTIVE, 0);
        db.update(TABLE, values, BY_ID, new String[]{id});
    }

    public static void increaseExposure(SQLiteDatabase db, String id) {
        // The increment runs inside SQLite, so there is no read-modify-write; an id with no row
        // changes nothing.
        db.execSQL("UPDATE " + TABLE + " SET " + EXPOSURE + " = " + EXPOSURE + " + 1 WHERE " + BY_ID, new Object[]{id});
    }
}
