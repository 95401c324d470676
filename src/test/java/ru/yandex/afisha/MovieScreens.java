package ru.yandex.afisha;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;

import org.robolectric.Robolectric;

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
        return activity.getSupportFragmentManager().findFragmentByTag(topTag).getChildFragmentManager().findFragmentByTag(bottomTag);
    }

    public static TabHost bottomTabHost(FragmentActivity activity, String topTag) {
        return (TabHost) activity.getSupportFragmentManager().findFragmentByTag(topTag).getView().findViewById(R.id.tabhost);
    }
}
