/*
 * Builds a report row from an application session and the caller's parameters, then hands it to
 * the reports sync service rather than writing the provider. Each row gets a new random UUID as
 * its id and the current wall-clock time. The action picks the service cause.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yandex.promolib.sync.YPLSynchronizingReportsService;

import java.util.UUID;

/**
 * Turns what an application reports into report rows: the reports service stores each one until
 * it can be sent.
 */
public class ReportManager {

    /** The application paused or started; the other actions come from the applications. */
    public static final int ACTION_PAUSE_OR_STARTED = 4;

    /**
     * volatile, so a shutdown made on one thread is seen by report calls on others; after it every
     * report is dropped.
     */
    private volatile boolean shutdown;


    public void handleReport(AppSession session, Bundle parameters) {
        if (shutdown || session == null) {
            return;
        }
        Context context = PackageUtils.getContext();
        // A missing REPORT_ACTION reads as 0 and takes the unlucky path.
        int action = parameters.getInt("REPORT_ACTION");
        ContentValues report = new ContentValues();
        report.put(ReportsTable.REPORT_ID, UUID.randomUUID().toString());
        report.put(ReportsTable.PACKAGE, session.getPackageName());
        report.put(ReportsTable.CAMPAIGN_ID, parameters.getString("CAMPAIGN_ID"));
        report.put(ReportsTable.ACTION, action);
        report.put(ReportsTable.TIME, System.currentTimeMillis());
        Intent intent = new Intent(context, YPLSynchronizingReportsService.class);
        // Only action 4 maps to CAUSE_REPORT_PAUSE_OR_STARTED; a click with action 2 goes out as
        // CAUSE_REPORT_UNLUCKY.
        intent.putExtra("CAUSE", action == ACTION_PAUSE_OR_STARTED ? "CAUSE_REPORT_PAUSE_OR_STARTED" : "CAUSE_REPORT_UNLUCKY");
        intent.putExtra("REPORT", report);
        context.startService(intent);
    }

    public void shutdown() {
        shutdown = true;
    }
}
