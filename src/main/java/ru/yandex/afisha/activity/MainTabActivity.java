/*
 * Hosts the movies and cinemas tabs behind a custom action bar and runs first-launch setup before
 * the tabs are refreshed. The activity is itself the LoadingView handed to each startup task,
 * swapping a loading panel for the tab area. The flags isInitInProgress and isInPause, set by the
 * task chain and by the lifecycle, decide when the city check and the tab refresh may run. A
 * missing city sends the user to SettingsActivity for a result, which either closes this screen or
 * stores the chosen city and repeats startup; a city whose language differs from the app's can
 * open LocaleActivity.
 */
package ru.yandex.afisha.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.Cities;
import ru.yandex.afisha.data.City;
import ru.yandex.afisha.fragment.CinemasTabFragment;
import ru.yandex.afisha.fragment.MoviesTabFragment;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.network_old.NetworkAsyncTask;
import ru.yandex.afisha.util.Startup;
import ru.yandex.afisha.util.SuggestionHelper;
import ru.yandex.afisha.util.TabManager;
import ru.yandex.afisha.view.LoadingView;
import ru.yandex.common.util.Log;

/**
 * Main screen with the movies and cinemas tabs. Startup runs as a chain: GetBaseDataAsyncTask
 * (only when there is no UUID), then GetCitiesListAsyncTask, then DetectCityAsyncTask, then
 * checkIsCitySelected. A failing step shows the network error dialog, and a retry restarts that
 * same step.
 */
public class MainTabActivity extends BaseSingleClickActivity implements LoadingView {
    /**
     * Only ACTION_SHOW_DATA_LOADING is sent in this class, as a sticky broadcast from the
     * pre-execute step of the UUID and city list tasks, so receivers registered later still get
     * it.
     */
    public static final String ACTION_SHOW_DATA_LOADING = "ru.yandex.afisha.DATA_LOADING";
    public static final String ACTION_DATA_SUCCEEDED = "ru.yandex.afisha.DATA_SUCCEEDED";
    public static final String ACTION_DATA_FAILED = "ru.yandex.afisha.DATA_FAILED";

    private final String TAG = MainTabActivity.class.getName();
    /**
     * Request code shared by checkIsCitySelected and onActivityResult to recognise the settings
     * result.
     */
    public static final int SETTINGS_FOR_RESULT = 10;
    private static final String TAG_MOVIES = "movies";
    private static final String TAG_CINEMA = "cinema";

