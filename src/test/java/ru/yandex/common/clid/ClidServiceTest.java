/*
 * Robolectric tests of ClidService and the clid registry. The service is created directly and its
 * binder is queried through the generated IClidService proxy. Preference updates sent to the
 * service are stored only for tracked applications. Package broadcasts are delivered by hand to
 * the receivers registered in the manifest, and the registry must take the clids of another
 * application with the library when it is installed, keep them on replacement and drop them on
 * removal.
 */
package ru.yandex.common.clid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;

import unnamed.Clid;
import unnamed.ClidPackageTracker;
import unnamed.ClidRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClidServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void boundItAnswersTheClidsThroughItsBinder() throws Exception {
        ClidService service = Robolectric.buildService(ClidService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, ClidService.class));
        // The proxy calls through the binder the way a bound client would.
        List<Clid> clids = new IClidService.Stub.Proxy(binder).getClids();
        assertEquals(1, clids.size());
        assertEquals("2051601", ClidRegistry.getInstance().getClid("ru.yandex.searchplugin", ClidRegistry.CLID_TYPE));
        // Besides the clid value, the registry records the app's own package under the second key.
        assertEquals("ru.yandex.afisha", ClidRegistry.getInstance().getClidValue("ru.yandex.searchplugin", ClidRegistry.CLID_KEYS[1]));
    }

    @Test
    public void updatePreferencesOfATrackedApplicationAreStored() {
        ClidService service = Robolectric.buildService(ClidService.class).create().get();
        Bundle preferences = new Bundle();
        preferences.putBoolean("weather", false);
        preferences.putInt("dismiss_count", 2);
        Intent update = new Intent("ru.yandex.common.clid.update_preferences")
                .putExtra("preferences", "searchlib_preferences").putExtra("bundle", preferences);

        // An update that names an untracked application stores nothing.
        service.onStartCommand(new Intent(update).putExtra("application", "com.example.untracked"), 0, 1);
        assertFalse(app.getSharedPreferences("searchlib_preferences", 0).contains("weather"));

        // The same update that names the app's own package writes both values of the bundle into
        // the named preferences file.
        service.onStartCommand(new Intent(update).putExtra("application", "ru.yandex.afisha"), 0, 2);
        assertFalse(app.getSharedPreferences("searchlib_preferences", 0).getBoolean("weather", true));
        assertEquals(2, app.getSharedPreferences("searchlib_preferences", 0).getInt("dismiss_count", 0));
    }

    /**
     * The system's package broadcast, to the receivers that the manifest registers for its action
     * (Robolectric keeps no data scheme of a manifest filter, so it can't match the data itself).
     */
    private void broadcast(String action, String packageName) {
        // Package broadcasts carry the package name in a package: URI.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
        // Runs whatever the receivers posted to the main looper before the caller checks the
        // registry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anApplicationWithTheLibraryJoinsWhenInstalledStaysWhenReplacedAndGoesWhenRemoved() {
        // another application with the library, installed after the start, whose clid service answers
        final String other = "com.example.withlibrary";
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = other;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName service = new ComponentName(other, ClidService.class.getName());
        packages.addServiceIfNotPresent(service);
        // The filter lets the other application's service be found by the action that the tracker
        // binds with.
        packages.addIntentFilterForService(service, new IntentFilter(ClidPackageTracker.CLID_SERVICE_ACTION));
        // Binding to that service returns this stub, whose single clid carries the value "77" and
        // names the other package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ClidPackageTracker.CLID_SERVICE_ACTION).setComponent(service), service, new IClidService.Stub() {
                    @Override
                    public List<Clid> getClids() {
                        return Collections.singletonList(new Clid("ru.yandex.searchplugin", "bar", "77", other, 0));
                    }
                });

        broadcast(Intent.ACTION_PACKAGE_ADDED, other);
        // Once the other application is added, its clid value replaces the app's own for the same
        // key.
        assertEquals("77", ClidRegistry.getInstance().getClid("ru.yandex.searchplugin", ClidRegistry.CLID_TYPE));
        assertEquals(other, ClidRegistry.getInstance().getClidValue("ru.yandex.searchplugin", ClidRegistry.CLID_KEYS[1]));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(19810816, new Notification());
        broadcast(Intent.ACTION_PACKAGE_REPLACED, other);
        // A replaced package clears the notification with this id, and the package stays tracked.
        assertNull(shadowOf(manager).getNotification(19810816));
        assertTrue(ClidPackageTracker.getInstance().isTracked(other));
        // Removing an unrelated package changes nothing.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.unrelated");
        assertEquals(other, ClidRegistry.getInstance().getClidValue("ru.yandex.searchplugin", ClidRegistry.CLID_KEYS[1]));

        packages.deletePackage(other);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, other);
        // Once the tracked package is deleted and removed, the registry falls back to the app's
        // own package.
        assertEquals("ru.yandex.afisha", ClidRegistry.getInstance().getClidValue("ru.yandex.searchplugin", ClidRegistry.CLID_KEYS[1]));
    }
}
