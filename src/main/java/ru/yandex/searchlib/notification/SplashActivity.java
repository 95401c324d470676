/*
 * Shows a full-screen splash, reports its display to Statistics, and picks one of two button
 * layouts from the application's meta-data. In mode 1 the notification bar is made visible and
 * restarted at once. Any other value shows the second button set and leaves that choice to the
 * click listeners. Back presses are recorded in statistics before normal key handling runs.
 */
package ru.yandex.searchlib.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import ru.yandex.YApplication;

import unnamed.CancelClickListener;
import unnamed.LaterClickListener;
import unnamed.Layouts;
import unnamed.Logger;
import unnamed.OkClickListener;
import unnamed.SearchLibPreferences;
import unnamed.Statistics;
import unnamed.Transitions;
import unnamed.ViewIds;

public class SplashActivity extends Activity {

    /**
     * Static, so a value read by one instance persists for later instances in the same process; 2
     * is the default.
     */
    private static int buttonsMode = 2;

    public static void startSplash() {
        final Intent splash = new Intent(YApplication.getAppContext(), SplashActivity.class);
        // NEW_TASK is required because the application context, not an activity, starts it.
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        YApplication.getAppContext().startActivity(splash);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.SPLASH);

        // If the lookup fails or the app has no meta-data, the value from an earlier instance, or
        // the default 2, is kept.
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                buttonsMode = metaData.getInt("ru.yandex.nbar.splash.buttons", 2);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the previous buttons mode
        }


        Statistics.getInstance(YApplication.getAppContext()).reportEvent("splash_show");

        if (buttonsMode == 1) {
            findViewById(ViewIds.BUTTONS_ONE).setVisibility(View.VISIBLE);
            findViewById(ViewIds.BUTTONS_TWO).setVisibility(View.GONE);

            // Example: meta-data value 1 turns the bar on immediately, through a restart intent
            // that skips the preference refresh in onStart.
            SearchLibPreferences.setVisible(true);
            NotificationService.restartOnSettingsChanged(getApplicationContext());
        } else {
            findViewById(ViewIds.BUTTONS_ONE).setVisibility(View.GONE);
            findViewById(ViewIds.BUTTONS_TWO).setVisibility(View.VISIBLE);
        }

        findViewById(ViewIds.BUTTON_OK).setOnClickListener(new OkClickListener(this));
        findViewById(ViewIds.BUTTON_CANCEL).setOnClickListener(new CancelClickListener(this));
        findViewById(ViewIds.BUTTON_LATER).setOnClickListener(new LaterClickListener(this));
    }

    @Override
    public void finish() {
        super.finish();
        Transitions.apply(this, 0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Statistics are recorded, but super.onKeyDown still runs, so the default back handling
        // proceeds.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.d("[YSearch:SplashActivity]", "BACK PRESSED");
            Statistics.getInstance(YApplication.getAppContext()).setState(1);
            Statistics.getInstance(YApplication.getAppContext()).reportEvent("splash_back");
        }
        return super.onKeyDown(keyCode, event);
    }

}
