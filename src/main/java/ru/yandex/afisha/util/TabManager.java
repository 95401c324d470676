/*
 * Drives a TabHost whose tabs own no views of their own. Each tab tag maps to a fragment class and
 * its arguments. On every tab change a single fragment transaction detaches the previous tab's
 * fragment and attaches the new tab's fragment in the container, or instantiates and adds it on
 * the first visit. The constructor registers this object as the change listener, so it has to
 * exist before tabs are added. addTab must run for every tab so that its info is in the map when
 * the TabHost reports a switch.
 */
package ru.yandex.afisha.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Switches the fragments of a TabHost: the fragment of the chosen tab is attached in the
 * container and the previous one is detached. Each fragment is made once, on first show.
 */
public class TabManager implements TabHost.OnTabChangeListener {

    private final FragmentActivity activity;
    private final FragmentManager manager;
    private final TabHost tabHost;
    private final int containerId;
    /**
     * Keyed by tab tag; adding a second tab with the same tag replaces the earlier entry.
     */
    private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
    /**
     * The tab whose fragment is attached now. It stays null until the first change, so that first
     * switch detaches nothing.
     */
    private TabInfo lastTab;

    private static final class TabInfo {
        private final String tag;
        private final Class<?> fragmentClass;
        private final Bundle args;
        /**
         * Set from a restored fragment in addTab or created on first show, then reused for every
         * later switch to this tab.
         */
        private Fragment fragment;

        TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /** The TabHost needs a content for each tab; the fragments live in the container instead. */
    private static class EmptyTabContent implements TabHost.TabContentFactory {
        private final Context context;

        EmptyTabContent(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    public TabManager(FragmentActivity activity, FragmentManager manager, TabHost tabHost, int containerId) {
        this.activity = activity;
        this.manager = manager;
        this.tabHost = tabHost;
        this.containerId = containerId;
        tabHost.setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        tabSpec.setContent(new EmptyTabContent(activity));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, fragmentClass, args);

        // A fragment restored from a saved state is kept, but hidden until its tab is chosen.
        info.fragment = manager.findFragmentByTag(tag);
        // Detaching rather than removing keeps the restored fragment and its state. Because the
        // fragment field is set, onTabChanged later attaches it instead of creating a second
        // instance.
        if (info.fragment != null && !info.fragment.isDetached()) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.detach(info.fragment);
            ft.commit();
        }

        tabs.put(tag, info);
        tabHost.addTab(tabSpec);
    }

    public Fragment getFragmentByTag(String tag) {
        // Looks up any fragment the FragmentManager knows by this tag, not only tab fragments; a
        // null tag returns null without a lookup.
        return tag == null ? null : manager.findFragmentByTag(tag);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = tabs.get(tabId);
        // Choosing the current tab again does nothing. An unknown tabId maps to null: the old
        // fragment is still detached, nothing is shown, and lastTab becomes null.
        if (lastTab != newTab) {
            FragmentTransaction ft = manager.beginTransaction();
            if (lastTab != null && lastTab.fragment != null) {
                ft.detach(lastTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(activity, newTab.fragmentClass.getName(), newTab.args);
                    // Added under the tab tag, so the findFragmentByTag in addTab finds it again
                    // after the activity is recreated.
                    ft.add(containerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            lastTab = newTab;
            ft.commit();
            // Runs the committed transaction at once, so the new fragment's views exist before
            // control returns to the TabHost.
            manager.executePendingTransactions();
        }
    }
}
