package ru.yandex.common.clid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import unnamed.Clid;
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
        List<Clid> clids = new IClidService$Stub$Proxy(binder).getClids();
        assertEquals(1, clids.size());
        assertEquals("2051601", ClidRegistry.getInstance().getClid("ru.yandex.searchplugin", ClidRegistry.defaultType));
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

        service.onStartCommand(new Intent(update).putExtra("application", "com.example.untracked"), 0, 1);
        assertFalse(app.getSharedPreferences("searchlib_preferences", 0).contains("weather"));

        service.onStartCommand(new Intent(update).putExtra("application", "ru.yandex.afisha"), 0, 2);
        assertFalse(app.getSharedPreferences("searchlib_preferences", 0).getBoolean("weather", true));
        assertEquals(2, app.getSharedPreferences("searchlib_preferences", 0).getInt("dismiss_count", 0));
    }

    @Test
    public void thePackageReceiverRefreshesTheRegistry() {
        ClidRegistry.getInstance().putClids(Collections.singletonList(
                new Clid("ru.yandex.searchplugin", "bar", "77", "com.example.gone", 0)));
        assertEquals("com.example.gone", ClidRegistry.getInstance().getClidValue("ru.yandex.searchplugin", ClidRegistry.CLID_KEYS[1]));
        new ClidBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        assertEquals("ru.yandex.afisha", ClidRegistry.getInstance().getClidValue("ru.yandex.searchplugin", ClidRegistry.CLID_KEYS[1]));

        new ClidBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:ru.yandex.searchplugin")));
        assertTrue(shadowOf(app).getBoundServiceConnections().get(0) instanceof unnamed.ClidServiceConnection);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(19810816, new Notification());
        new ClidBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:ru.yandex.afisha")));
        assertNull(shadowOf(manager).getNotification(19810816));
        assertTrue(ClidRegistry.getInstance().getClids().size() >= 1);
    }
}
