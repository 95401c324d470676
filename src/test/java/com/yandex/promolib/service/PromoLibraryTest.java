/*
 * Robolectric tests that drive the promo library through its outside surfaces: the provider URIs
 * under this application's authority, the YPLService binder, the cause dispatch of the intent
 * services, the package-added receiver and the analytics providers. Helpers build campaign and
 * report rows, count the rows at a path, and read one int column of a path's first row. Each test
 * runs against its own database.
 */
package com.yandex.promolib.service;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.promolib.sync.YPLBackupDataService;
import com.yandex.promolib.sync.YPLSyncReceiver;
import com.yandex.promolib.sync.YPLSynchronizingAdsService;
import com.yandex.promolib.sync.YPLSynchronizingReportsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoLibraryTest {

    /**
     * Every path is appended to this authority of the application under test.
     */
    private static final String BASE = "content://ru.yandex.afisha.YPLContentProvider/";

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // the database of this test's fresh install, not of an earlier test in this process
        java.lang.reflect.Field helper = unnamed.DatabaseHelper.class.getDeclaredField("instance");
        // setAccessible lifts Java access checks. Passing null as the target works because the
        // field is static.
        helper.setAccessible(true);
        helper.set(null, null);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * campaign_id is the key that the per-item URIs end with, e.g. campaignsinfo/c1 reads this row
     * back.
     */
    private static ContentValues campaign(String id, String content) {
        ContentValues values = new ContentValues();
        values.put("campaign_id", id);
        values.put("package", "ru.yandex.afisha");
        values.put("content", content);
        return values;
    }

    /**
     * All reports share campaign c1 and have no package or time; only report_id and action differ.
     */
    private static ContentValues report(String id, int action) {
        ContentValues values = new ContentValues();
        values.put("report_id", id);
        values.put("campaign_id", "c1");
        values.put("action", action);
        return values;
    }

    private int count(String path) {
        Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null);
        // A null cursor would throw here, so the path must be one the provider answers.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private int intColumn(String path, String column) {
        Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null);
        // Fails the test if the path returns no row; getColumnIndexOrThrow also fails it when the
        // column is absent.
        assertTrue(cursor.moveToFirst());
        int value = cursor.getInt(cursor.getColumnIndexOrThrow(column));
        cursor.close();
        return value;
    }

    @Test
    public void theProviderKeepsCampaignsAndReports() {
        // One campaign goes in through the plain path and one through _NEW_ITEM; both land in the
        // same table.
        resolver.insert(Uri.parse(BASE + "campaignsinfo"), campaign("c2", "second"));
        resolver.insert(Uri.parse(BASE + "campaignsinfo_NEW_ITEM"), campaign("c1", "first"));
        // Sorting by campaign_id puts c1 first, although it was inserted second.
        Cursor ordered = resolver.query(Uri.parse(BASE + "campaignsinfo"), null, null, null, "campaign_id");
        assertTrue(ordered.moveToFirst());
        assertEquals("c1", ordered.getString(ordered.getColumnIndex("campaign_id")));
        ordered.close();
        // CAMPAIGNS_SIZE returns the campaign count, here 2, in column campaigns_dir_size.
        assertEquals(2, intColumn("CAMPAIGNS_SIZE", "campaigns_dir_size"));
        // LIB_VERSION returns one row with the version text in column 0 and the number 1 in column
        // 1.
        Cursor version = resolver.query(Uri.parse(BASE + "LIB_VERSION"), null, null, null, null);
        assertTrue(version.moveToFirst());
        assertEquals("1.0", version.getString(0));
        assertEquals(1, version.getInt(1));

        // Two increments give c1 exposure 2. The inactive call sets only c1's active to 0, and c2
        // stays 1.
        resolver.update(Uri.parse(BASE + "campaignsinfoINCREASE_EXPOSURE/c1"), null, null, null);
        resolver.update(Uri.parse(BASE + "campaignsinfoINCREASE_EXPOSURE/c1"), null, null, null);
        resolver.update(Uri.parse(BASE + "campaignsinfo_INACTIVE/c1"), null, null, null);
        assertEquals(2, intColumn("campaignsinfo/c1", "exposure"));
        assertEquals(0, intColumn("campaignsinfo/c1", "active"));
        assertEquals(1, intColumn("campaignsinfo/c2", "active"));
        resolver.delete(Uri.parse(BASE + "campaignsinfo_DELETE_ITEM/c2"), null, null);
        // After the delete, the item path returns an empty cursor, not null.
        assertEquals(0, count("campaignsinfo/c2"));

        resolver.insert(Uri.parse(BASE + "reports"), report("r1", 1));
        resolver.insert(Uri.parse(BASE + "reports"), report("r2", 2));
        // r2 is stored with action 2 and then replaced with action 3, so the count stays 2.
        resolver.update(Uri.parse(BASE + "reports_UPDATE_ITEM"), report("r2", 3), null, null);
        assertEquals(2, count("reports"));
        // New reports are not ready; MARK_READY then turns both ready.
        assertEquals(0, count("reports_READY"));
        resolver.update(Uri.parse(BASE + "reports_MARK_READY"), null, null, null);
        assertEquals(2, count("reports_READY"));
        // Deletion goes through update with the report's values; r2 remains, with its action 3.
        resolver.update(Uri.parse(BASE + "reports_DELETE_ITEM"), report("r1", 1), null, null);
        assertEquals(1, count("reports"));
        assertEquals(3, intColumn("reports", "action"));

        try {
            // delete on the plain reports path is no supported route: the provider throws
            // UnsupportedOperationException, whose message contains Unknown URI.
            resolver.delete(Uri.parse(BASE + "reports"), null, null);
            fail("an unknown URI is refused");
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().contains("Unknown URI"));
        }
    }

    @Test
    public void theServiceKeepsOneSessionPerApplicationAndHandsReportsOn() throws Exception {
        // Maps uid 10101 to com.example.one, so binder calls made with that calling uid are tied
        // to that package.
        shadowOf(app.getPackageManager()).setPackagesForUid(10101, "com.example.one");
        YPLService service = Robolectric.buildService(YPLService.class).create().get();
        IYPLService.Stub binder = (IYPLService.Stub) service.onBind(new Intent(app, YPLService.class));
        final Bundle[] synced = new Bundle[1];
        Bundle parameters = new Bundle();
        // With a null handler, onReceiveResult runs inside send, so synced[0] is set before
        // startUp returns.
        parameters.putParcelable("RESULT_RECEIVER_OBJ", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                synced[0] = resultData;
            }
        });

        // The first queued started service is YPLService itself.
        assertEquals(YPLService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowBinder.setCallingUid(10101);
        // startUp queues two services in this order: the pause-or-started report with action 4 for
        // com.example.one, then the mark-ready request. The sync result also names
        // com.example.one.
        binder.startUp(null, parameters);
        Intent stored = shadowOf(app).getNextStartedService();
        assertEquals(YPLSynchronizingReportsService.class.getName(), stored.getComponent().getClassName());
        assertEquals("CAUSE_REPORT_PAUSE_OR_STARTED", stored.getStringExtra("CAUSE"));
        ContentValues startReport = stored.getParcelableExtra("REPORT");
        assertEquals("com.example.one", startReport.getAsString("package"));
        assertEquals(4, startReport.getAsInteger("action").intValue());
        assertEquals("CAUSE_REPORTS_NEED_MARK", shadowOf(app).getNextStartedService().getStringExtra("CAUSE"));
        assertEquals("com.example.one", synced[0].getString("package"));

        Bundle clicked = new Bundle();
        // Action 2 is not 4, so the report goes out as CAUSE_REPORT_UNLUCKY, with campaign c9.
        clicked.putInt("REPORT_ACTION", 2);
        clicked.putString("CAMPAIGN_ID", "c9");
        binder.report(null, clicked);
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals("CAUSE_REPORT_UNLUCKY", report.getStringExtra("CAUSE"));
        assertEquals("c9", ((ContentValues) report.getParcelableExtra("REPORT")).getAsString("campaign_id"));
        // The same uid reuses its session; a call from uid 10102 adds a second one.
        assertEquals(1, service.sessions.size());
        shadowOf(app.getPackageManager()).setPackagesForUid(10102, "com.example.two");
        ShadowBinder.setCallingUid(10102);
        binder.report(null, clicked);
        assertEquals(2, service.sessions.size());

        service.onUnbind(new Intent().setData(Uri.parse("promolib://com.example.one")));
        assertEquals(1, service.sessions.size());
        assertEquals("com.example.two", service.sessions.valueAt(0).getPackageName());
    }

    private static void handle(android.app.IntentService service, Intent intent) throws Exception {
        // Calling onHandleIntent through reflection runs the cause synchronously on the test
        // thread, bypassing the IntentService worker.
        java.lang.reflect.Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    @Test
    public void syncServicesApplyTheirCauseToTheProviderRows() throws Exception {
        YPLSynchronizingAdsService ads = Robolectric.buildService(YPLSynchronizingAdsService.class).create().get();
        ArrayList<ContentValues> campaigns = new ArrayList<ContentValues>();
        campaigns.add(campaign("c5", "new"));
        // Campaign c5 is stored. A popped banner raises its exposure to 1, and an inactive banner
        // sets active to 0.
        handle(ads, new Intent().putExtra("CAUSE", "CAUSE_NEW_CAMPAIGNS").putParcelableArrayListExtra("CAMPAIGNS", campaigns));
        handle(ads, new Intent().putExtra("CAUSE", "CAUSE_BANNER_POPPED").putExtra("CAMPAIGN_ID", "c5"));
        assertEquals(1, intColumn("campaignsinfo/c5", "exposure"));
        handle(ads, new Intent().putExtra("CAUSE", "CAUSE_BANNER_INACTIVE").putExtra("CAMPAIGN_ID", "c5"));
        assertEquals(0, intColumn("campaignsinfo/c5", "active"));
        // An unknown cause and an intent with no cause change nothing: c5 is still the only
        // campaign.
        handle(ads, new Intent().putExtra("CAUSE", "CAUSE_UNKNOWN").putExtra("CAMPAIGN_ID", "c5"));
        handle(ads, new Intent());
        assertEquals(1, count("campaignsinfo"));
        // A reacted banner removes the campaign entirely.
        handle(ads, new Intent().putExtra("CAUSE", "CAUSE_BANNER_REACTED").putExtra("CAMPAIGN_ID", "c5"));
        assertEquals(0, count("campaignsinfo"));

        YPLSynchronizingReportsService reports = Robolectric.buildService(YPLSynchronizingReportsService.class).create().get();
        // r7 (unlucky) and r8 (pause or started) are both stored and then marked ready.
        handle(reports, new Intent().putExtra("CAUSE", "CAUSE_REPORT_UNLUCKY").putExtra("REPORT", report("r7", 2)));
        handle(reports, new Intent().putExtra("CAUSE", "CAUSE_REPORT_PAUSE_OR_STARTED").putExtra("REPORT", report("r8", 4)));
        handle(reports, new Intent().putExtra("CAUSE", "CAUSE_REPORTS_NEED_MARK"));
        assertEquals(2, count("reports_READY"));
        // CAUSE_REPORT_LUCKY without a REPORT extra deletes nothing; with r7 it deletes only r7.
        handle(reports, new Intent().putExtra("CAUSE", "CAUSE_REPORT_LUCKY"));
        assertEquals(2, count("reports"));
        handle(reports, new Intent().putExtra("CAUSE", "CAUSE_REPORT_LUCKY").putExtra("REPORT", report("r7", 2)));
        assertEquals(1, count("reports"));
        // The cleanup cause drops every ready report, here r8, which leaves the table empty.
        handle(Robolectric.buildService(com.yandex.promolib.sync.YPLCleanupAdsService.class).create().get(),
                new Intent().putExtra("CAUSE", "CAUSE_REPORTS_NEED_CLEANUP"));
        assertEquals(0, count("reports"));
    }

    @Test
    public void theReceiverStartsTheBackupOfAHostThisApplicationOwns() throws Exception {
        // A fake package counts as a host because its provider authority is its name plus
        // .YPLContentProvider. Its first install time lies one second in the future.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.promohost";
        other.firstInstallTime = System.currentTimeMillis() + 1000;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.example.promohost.YPLContentProvider";
        provider.packageName = other.packageName;
        provider.name = "Provider";
        other.providers = new ProviderInfo[]{provider};
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.promohost"));
        // The added host starts YPLBackupDataService, with the host as SYNC_DATA, this application
        // as SYNC_FROM_PKG and the broadcast action as CAUSE.
        new YPLSyncReceiver().onReceive(app, added);
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals(YPLBackupDataService.class.getName(), backup.getComponent().getClassName());
        assertEquals("com.example.promohost", backup.getStringExtra("SYNC_DATA"));
        assertEquals("ru.yandex.afisha", backup.getStringExtra("SYNC_FROM_PKG"));
        assertEquals(Intent.ACTION_PACKAGE_ADDED, backup.getStringExtra("CAUSE"));

        // Neither a package without a library provider nor a broadcast that already carries
        // SYNC_FROM_PKG starts a service, so the queue is empty.
        new YPLSyncReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.plain")));
        new YPLSyncReceiver().onReceive(app, new Intent(added).putExtra("SYNC_FROM_PKG", "ru.yandex.afisha"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theAnalyticsProvidersStartWithTheApplication() {
        // Both analytics authorities resolve. Querying an arbitrary path of the first returns
        // null, while a client for the second can still be acquired.
        assertNotNull(app.getPackageManager().resolveContentProvider("ru.yandex.afisha.MetricaContentProvider", 0));
        assertNotNull(app.getPackageManager().resolveContentProvider("ru.yandex.afisha.metrica.provider", 0));
        assertNull(resolver.query(Uri.parse("content://ru.yandex.afisha.MetricaContentProvider/x"), null, null, null, null));
        assertFalse(resolver.acquireContentProviderClient("ru.yandex.afisha.metrica.provider") == null);
    }
}
