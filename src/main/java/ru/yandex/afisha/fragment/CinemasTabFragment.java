/*
 * Hosts the cinema lists as bottom tabs and decides which tabs exist. The background task first
 * obtains the current location; on a first load or after isCityChanged it also checks whether any
 * favourites exist. bindView then rebuilds the tabs: A-Z when the last location is unknown or
 * belongs to another city, otherwise Near; Metro when the city has metro; and Favourites in every
 * case. A later refresh with a known location, an unchanged city and an already selected tab skips
 * the rebuild and only refreshes the visible favourites or near list.
 */
package ru.yandex.afisha.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import java.io.IOException;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.City;
import ru.yandex.afisha.exception.LocationCouldNotBeObtainedException;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.TabManager;
import ru.yandex.afisha.view.TransparentTabBottom;
import ru.yandex.common.util.Log;

public class CinemasTabFragment extends BasicRequestFragment<Boolean> {
    protected TabManager mTabManager;
    protected TabHost mTabHost;

    /**
     * Kept as fields, not constants, so a subclass can assign other fragment classes before the
     * tabs are built.
     */
    protected Class azFragment = CinemaAZFragment.class;
    protected Class nearFragment = CinemaNearFragment.class;
    protected Class metroFragment = CinemaMetroFragment.class;
    protected Class favFragment = CinemaFavouriteFragment.class;

    /**
     * Tab tags, also used as child fragment tags and stored in the saved state.
     */
    protected static final String TAG_AZ = "a_z";
    protected static final String TAG_NEAR = "near";
    protected static final String TAG_METRO = "metro";
    protected static final String TAG_FAVOURITE = "favourite";

    /**
     * The last selected tab, restored from saved state. While it is empty, refresh and
     * doInBackgroundTask take the full-rebuild path.
     */
    private String selectedTab;
    /**
     * Keeps refresh from logging the tab until bindView has finished once.
     */
    private boolean isInitInProgress = true;

    public void onCreate(final Bundle savedInstanceState) {
        // Restores the tab that onSaveInstanceState stored under the key tab.
        if (savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getString("tab"))) {
            selectedTab = savedInstanceState.getString("tab");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_with_bottom_tab_with_loading;
    }

    @Override
    protected void initializeViews(final View view) {
        mTabHost = (TabHost)view.findViewById(R.id.tabhost);
        mTabHost.setup();
        // Stays hidden until bindView has built the tabs.
        mTabHost.setVisibility(View.GONE);

        // Every tab change is also logged, refreshes the newly shown list and updates selectedTab.
        mTabManager = new TabManager(getActivity(), getChildFragmentManager(), mTabHost, R.id.tabcontent) {
            public void onTabChanged(final String tabId) {
                super.onTabChanged(tabId);
                customOnTabChanged(tabId);
            }
        };
    }

    protected void customOnTabChanged(final String tabId) {
        logTab(tabId);

        Fragment currentFragment = mTabManager.getFragmentByTag(tabId);
        // The list's own refresh reloads only if its needRefresh agrees.
        if (currentFragment != null && currentFragment instanceof BasicListRequestFragment) {
            ((BasicListRequestFragment)currentFragment).refresh();
        }
        selectedTab = mTabHost.getCurrentTabTag();
    }

    /**
     * Detaches the child fragment with the given tag if it exists and is still attached.
     *
     * @param tag tag of the fragment to detach
     */
    private void removeFragment(final String tag) {
        FragmentManager frManaged = getChildFragmentManager();
        Fragment fragment = frManaged.findFragmentByTag(tag);
        // Detaching removes the fragment's view but leaves the fragment registered under its tag.
        if (fragment != null && !fragment.isDetached()) {
            FragmentTransaction ft = frManaged.beginTransaction();
            ft.detach(fragment);
            // commit is asynchronous, so the detach takes effect when the manager next runs
            // pending transactions.
            ft.commit();
        }
    }

