/*
 * Test helpers that open MainTabActivity and reach into its nested tab fragments. startMain builds
 * the activity through its full lifecycle and waits through Backend.waitFor until a current city
 * is set and the fragment tagged movies exists. bottomTab and bottomTabHost look up a top fragment
 * by tag, then the child fragment or TabHost inside it. tabLabels reads the labels a TabWidget
 * shows, and tapTab maps a string resource to a tab's index through those labels before clicking
 * that tab.
 */
package ru.yandex.afisha;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.afisha.activity.MainTabActivity;

/**
 * Opens the launcher as a fresh install (placed in Moscow unless the test says otherwise) and finds the fragments of its tabs.
 */
public final class MovieScreens {

    private MovieScreens() {
    }

    public static MainTabActivity startMain() throws Exception {
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final YAApplication app = (YAApplication) activity.getApplication();
        Backend.waitFor(() -> app.getCurrentCity() != null && activity.getSupportFragmentManager().findFragmentByTag("movies") != null);
        return activity;
    }

    /** The fragment shown in a bottom tab of a top tab, once it exists. */
    public static Fragment bottomTab(final FragmentActivity activity, final String topTag, final String bottomTag) throws Exception {
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(topTag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(topTag).getChildFragmentManager().findFragmentByTag(bottomTag) != null);
        // The lookup is repeated after the wait; both chains are non-null here, because waitFor
        // returns only once they were and no looper step runs in between.
        return activity.getSupportFragmentManager().findFragmentByTag(topTag).getChildFragmentManager().findFragmentByTag(bottomTag);
    }

    public static TabHost bottomTabHost(FragmentActivity activity, String topTag) {
        // Unlike bottomTab this does not wait, so the top fragment and its view must already
        // exist; otherwise this throws a NullPointerException.
        return (TabHost) activity.getSupportFragmentManager().findFragmentByTag(topTag).getView().findViewById(R.id.tabhost);
    }

    /** The labels of the host's tab bar, as they read. */
    public static List<String> tabLabels(TabHost host) {
        List<String> labels = new ArrayList<String>();
        TabWidget bar = host.getTabWidget();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // the bottom bars' tabs hold their label in a text view of their own
            View tab = bar.getChildTabViewAt(i);
            View label = tab.findViewById(R.id.tab_text_view);
            // A tab without that inner view is cast as a text view itself; a tab that is neither
            // throws a ClassCastException.
            labels.add(((TextView) (label != null ? label : tab)).getText().toString());
        }
        return labels;
    }

    /** A tap on the tab of the host's bar whose label reads the string, once the bar shows. */
    public static void tapTab(TabHost host, int label) throws Exception {
        // If no label matches, indexOf gives -1 and getChildTabViewAt returns null, so the method
        // reference tab::isShown throws a NullPointerException.
        final View tab = host.getTabWidget().getChildTabViewAt(tabLabels(host).indexOf(host.getContext().getString(label)));
        Backend.waitFor(tab::isShown);
        tab.performClick();
    }

    /** A tap on a tab of the top bar of the screen (films, cinemas, or a card's). */
    public static void tapTab(Activity activity, int label) throws Exception {
        // Top bars use the framework id android.R.id.tabhost, while bottom bars inside fragments
        // use R.id.tabhost.
        tapTab((TabHost) activity.findViewById(android.R.id.tabhost), label);
    }
}
