/*
 * Keeps this process's clid data current and serves it to other apps over the IClidService binder.
 * Starts and binds all go through handleCommand. There, an "update" extra refreshes ClidSettings,
 * and an update_preferences action applies a preferences bundle sent by a tracked application.
 * requestClidUpdate binds to the service with that extra, so onBind runs the update. Each command
 * also schedules a DelayedClidTask ten seconds later.
 */
package ru.yandex.common.clid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

import ru.yandex.YApplication;
import ru.yandex.searchlib.notification.NotificationService;

import unnamed.Clid;
import unnamed.ClidPackageTracker;
import unnamed.ClidRegistry;
import unnamed.ClidServiceConnection;
import unnamed.ClidSettings;
import unnamed.DelayedClidTask;
import unnamed.Logger;
import unnamed.PreferencesUpdater;

public class ClidService extends Service
{
    private ClidBinder binder = new ClidBinder(this);
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.d("[YSearch:ClidService]", getPackageName() + " onCreate!");
        
        binder = new ClidBinder(this);
    }
    
    @Override
    public void onDestroy()
    {
        Logger.d("[YSearch:ClidService]", getPackageName() + " onDestroy!");
        
        // The tracker is stopped here, so it stays active only while the service lives.
        ClidPackageTracker.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
        Logger.d("[YSearch:ClidService]", getPackageName() + " ON START SERVICE!");
        handleCommand(intent);
    }

    @Override
    public int  onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.d("[YSearch:ClidService]", getPackageName() + " ON START COMMAND SERVICE!");
        handleCommand(intent);
        // NOT_STICKY: if the process is killed, the system does not restart the service unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void handleCommand(Intent intent)
    {
        Logger.d("[YSearch:ClidService]", getPackageName() + " HANDLE COMMAND SERVICE!");
        
        // Set by requestClidUpdate; a start or bind without it skips the settings refresh.
        if (null != intent && intent.getBooleanExtra("update", false))
        {
            ClidSettings.getInstance().update();
        }
        
        if (null != intent && "ru.yandex.common.clid.update_preferences".equals(intent.getAction()))
        {
            Logger.d("[YSearch:ClidService]", getPackageName() + " START TO UPDATE PREFERENCES! ");

            String preferencesName = intent.getStringExtra("preferences");
            String applicationName = intent.getStringExtra("application");
            Bundle preferences = intent.getBundleExtra("bundle");

            // A preferences bundle is applied only when both name and bundle are present and the
            // sender is a package the tracker knows.
            if (preferencesName != null && preferences != null &&
                    ClidPackageTracker.getInstance().isTracked(applicationName))
            {
                PreferencesUpdater pu = new PreferencesUpdater(this, preferencesName);
                pu.apply(preferences);

                NotificationService.startFromBroadcast();
            }
        }

        // Every command posts its own task, so three quick commands queue three delayed tasks. The
        // Handler uses the looper of the calling thread, which is the main thread for these
        // lifecycle callbacks.
        new Handler().postDelayed(new DelayedClidTask(this), 10000L);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.d("[YSearch:ClidService]", getPackageName() + " onBind: " + intent.getAction());
        handleCommand(intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Logger.d("[YSearch:ClidService]", getPackageName() + " onUnbind: " + intent.getAction());
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Binding rather than starting means onBind, and so handleCommand with the update extra, runs
     * once the service is created.
     */
    public static void requestClidUpdate()
    {
        Context appContext = YApplication.getAppContext();

        Intent i = new Intent(appContext, ClidService.class);
        i.putExtra("update", true);
        i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Пробуем иницировать обновление текущих clid-ов.
        appContext.bindService(i, new ClidServiceConnection(), Context.BIND_AUTO_CREATE);
    }

    /**
     * Remote calls reach getClids on a binder thread. It refreshes settings first, so callers get
     * the registry as rebuilt from current settings.
     */
    public static class ClidBinder extends IClidService.Stub
    {
        public ClidBinder(ClidService srv)
        {
        }
        
        @Override
        public List<Clid> getClids()
        {
            ClidSettings.getInstance().update();
            return ClidRegistry.getInstance().getClids();
        }
    }
}
