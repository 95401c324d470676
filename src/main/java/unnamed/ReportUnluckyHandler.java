/*
 * Passes the REPORT extra's values to this package's UPDATE_REPORT_URI through update. The row is
 * matched by report_id. An intent without the extra writes nothing.
 */
package unnamed;

import android.content.ContentValues;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * A report is not sent yet: it is stored, replacing an earlier copy, to be sent later.
 */
public class ReportUnluckyHandler extends CauseHandler {
    @Override
    public void handle() {
        ContentValues report = extras.getParcelable("REPORT");
        if (report != null) {
            context.getContentResolver().update(PromoUris.of(YPLContentProvider.UPDATE_REPORT_URI, context.getPackageName()), report, null, null);
        }
    }
}
