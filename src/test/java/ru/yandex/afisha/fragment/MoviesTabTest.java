/*
 * Tests of the movies tab: the "top" pager of film covers, the A–Z list, loading again after a
 * city change, and falling back to cached films and covers when the backend is down. topPager
 * waits until the pager has the expected page count and has laid out at least one page. tap sends
 * a down and up touch pair and then idles the backend, so started activities can be checked right
 * away. Cover fragments are taken from the adapter's instantiateItem, and a cover counts as loaded
 * once its FittedImageView has a BitmapDrawable background.
 */
package ru.yandex.afisha.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.MovieScreens;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.MainTabActivity;
import ru.yandex.afisha.data.Cities;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.screen.movie_card.SingleMovieActivity;
import ru.yandex.afisha.view.FittedImageView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoviesTabTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    private static ViewPager topPager(MainTabActivity activity, final int count) throws Exception {
        // The fragment is found in the "movies" group by its "top" tag.
        final MoviesTopFragment top = (MoviesTopFragment) MovieScreens.bottomTab(activity, "movies", "top");
        Backend.waitFor(() -> {
            ViewPager pager = (ViewPager) top.getView().findViewById(R.id.pager);
            // shown once the pager has laid out its pages
            return pager.getAdapter() != null && pager.getAdapter().getCount() == count && pager.getChildCount() > 0;
        });
        // The pager is looked up again because the one found inside the wait is not kept.
        return (ViewPager) top.getView().findViewById(R.id.pager);
    }

    private static void tap(View view) {
        // Both events share the same down time and point, with the up 50 ms after the down.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling runs the posted click handling, so the activity that the tap starts can be read
        // at once.
        Backend.idle();
    }

    @Test
    public void topShowsTheCityFilmsByOrderWithCoversAndATapOpensTheFilm() throws Exception {
        MainTabActivity activity = MovieScreens.startMain();
        final ViewPager pager = topPager(activity, 4);
        final FilmCoverFragment first = (FilmCoverFragment) ((MoviesTopFragment.TopAdapter) pager.getAdapter()).instantiateItem(pager, 0);
        assertEquals("Звёздный путь", ((TextView) first.getView().findViewById(R.id.movie_label)).getText().toString());
        final FittedImageView cover = (FittedImageView) first.getView().findViewById(R.id.cover);
        // The cover downloads asynchronously; a BitmapDrawable background means the image has
        // arrived.
        Backend.waitFor(() -> cover.getBackground() instanceof BitmapDrawable);

        // The whole cover view takes the tap that opens the film.
        tap(first.getView());
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleMovieActivity.class.getName(), card.getComponent().getClassName());
        // The film goes as a Serializable Event under "Movie"; the first top film has id 1001.
        assertEquals(1001, ((Event) card.getSerializableExtra("Movie")).getId().intValue());
    }

    @Test
    public void aToZListsTheFilmsByTitleAndARowOpensTheFilm() throws Exception {
        MainTabActivity activity = MovieScreens.startMain();
        MovieScreens.tapTab(MovieScreens.bottomTabHost(activity, "movies"), R.string.movies_a_z);
        final MoviesAZFragment az = (MoviesAZFragment) MovieScreens.bottomTab(activity, "movies", "a_z");
        final ListView list = (ListView) az.getView().findViewById(R.id.list);
        // The adapter holds five items; the first four are the films checked below.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        String[] titles = {"Алмазный лес", "Бегущий город", "Белые ночи", "Звёздный путь"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Event) list.getAdapter().getItem(i)).getTitle());
        }
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Белые ночи", ((TextView) row.findViewById(R.id.film_label)).getText().toString());
        // The director is shown after a "Режиссёр: " label.
        assertEquals("Режиссёр: Мария Орлова", ((TextView) row.findViewById(R.id.dir)).getText().toString());
        // Tapping the row's rootView opens this row's film, id 1002.
        row.findViewById(R.id.rootView).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(1002, ((Event) card.getSerializableExtra("Movie")).getId().intValue());
    }

    @Test
    public void aToZOfACityWithoutFilmsShowsTheEmptyText() throws Exception {
        MainTabActivity activity = MovieScreens.startMain();
        ((YAApplication) activity.getApplication()).setCurrentCity(239);
        MovieScreens.tapTab(MovieScreens.bottomTabHost(activity, "movies"), R.string.movies_a_z);
        MoviesAZFragment az = (MoviesAZFragment) MovieScreens.bottomTab(activity, "movies", "a_z");
        final TextView empty = (TextView) az.getView().findViewById(android.R.id.empty);
        // The empty view can show before loading finishes, so the wait also requires that no
        // request is in progress before the text is read.
        Backend.waitFor(() -> empty.getVisibility() == View.VISIBLE && !az.isRequestInProgress());
        assertEquals(activity.getString(R.string.no_data), empty.getText().toString());
    }

    @Test
    public void anotherCityIsLoadedAgainWhenTheTabIsShownAgain() throws Exception {
        MainTabActivity activity = MovieScreens.startMain();
        topPager(activity, 4);
        ((YAApplication) activity.getApplication()).setCurrentCity(2);
        MovieScreens.tapTab(MovieScreens.bottomTabHost(activity, "movies"), R.string.movies_a_z);
        MovieScreens.tapTab(MovieScreens.bottomTabHost(activity, "movies"), R.string.movies_top);
        topPager(activity, 3);
    }

    @Test
    public void aSecondStartWithTheBackendDownShowsTheCachedFilmsAndCovers() throws Exception {
        MainTabActivity first = MovieScreens.startMain();
        // topPager is called twice; the second call returns at once because its condition already
        // holds.
        FilmCoverFragment cover = (FilmCoverFragment) ((MoviesTopFragment.TopAdapter) topPager(first, 4).getAdapter())
                .instantiateItem(topPager(first, 4), 0);
        final FittedImageView image = (FittedImageView) cover.getView().findViewById(R.id.cover);
        Backend.waitFor(() -> image.getBackground() instanceof BitmapDrawable);
        // The first screen is finished so that its run is over before the backend goes down.
        first.finish();

        // With backend.down set, requests fail, so only cached data can fill the second screen.
        System.setProperty("backend.down", "true");
        // Clearing the static city list drops the city data held in memory, so the second start
        // cannot reuse it from the first screen.
        Cities.getCities().clear();
        MainTabActivity second = MovieScreens.startMain();
        ViewPager pager = topPager(second, 4);
        FilmCoverFragment cached = (FilmCoverFragment) ((MoviesTopFragment.TopAdapter) pager.getAdapter()).instantiateItem(pager, 0);
        final FittedImageView cachedImage = (FittedImageView) cached.getView().findViewById(R.id.cover);
        // The cover image also has to come from the cache.
        Backend.waitFor(() -> cachedImage.getBackground() instanceof BitmapDrawable);
    }
}
