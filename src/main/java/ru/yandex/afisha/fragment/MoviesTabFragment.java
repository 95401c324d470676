/*
 * Hosts two bottom tabs, a top-movies pager and an alphabetical list, through a TabManager on the
 * child fragment manager. It remembers the selected tab across re-creation with the "tab" key in
 * saved state. After setup is finished, tab switches go through customOnTabChanged, which logs a
 * statistics event and asks the tab's fragment to reload if it is a RequestFragment.
 * isInitInProgress keeps tab changes fired while the tabs are being added from refreshing.
 * needRefresh keeps refresh inert until onCreateView has completed.
 */
package ru.yandex.afisha.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockFragment;

import ru.yandex.afisha.R;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.TabManager;
import ru.yandex.afisha.view.TransparentTabBottom;

public class MoviesTabFragment
    extends SherlockFragment
{
    public static final String TAG_TOP = "top";
    public static final String TAG_AZ = "a_z";
    TabHost mTabHost;
    TabManager mTabManager;
    private String selectedTab;
    private boolean needRefresh = false;
    private boolean isInitInProgress = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_with_bottom_tab, container, false);
        mTabHost = (TabHost) v.findViewById(R.id.tabhost);
        mTabHost.setup();
        isInitInProgress = true;
        // An anonymous subclass, so every tab switch also runs customOnTabChanged after
        // TabManager's own handling.
        mTabManager = new TabManager(getActivity(), getChildFragmentManager(), mTabHost, R.id.tabcontent) {

            @Override
            public void onTabChanged(String tabId) {
                super.onTabChanged(tabId);
                customOnTabChanged(tabId);
            }

        };

        // Each tab needs its own indicator view, so the layout is inflated once per tab.
        TransparentTabBottom tabView = (TransparentTabBottom) LayoutInflater.from(getActivity()).inflate(R.layout.transparent_tab_bottom, mTabHost.getTabWidget(), false);
        tabView.setText(R.string.movies_top);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_TOP).setIndicator(tabView), MoviesTopFragment.class, null);

        tabView = (TransparentTabBottom) LayoutInflater.from(getActivity()).inflate(R.layout.transparent_tab_bottom, mTabHost.getTabWidget(), false);
        tabView.setText(R.string.movies_a_z);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_AZ).setIndicator(tabView), MoviesAZFragment.class, null);

        // A saved tab overrides the field; when the same instance only re-creates its view,
        // selectedTab still holds the last tab chosen.
        if (savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getString("tab"))) {
            selectedTab = savedInstanceState.getString("tab");
        }
        // The flag is cleared before setCurrentTabByTag, so restoring the tab does run
        // customOnTabChanged and updates selectedTab. needRefresh is still false at that point, so
        // that refresh does nothing.
        isInitInProgress = false;
        if (!TextUtils.isEmpty(selectedTab)) {
            mTabHost.setCurrentTabByTag(selectedTab);
        }
        needRefresh = true;
        return v;
    }


    protected void customOnTabChanged(String tabId) {
        if (!isInitInProgress) {
            // refresh reads the tag from mTabHost, which already shows the new tab, so updating
            // selectedTab afterwards is harmless.
            refresh();
            selectedTab = tabId;
        }
    }


    public void refresh() {
        if (needRefresh && mTabHost != null && mTabHost.getCurrentTabTag() != null) {
            String currentTag = mTabHost.getCurrentTabTag();
            // Any tag other than TAG_TOP is logged as the A-Z event.
            StatUtils.logEvent(getString(TAG_TOP.equals(currentTag) ? R.string.movies_top_event : R.string.movies_az_event));

            Fragment fr = mTabManager.getFragmentByTag(currentTag);
            // A tab whose fragment is null or not a RequestFragment is skipped.
            if (fr != null && fr instanceof RequestFragment) {
                ((RequestFragment) fr).refresh();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "tab" key that onCreateView reads back.
        if (mTabHost != null && mTabHost.getCurrentTabTag() != null) {
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
    }
}