    private TabHost mTabHost;
    private TabManager mTabManager;
    private SuggestionHelper suggestionHelper;
    public static String VERSION = "0.00";
    /**
     * Set in onPause and cleared in onResume; DetectCityAsyncTask reads it so it does not start
     * the city check or a refresh while the screen is hidden.
     */
    private boolean isInPause;
    /**
     * Stays true until DetectCityAsyncTask finishes. It holds back the city check in onResume and
     * the movies tab refresh.
     */
    private boolean isInitInProgress = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isCityChanged = getIntent().getBooleanExtra("city_changed", false);
        // When this activity is not the root of its task it closes at once unless opened with the
        // city_changed extra; returning here skips all tab and task setup.
        if(!isTaskRoot() && !isCityChanged){
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        View actionBarLayout = getLayoutInflater().inflate(R.layout.action_bar_main, null);
        actionBar.setCustomView(actionBarLayout);
        
		Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.main_tab_title_font));
        TextView actionBarTitle = (TextView) actionBarLayout.findViewById(R.id.action_title);
        actionBarTitle.setTypeface(typeface);
        
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        setContentView(R.layout.afisha2_activity_main_tab);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // Every tab switch also refreshes the fragment of the newly shown tab.
        mTabManager = new TabManager(this, getSupportFragmentManager(), mTabHost, R.id.realtabcontent) {
            @Override
            public void onTabChanged(String tag) {
                super.onTabChanged(tag);
                refreshTabs();
            }
        };
        TextView moviesIndicatorView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_top_layout, mTabHost.getTabWidget(), false);
        moviesIndicatorView.setText(R.string.movies_tab_label);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_MOVIES).setIndicator(moviesIndicatorView), MoviesTabFragment.class, null);
        TextView cinemaIndicatorView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_top_layout, mTabHost.getTabWidget(), false);
        cinemaIndicatorView.setText(R.string.cinema_tab_label);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_CINEMA).setIndicator(cinemaIndicatorView), CinemasTabFragment.class, null);

        // Restores the tab tag saved by onSaveInstanceState, so recreation keeps the selected tab.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        YAApplication app = (YAApplication)getApplication();

        if(TextUtils.isEmpty(app.getUUID())){
            GetBaseDataAsyncTask getBaseDataAsyncTask = new GetBaseDataAsyncTask(this);
            getBaseDataAsyncTask.setLoadingView(this);
            getBaseDataAsyncTask.execute();
        }
        else{
            GetCitiesListAsyncTask getCitiesListAsyncTask = new GetCitiesListAsyncTask(this);
            getCitiesListAsyncTask.setLoadingView(this);
            getCitiesListAsyncTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInPause = false;
        // Before init ends, or while no cities are loaded, the city check is left to
        // DetectCityAsyncTask.onPostExecute.
        if(!isInitInProgress && !Cities.getCities().isEmpty()){
            checkIsCitySelected();
        }
        refreshTabs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    /**
     * Refreshes only the visible tab's fragment, and only if the TabManager has created it. The
     * movies tab waits until init ends, while the cinemas tab refreshes even during init. Because
     * init is tested first, a current movies tab during init falls through to the cinema test,
     * which fails, so nothing happens.
     */
    private void refreshTabs() {
        if(!isInitInProgress && mTabHost != null && mTabHost.getCurrentTabTag().equals(TAG_MOVIES)){
            final MoviesTabFragment tabFragment = (MoviesTabFragment) mTabManager.getFragmentByTag(TAG_MOVIES);
            if(tabFragment != null){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabFragment.refresh();
                    }
                });
            }
        } else if(mTabHost != null && mTabHost.getCurrentTabTag().equals(TAG_CINEMA)){
            final CinemasTabFragment tabFragment = (CinemasTabFragment) mTabManager.getFragmentByTag(TAG_CINEMA);
            if(tabFragment != null){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabFragment.refresh();
                    }
                });
            }
        }
    }

    /**
     * Both callers run this from doInBackground, so the startup work stays off the UI thread; an
     * interrupt is only logged and the caller carries on.
     */
    private void processStartup() {
        try {
            Startup startup = new Startup(this);
            startup.run();
            startup.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "can't finish startup thread", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.main_menu, menu);
        // Rebuilt each time the menu is created; onActivityResult forwards voice results only once
        // it exists.
        suggestionHelper = new SuggestionHelper(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.settings:
            	Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.locale:
                startLocaleSettings();
                break;
            case R.id.about:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void startLocaleSettings() {
        Intent intent = new Intent(this, LocaleActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInPause = true;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Voice search results go to the search helper; without result data the query is reset
        // with null.
        if(requestCode == SuggestionHelper.SEARCH_REQUEST_CODE){
            if (suggestionHelper != null) {
                if (data != null) {
                    suggestionHelper.setVoiceSearchQuery(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
                } else {
                    suggestionHelper.setVoiceSearchQuery(null);
                }
            }
        } else if (requestCode == SETTINGS_FOR_RESULT) {
            // Leaving settings without RESULT_OK closes the main screen; with it, the returned
            // city is stored and startup runs again on a background task.
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                // doInBackground runs on a worker thread and reads data through the final
                // parameter of the enclosing method.
                new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... voids) {
                        YAApplication application = (YAApplication) getApplication();
                        // 213 is the default city id
                        application.setCurrentCity(data.getIntExtra("city_id", 213));
                        processStartup();
                        return null;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void show() {
        // The loading panel and the tab area are never visible together: show and hide always set
        // them to opposite states.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        findViewById(R.id.tabs).setVisibility(View.GONE);
    }

    @Override
    public void hide() {
        findViewById(R.id.loading_view).setVisibility(View.GONE);
        findViewById(R.id.tabs).setVisibility(View.VISIBLE);
    }

    /**
     * Last step of the startup chain: moves the current city to the detected location when
     * detection is on, then ends init.
     */
    private class DetectCityAsyncTask extends NetworkAsyncTask<Void, Void, Void> {
        protected DetectCityAsyncTask(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected void onRetry() {
            // A finished AsyncTask cannot be executed again, so a retry builds a new task that
            // reuses the same loading view.
            DetectCityAsyncTask detectCityAsyncTask = new DetectCityAsyncTask(MainTabActivity.this);
            detectCityAsyncTask.setLoadingView(getLoadingView());
            detectCityAsyncTask.execute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Location.LocationHolder currentLocation = null;
            // A failing location lookup is logged and leaves currentLocation null, which keeps the
            // current city unchanged.
            try {
                currentLocation = ((YAApplication) getApplication()).getLocation().getCurrentLocation();
            } catch (IOException e) {
                Log.e(TAG, "can't get current location ", e);
            }
            YAApplication application = (YAApplication) getApplication();
            if (application.isDetectLocationActive() && currentLocation != null) {
                application.setCurrentCity(currentLocation.getId());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // Init ends even while paused; in that case onResume runs the city check later,
            // provided the city list is not empty.
            isInitInProgress = false;
            if (!isInPause) {
                checkIsCitySelected();
                refreshTabs();
            }
        }
    }

    /**
     * With no current city, settings opens for a result flagged with from_ca. With a city,
     * LocaleActivity opens only if no locale has been suggested yet and the city's language
     * differs from the app's.
     */
    private void checkIsCitySelected() {
        YAApplication application = (YAApplication) getApplication();
        City currentCity = application.getCurrentCity();

        if(currentCity == null){
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("from_ca", true);
            startActivityForResult(intent, SETTINGS_FOR_RESULT);
        }
        else if(!getYApplication().isLocaleSuggested()){
            if(!currentCity.isLanguageEqualsCurrent(getYApplication())){
                startLocaleSettings();
            }
        }
    }

    private class GetCitiesListAsyncTask extends NetworkAsyncTask<Void, Void, Void> {
        protected GetCitiesListAsyncTask(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected void onRetry() {
            GetCitiesListAsyncTask getCitiesListAsyncTask = new GetCitiesListAsyncTask(MainTabActivity.this);
            getCitiesListAsyncTask.setLoadingView(getLoadingView());
            getCitiesListAsyncTask.execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendStickyBroadcast(new Intent(ACTION_SHOW_DATA_LOADING));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Cities.loadCitiesList(MainTabActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            // Success is judged only by whether getCitiesList returns a non-empty list after
            // loading; an empty list shows the error dialog, whose retry runs this step again.
            final boolean citiesListEmpty = Cities.getCitiesList(MainTabActivity.this).isEmpty();
            if (citiesListEmpty) {
                showNetworkErrorDialog();
            } else {
                DetectCityAsyncTask detectCityAsyncTask = new DetectCityAsyncTask(MainTabActivity.this);
                detectCityAsyncTask.setLoadingView(getLoadingView());
                detectCityAsyncTask.execute();
            }
        }
    }    

    private class GetBaseDataAsyncTask extends NetworkAsyncTask<Void, Void, Void> {
        protected GetBaseDataAsyncTask(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected void onRetry() {
            GetBaseDataAsyncTask getBaseDataAsyncTask = new GetBaseDataAsyncTask(MainTabActivity.this);
            getBaseDataAsyncTask.setLoadingView(getLoadingView());
            getBaseDataAsyncTask.execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendStickyBroadcast(new Intent(ACTION_SHOW_DATA_LOADING));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Checks the UUID again in the background, so startup is skipped if a UUID was set
            // between onCreate and now.
            String uuid = getYApplication().getUUID();
            if (TextUtils.isEmpty(uuid)) {
                processStartup();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            // Success means a non-empty UUID after startup; without one the error dialog appears
            // and a retry runs this step again, otherwise the city list is loaded next.
            final boolean errorReceivingBasicData = TextUtils.isEmpty(getYApplication().getUUID());
            if (errorReceivingBasicData) {
                showNetworkErrorDialog();
            } else {
                GetCitiesListAsyncTask getCitiesListAsyncTask = new GetCitiesListAsyncTask(MainTabActivity.this);
                getCitiesListAsyncTask.setLoadingView(getLoadingView());
                getCitiesListAsyncTask.execute();
            }
        }
    }
}
