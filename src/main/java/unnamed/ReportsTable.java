/*
 * SQL helpers for the reports table. report_id is the primary key, and ready is an integer flag:
 * markReady sets it to 1 and queryReady filters on it.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reports of what the user did with the campaigns, kept until they are sent. A report is marked
 * ready when it may be sent.
 */
public final class ReportsTable {

    public static final String TABLE = "reports";
    public static final String REPORT_ID = "report_id";
    public static final String PACKAGE = "package";
    public static final String CAMPAIGN_ID = "campaign_id";
    public static final String ACTION = "action";
    public static final String TIME = "time";
    public static final String READY = "ready";

    private ReportsTable() {
    }

    static void create(SQLiteDatabase db) {
        // NOT NULL DEFAULT 0 means a newly inserted report stays not ready until markReady runs.
        db.execSQL("CREATE TABLE " + TABLE + " (" + REPORT_ID + " TEXT PRIMARY KEY, " + PACKAGE + " TEXT, "
                + CAMPAIGN_ID + " TEXT, " + ACTION + " INTEGER, " + TIME + " INTEGER, " + READY + " INTEGER NOT NULL DEFAULT 0)");
    }

    public static Cursor queryAll(SQLiteDatabase db) {
        return db.query(TABLE, null, null, null, null, null, null);
    }

    public static Cursor queryReady(SQLiteDatabase db) {
        // The flag is compared with the text "1". The column's INTEGER affinity converts it, so it
        // matches the stored 1.
        return db.query(TABLE, null, READY + " = ?", new String[]{"1"}, null, null, null);
    }

    public static void insert(SQLiteDatabase db, ContentValues values) {
        // CONFLICT_REPLACE replaces the row with the same report_id. When the values omit ready,
        // the new row takes the default 0 again.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes the report whose id the values hold. */
    public static void delete(SQLiteDatabase db, ContentValues values) {
        db.delete(TABLE, REPORT_ID + " = ?", new String[]{values.getAsString(REPORT_ID)});
    }

    public static void markReady(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(READY, 1);
        // No where clause: every row, even one already ready, is set to 1.
        db.update(TABLE, values, null, null);
    }
}
