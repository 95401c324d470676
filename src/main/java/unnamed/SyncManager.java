/*
 * startSync first asks the reports service to mark the stored reports ready. If a result receiver
 * is set, it then reads the campaign count from this package's provider and sends it, with the
 * session's package, as RESULT_SYNCED. After shutdown, or with no session, nothing happens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.promolib.contentprovider.YPLContentProvider;
import com.yandex.promolib.sync.YPLSynchronizingReportsService;

/**
 * Brings an application's session up to date with the library's data: its stored reports are
 * marked ready to be sent, and the application hears how many campaigns are stored. Fetching
 * campaigns from the ad server is not part of this build.
 */
public class SyncManager {

    public static final int RESULT_SYNCED = 0;

    /**
     * Set this before startSync; while it is null, a sync only starts the marking service.
     */
    private ResultReceiver resultReceiver;
    /**
     * volatile, so a shutdown on one thread stops later syncs on others.
     */
    private volatile boolean shutdown;


    public void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void startSync(AppSession session) {
        if (shutdown || session == null) {
            return;
        }
        Context context = PackageUtils.getContext();
        // startService runs asynchronously, so the count below does not wait for the reports to be
        // marked.
        context.startService(new Intent(context, YPLSynchronizingReportsService.class).putExtra("CAUSE", "CAUSE_REPORTS_NEED_MARK"));
        if (resultReceiver != null) {
            Uri size = PromoUris.of(YPLContentProvider.CAMPAIGNS_SIZE_URI, context.getPackageName());
            Cursor cursor = context.getContentResolver().query(size, null, null, null, null);
            Bundle result = new Bundle();
            // With no cursor or no row, the result lacks campaigns_dir_size and carries only
            // package; the receiver still gets RESULT_SYNCED.
            if (cursor != null && cursor.moveToFirst()) {
                // The count is the first column of the first row, e.g. 2 after two campaigns are
                // stored.
                result.putLong("campaigns_dir_size", cursor.getLong(0));
                cursor.close();
            }
            result.putString("package", session.getPackageName());
            resultReceiver.send(RESULT_SYNCED, result);
        }
    }

    public void shutdown() {
        shutdown = true;
    }
}