    private YAApplication getYApplication() {
        return (YAApplication)getActivity().getApplication();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only once a tab exists; otherwise the key is absent and onCreate leaves
        // selectedTab unset.
        if (mTabHost != null && mTabHost.getCurrentTabTag() != null) {
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
    }

    public Fragment getCurrentFragment() {
        // Needs initializeViews to have run, since both fields are set there.
        return mTabManager.getFragmentByTag(mTabHost.getCurrentTabTag());
    }
    
    public void logTab(final String tabId) {
        // Any tag other than near, favourite or a_z, including metro and null, logs the metro
        // event.
        StatUtils.logEvent(getString((TAG_NEAR.equals(tabId)) ? R.string.cinemas_near_event : (TAG_FAVOURITE.equals(tabId)) ? R.string.cinemas_fav_event : (TAG_AZ.equals(tabId)) ? R.string.cinemas_az_event : R.string.cinemas_metro_event));
    }

    public void refresh() {
        if (mTabHost != null) {
            String tab = mTabHost.getCurrentTabTag();
            Location.LocationHolder lastKnownLocation = getYApplication().getLocation().getLastLocation();
            // Light path: the location is known, the tabs were built before and isCityChanged is
            // false. Otherwise the tabs are hidden and the full request runs, and bindView
            // rebuilds them.
            if (lastKnownLocation != null && !TextUtils.isEmpty(selectedTab) && !isCityChanged()) {
                // On this path only the favourites and near lists are refreshed; the A-Z and metro
                // lists are left as they are.
                if (TAG_FAVOURITE.equals(tab)) {
                    final CinemaFavouriteFragment favouriteFragment = (CinemaFavouriteFragment) mTabManager.getFragmentByTag(TAG_FAVOURITE);
                    if (favouriteFragment != null) {
                        // runOnUiThread runs the child refresh at once on the UI thread, or posts
                        // it there when called from another thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                favouriteFragment.refresh();
                            }
                        });
                    }
                }
                else if (TAG_NEAR.equals(tab)) {
                    final CinemaNearFragment cinemaNearFragment = (CinemaNearFragment) mTabManager.getFragmentByTag(TAG_NEAR);
                    if (cinemaNearFragment != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                cinemaNearFragment.refresh();
                            }
                        });
                    }
                }
            }
            else {
                mTabHost.setVisibility(View.GONE);
                super.refresh();
            }
            // Skipped during the first load; bindView clears the flag.
            if (!isInitInProgress) {
                logTab(tab);
            }
        }
    }

    protected boolean isNeedToShowFavTab() throws Exception{
        // Downloads the full place list only to test whether any favourite matches.
        return !CinemaFavouriteFragment.getFavouritesList(getActivity()).isEmpty();
    }

    @Override
    protected Boolean doInBackgroundTask() throws Exception{
        if (getYApplication() == null) {
            return null;
        }

        try {
            final Location location = getYApplication().getLocation();
            // The returned fix is not used; an IOException here aborts the task as a location
            // failure.
            location.getCurrentLocation();
        } catch (IOException e) {
            Log.e(TAG, "error during getting current location", e);
            throw new LocationCouldNotBeObtainedException(e);
        }

        // Returns FALSE when the tabs were built before and the city is unchanged, so bindView
        // keeps the saved tab. Otherwise it returns TRUE exactly when favourites exist, which
        // makes Favourites the selected tab.
        return (!isCityChanged() && !TextUtils.isEmpty(selectedTab)) ? Boolean.FALSE : isNeedToShowFavTab();
    }

    @Override
    protected void bindView(final Boolean result) {
        if (mTabHost != null && getActivity() != null) {
            mTabHost.setVisibility(View.VISIBLE);
            // Taken before the rebuild, whose tab changes record the first tab.
            final String savedTab = selectedTab;
            mTabHost.setCurrentTab(0);
            // Every tab is removed, so the set of tabs is rebuilt from scratch on each bind.
            mTabHost.clearAllTabs();

            Location.LocationHolder lastKnownLocation = getYApplication().getLocation().getLastLocation();
            boolean dontKnowLastLocation = lastKnownLocation == null;

            City currentCity = getYApplication().getCurrentCity();
            // The location id is compared with the city's geo id: a location id of 10 with a geo
            // id of 20 counts as another city, so A-Z replaces Near.
            boolean locationDoesNotMatchCity = lastKnownLocation != null && currentCity != null && lastKnownLocation.getId().intValue() != currentCity.getGeoId();

            if (dontKnowLastLocation || locationDoesNotMatchCity) {
                final TransparentTabBottom az = (TransparentTabBottom)LayoutInflater.from(getActivity()).inflate(R.layout.transparent_tab_bottom, mTabHost.getTabWidget(), false);
                az.setText(R.string.cinema__a_z);
                mTabManager.addTab(mTabHost.newTabSpec(TAG_AZ).setIndicator(az), azFragment, null);
                // Only one of A-Z and Near exists at a time, so the other one's fragment is
                // detached.
                removeFragment(TAG_NEAR);
            }
            else {
                final TransparentTabBottom near = (TransparentTabBottom)LayoutInflater.from(getActivity()).inflate(R.layout.transparent_tab_bottom, mTabHost.getTabWidget(), false);
                near.setText(R.string.cinema_near);
                mTabManager.addTab(mTabHost.newTabSpec(TAG_NEAR).setIndicator(near), nearFragment, null);
                removeFragment(TAG_AZ);
            }

            if (currentCity != null && currentCity.hasMetro()) {
                final TransparentTabBottom metro = (TransparentTabBottom)LayoutInflater.from(getActivity()).inflate(R.layout.transparent_tab_bottom, mTabHost.getTabWidget(), false);
                metro.setText(R.string.cinema_metro);
                mTabManager.addTab(mTabHost.newTabSpec(TAG_METRO).setIndicator(metro), metroFragment, null);
            }
            else {
                // With no metro tab for this city, any metro list left from an earlier bind is
                // detached.
                removeFragment(TAG_METRO);
            }

            final TransparentTabBottom fav = (TransparentTabBottom)LayoutInflater.from(getActivity()).inflate(R.layout.transparent_tab_bottom, mTabHost.getTabWidget(), false);
            fav.setText(R.string.cinema_favourite);
            mTabManager.addTab(mTabHost.newTabSpec(TAG_FAVOURITE).setIndicator(fav), favFragment, null);

            // Selection order: Favourites when the task found some, else the tab saved before the
            // rebuild, else the first tab.
            if (Boolean.TRUE.equals(result)) {
                mTabHost.setCurrentTabByTag(TAG_FAVOURITE);
            }
            else if (!TextUtils.isEmpty(savedTab)) {
                mTabHost.setCurrentTabByTag(savedTab);
            }
            else {
                mTabHost.setCurrentTab(0);
            }

            // From here on, refresh logs the current tab.
            isInitInProgress = false;
        }
    }
}
