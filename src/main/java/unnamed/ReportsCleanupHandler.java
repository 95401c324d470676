/*
 * Queries this package's REPORTS_READY_URI and sends each row, as ContentValues, to
 * DELETE_REPORT_URI. Reports not yet marked ready survive the cleanup.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * The reports that were ready to be sent are dropped.
 */
public class ReportsCleanupHandler extends CauseHandler {
    @Override
    public void handle() {
        String own = context.getPackageName();
        Cursor ready = context.getContentResolver().query(PromoUris.of(YPLContentProvider.REPORTS_READY_URI, own), null, null, null, null);
        // A null cursor leaves every report in place.
        if (ready == null) {
            return;
        }
        while (ready.moveToNext()) {
            ContentValues report = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(ready, report);
            context.getContentResolver().update(PromoUris.of(YPLContentProvider.DELETE_REPORT_URI, own), report, null, null);
        }
        ready.close();
    }
}
