/*
 * Sends this package's provider an update with no values or selection, which turns stored reports
 * ready.
 */
package unnamed;

import com.yandex.promolib.contentprovider.YPLContentProvider;

/**
 * The stored reports may be sent now: they are marked ready.
 */
public class ReportsNeedMarkHandler extends CauseHandler {
    @Override
    public void handle() {
        context.getContentResolver().update(PromoUris.of(YPLContentProvider.MARK_REPORT_READY_URI, context.getPackageName()), null, null, null);
    }
}
