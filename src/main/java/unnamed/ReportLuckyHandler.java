/*
 * Hands the REPORT extra's values to this package's DELETE_REPORT_URI through update. An intent
 * without that extra does nothing.
 */
package unnamed;

import android.content.ContentValues;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * A report was sent: it is dropped.
 */
public class ReportLuckyHandler extends CauseHandler {
    @Override
    public void handle() {
        ContentValues report = extras.getParcelable("REPORT");
        if (report != null) {
            context.getContentResolver().update(PromoUris.of(YPLContentProvider.DELETE_REPORT_URI, context.getPackageName()), report, null, null);
        }
    }
}
