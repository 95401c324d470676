package ru.yandex.afisha.activity;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.fragment.MoviesTabFragment;
import ru.yandex.afisha.fragment.MoviesTopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void freshInstallGetsUuidCitiesAndDetectedCityThenShowsFilms() throws Exception {
        final YAApplication app = (YAApplication) RuntimeEnvironment.getApplication();
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();

        Backend.waitFor(() -> app.getCityId() == 213);
        assertNotNull(app.getUUID());
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals("movies", tabHost.getCurrentTabTag());
        final MoviesTabFragment movies = (MoviesTabFragment) activity.getSupportFragmentManager().findFragmentByTag("movies");
        Backend.waitFor(() -> {
            MoviesTopFragment top = (MoviesTopFragment) movies.getChildFragmentManager().findFragmentByTag("top");
            ViewPager pager = top == null || top.getView() == null ? null : (ViewPager) top.getView().findViewById(ru.yandex.afisha.R.id.pager);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 4;
        });
    }
}
