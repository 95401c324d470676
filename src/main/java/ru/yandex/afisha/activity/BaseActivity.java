/*
 * Base for the app's activities. It reports session start and stop, and resume and pause, to
 * StatUtils. It captures the application locale at creation. On resume it reapplies that locale
 * and restarts if the resources drifted to another language, or restarts if the application locale
 * changed since creation.
 */
package ru.yandex.afisha.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Locale;

import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.util.StatUtils;

public class BaseActivity extends SherlockFragmentActivity {

    /**
     * Application locale as it was when this activity was created; compared on every resume.
     */
    protected Locale mLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocale = getYApplication().getLocale();
    }

    @Override
    protected void onStart() {
        super.onStart();

        StatUtils.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        StatUtils.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatUtils.onResumeActivity(this);

        // First case: the resource language no longer matches the app locale (e.g. after a system
        // language change), so it is reapplied and the screen restarted. Second case: the app
        // locale changed after this screen was built, so it restarts to reload strings.
        if (!isLocaleCorrect()) {
            getYApplication().setLocale(getYApplication().getLocale().getLanguage());
            restartActivity();
        } else if (mLocale != null && !mLocale.equals(getYApplication().getLocale())) {
            restartActivity();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only reapplies the locale here, without restarting.
        if (!isLocaleCorrect()) {
            getYApplication().setLocale(getYApplication().getLocale().getLanguage());
        }
    }

    private boolean isLocaleCorrect() {
        return getResources().getConfiguration().locale.getLanguage().equals(getYApplication().getLocale().getLanguage());
    }

    private void restartActivity() {
        // recreate() exists only from Honeycomb; older versions finish and relaunch with the same
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatUtils.onPauseActivity(this);
    }

    protected YAApplication getYApplication() {
        return (YAApplication) getApplication();
    }
}
