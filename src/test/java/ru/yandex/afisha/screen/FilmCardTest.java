/*
 * Robolectric tests of the film card. Each test opens SingleMovieActivity for an event parsed from
 * the app's data, waits for the card's fragments to finish their requests, and then checks texts,
 * the image strip, the trailer, the gallery, the schedule tabs and the intents they start. setUp
 * starts Backend and installs a default uncaught-exception handler; the @After method restores
 * that handler and fails the test if any thread threw in the meantime. Helpers such as about and
 * schedule poll view state through Backend.waitFor instead of sleeping, so tests call them before
 * reading views. Some tests steer the backend through system properties set around the card's
 * requests.
 */
package ru.yandex.afisha.screen;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.MovieScreens;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.BigGalleryActivity;
import ru.yandex.afisha.activity.BuyTicketActivity;
import ru.yandex.afisha.activity.TrailerActivity;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.ScheduleTime;
import ru.yandex.afisha.network_old.TokenParser;
import ru.yandex.afisha.screen.movie_card.AboutMovieFragment;
import ru.yandex.afisha.screen.movie_card.MovieScheduleRequestFragment;
import ru.yandex.afisha.screen.movie_card.SingleMovieActivity;
import ru.yandex.afisha.view.ExtendedImageView;
import ru.yandex.afisha.view.PointsView;
import ru.yandex.afisha.view.TrailerView;
import ru.yandex.afisha.xml.EventsParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilmCardTest {

    private YAApplication app;
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        // an exception that no thread catches would end the app on a device
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Without this handler, an exception thrown on an executor thread would only be printed
        // and the test would still pass; collecting it makes noThreadFailed report it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        Backend.start();
        app = Backend.installedIn(213);
        app.getLocation().getCurrentLocation();
    }

    @After
    public void noThreadFailed() {
        // The previous handler is restored before the assertion, so a failing test does not leave
        // this handler installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        assertEquals(Collections.emptyList(), uncaught);
    }

    /** The card as a tap on a film of the city opens it. */
    private SingleMovieActivity openFilm(int eventId) throws Exception {
        // Parses the app's events data, picks the event with the given id, and opens it through
        // the overload below, as a tap in the film list would.
        return openFilm(Event.getEventById(eventId, new EventsParser(app).getData(app)));
    }

    private SingleMovieActivity openFilm(Event film) {
        // The card reads the serialized event under "Movie" and the city under "cityID";
        // SearchTest opens the card with the same two extras.
        Intent intent = new Intent(app, SingleMovieActivity.class).putExtra("Movie", film).putExtra("cityID", 213);
        return Robolectric.buildActivity(SingleMovieActivity.class, intent).setup().get();
    }

    /** Waits until the app's background tasks (the trailer requests among them) have ended. */
    private static void backgroundTasksEnd() throws Exception {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed: a task that is queued but not yet started counts as zero active
        // threads, so an empty queue alone or a zero count alone could end the wait too early.
        Backend.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    private static void tap(View view) {
        // Asserting isShown first keeps the test from passing on a click that a user could not
        // make on a hidden view.
        assertTrue(view.isShown());
        view.performClick();
    }

    private static View about(final SingleMovieActivity activity) throws Exception {
        final AboutMovieFragment about = (AboutMovieFragment) activity.getSupportFragmentManager().findFragmentByTag("about");
        // getView() is checked first because the fragment may not have created its view yet; texts
        // read before main_view is visible and the request has ended could still be placeholders.
        Backend.waitFor(() -> about.getView() != null && !about.isRequestInProgress()
                && about.getView().findViewById(R.id.main_view).getVisibility() == View.VISIBLE);
        return about.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theCardHasTheAboutTabAndTheScheduleTabsOfTheCity() throws Exception {
        SingleMovieActivity activity = openFilm(1001);
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals("about", tabs.getCurrentTabTag());
        // Labels come in tab order: the about tab first, then the three schedule tabs of the city.
        assertEquals(Arrays.asList("О фильме", "Рядом", "Метро", "Избранное"), MovieScreens.tabLabels(tabs));
    }

    @Test
    public void aboutShowsTheFilmItsStripAndTheBuyLink() throws Exception {
        SingleMovieActivity activity = openFilm(1001);
        View about = about(activity);
        assertEquals("Звёздный путь", text(about, R.id.film_label));
        assertEquals("Star Path", text(about, R.id.film_label_original_language));
        assertEquals("фантастика, США, 2014, 125 мин.", text(about, R.id.genre_country_year));
        assertEquals("Режиссёр: Иван Петров", text(about, R.id.director));
        assertEquals("В ролях: Анна Смирнова, Олег Иванов", text(about, R.id.stars));
        assertEquals("Экипаж корабля уходит в дальний космос.", text(about, R.id.de));

        final ViewGroup strip = (ViewGroup) about.findViewById(R.id.contentHolder);
        // Four items: a trailer item first, then three shots; this matches the three URLs that the
        // gallery receives below.
        assertEquals(4, strip.getChildCount());
        assertTrue(strip.getChildAt(0).findViewById(R.id.extended_image) instanceof TrailerView);
        // a shot drawn on screen loads its image (the host draws no frames, so the test draws one)
        View screen = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size, so drawing into it reaches every item of the strip
        // that is laid out on screen.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(frame);
        Backend.waitFor(() -> ((ExtendedImageView) strip.getChildAt(1).findViewById(R.id.extended_image)).isImageSetted());
        // once the trailer's poster is in, the next frames load and set nothing again
        final View poster = strip.getChildAt(0).findViewById(R.id.image);
        // The play button becomes visible only once the trailer's poster is in, so the Drawable
        // read next is the final one; assertSame after another frame shows that drawing did not
        // replace it.
        Backend.waitFor(() -> strip.getChildAt(0).findViewById(R.id.play_button).getVisibility() == View.VISIBLE);
        Drawable loaded = poster.getBackground();
        screen.draw(frame);
        assertSame(loaded, poster.getBackground());
        strip.getChildAt(2).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(BigGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // Strip item 2 opens the gallery at index 1, because the trailer takes strip position 0
        // and is not in the gallery: strip index minus one.
        assertEquals(1, gallery.getIntExtra("show_from_extra", -1));
        assertEquals(3, gallery.getStringArrayListExtra("urls_extra").size());

        ViewGroup links = (ViewGroup) about.findViewById(R.id.links_layout);
        // The card has exactly one link, and tapping it starts BuyTicketActivity.
        assertEquals(1, links.getChildCount());
        links.getChildAt(0).performClick();
        assertEquals(BuyTicketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTrailerItemOpensTheTrailerAtItsLocationEvenWhenTappedBeforeIt() throws Exception {
        // Holds back the trailer answer, so the tap below lands while the trailer's location is
        // still unknown.
        System.setProperty("backend.trailer.delay", "3000");
        final SingleMovieActivity activity = openFilm(1001);
        View about = about(activity);
        final View trailer = ((ViewGroup) about.findViewById(R.id.contentHolder)).getChildAt(0);
        trailer.performClick();
        // Nothing starts at the moment of the tap; the player opens only after the answer arrives,
        // so the tap must be remembered until then.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.clearProperty("backend.trailer.delay");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://localhost:18080/trailers/trl1001.mp4", play.getStringExtra("url"));

        // Film 1002 has no trailer, so its strip starts with a plain image item.
        View withoutTrailer = ((ViewGroup) about(openFilm(1002)).findViewById(R.id.contentHolder)).getChildAt(0);
        assertFalse(withoutTrailer.findViewById(R.id.extended_image) instanceof TrailerView);
        // Waits for the remaining trailer requests to end, so none is still running when the
        // @After check and the next test start.
        backgroundTasksEnd();
    }

    @Test
    public void aTrailerWhoseHostsFailLeavesTheCardUsable() throws Exception {
        // The film is read before the property is set, so only the requests of the opened card
        // meet the failing hosts.
        Event film = Event.getEventById(1001, new EventsParser(app).getData(app));
        System.setProperty("backend.down", "true");
        SingleMovieActivity activity = openFilm(film);
        ViewGroup strip = (ViewGroup) about(activity).findViewById(R.id.contentHolder);
        tap(strip.getChildAt(0));
        backgroundTasksEnd();
        Backend.idle();
        // After the failed trailer request has ended and the main looper is idle, the tap has
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(strip.getChildAt(1));
        assertEquals(BigGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test(expected = java.io.IOException.class)
    public void aTokenAnswerThatIsNotXmlFailsTheRequest() throws Exception {
        // The closing tag does not match the opening one, so the body is not well-formed XML and
        // parse must throw IOException.
        new TokenParser().parse(new java.io.ByteArrayInputStream("<token>a</other>".getBytes("UTF-8")), 200, null);
    }

    @Test
    public void theGalleryMovesBetweenShotsAndItsPointsHide() throws Exception {
        Intent intent = new Intent(app, BigGalleryActivity.class)
                .putStringArrayListExtra("urls_extra", new ArrayList<String>(Arrays.asList(
                        "http://localhost:18080/images/shot1001a.png", "http://localhost:18080/images/shot1001b.png")))
                .putExtra("show_from_extra", 0);
        BigGalleryActivity gallery = Robolectric.buildActivity(BigGalleryActivity.class, intent).setup().get();
        // Lets the gallery settle at shot 0, where back is disabled because there is no earlier
        // shot.
        Backend.idle();
        View back = gallery.findViewById(R.id.back);
        View forward = gallery.findViewById(R.id.forward);
        assertFalse(back.isEnabled());
        forward.performClick();
        Backend.idle();
        assertTrue(back.isEnabled());
        // With two shots, one step forward reaches the last shot: back turns on and forward turns
        // off.
        assertFalse(forward.isEnabled());
        PointsView points = (PointsView) gallery.findViewById(R.id.pointsView);
        assertEquals(View.VISIBLE, points.getVisibility());
        // Advances the main looper's clock by two seconds so that the delayed hiding of the points
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(points.getVisibility() == View.VISIBLE);
    }

    /** The list of the Near tab, tapped in the card's bar, once it has loaded. */
    private static ListView schedule(final SingleMovieActivity activity, final int rows) throws Exception {
        // Switches to the tab by its label, as a tap on the card's bar would.
        MovieScreens.tapTab(activity, R.string.cinema_near);
        final String tag = "near";
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        final MovieScheduleRequestFragment fragment = (MovieScheduleRequestFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        // The adapter holds the cinema rows plus two more rows. With one cinema the count is 3 and
        // the cinema sits at position 1, as the schedule test reads it; with none the count is 2.
        Backend.waitFor(() -> !fragment.isRequestInProgress() && list.getVisibility() == View.VISIBLE
                && list.getAdapter() != null && list.getAdapter().getCount() == rows + 2);
        return list;
    }

    private static void chooseDate(SingleMovieActivity activity, Calendar day) {
        // The date is chosen through the card's picker dialog, so the schedule tab loads the
        // chosen day.
        activity.showDataPickerDlg(null);
        Backend.pickDate(day);
    }

    @Test
    public void scheduleListsTheCinemasOfTheDayAndATimeOnSaleOpensThePurchase() throws Exception {
        SingleMovieActivity activity = openFilm(1001);
        // Waits until the about tab has loaded before the date is chosen.
        about(activity);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        chooseDate(activity, tomorrow);
        ListView list = schedule(activity, 1);
        assertEquals("Октябрь", ((Place) list.getAdapter().getItem(1)).getTitle());
        GridView grid = (GridView) list.getAdapter().getView(1, null, list).findViewById(R.id.schedule_table);
        assertEquals(2, grid.getAdapter().getCount());
        // Taps the second of the two times; the intent carries the purchase id under "kassId".
        grid.getAdapter().getView(1, null, grid).performClick();
        // %1$tY%1$tm%1$td writes tomorrow as eight digits: four for the year, then two for the
        // month and two for the day.
        assertEquals(String.format("S501-1001-%1$tY%1$tm%1$td-1900", tomorrow),
                shadowOf(activity).getNextStartedActivity().getStringExtra("kassId"));
    }

    @Test
    public void aShowingGoesOnSaleTheGivenDaysBeforeItsDate() {
        ScheduleTime time = new ScheduleTime("19:00");
        // The showing goes on sale three days before its date.
        time.setSaleFromDays(3);
        ArrayList<ScheduleTime> times = new ArrayList<ScheduleTime>(Collections.singletonList(time));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar inFiveDays = Calendar.getInstance();
        inFiveDays.add(Calendar.DAY_OF_MONTH, 5);
        // Tomorrow is one day ahead, within the three days, so the showing can be bought; five
        // days ahead is beyond the three days, so it cannot.
        assertTrue(MovieScheduleRequestFragment.getRelativeScheduleTimeArray(times, tomorrow).get(0).isCanBuy);
        assertFalse(MovieScheduleRequestFragment.getRelativeScheduleTimeArray(times, inFiveDays).get(0).isCanBuy);
    }

    @Test
    public void aTrailerTurnedWhileItLoadsShowsItsOwnProgressThatBackCloses() throws Exception {
        TrailerActivity.actionStartActivity(openFilm(1001), "http://localhost:18080/trailers/trl1001.mp4");
        Intent play = shadowOf(app).getNextStartedActivity();
        // recreate() rebuilds the player as a rotation would, while the trailer is still loading.
        TrailerActivity turned = Robolectric.buildActivity(TrailerActivity.class, play).setup().recreate().get();
        // The dialog checked here is the one that the rebuilt player shows, and its back press
        // must finish that same instance.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.onBackPressed();
        Backend.idle();
        assertTrue(turned.isFinishing());
    }

    @Test
    public void aDayWithoutShowsNamesTheNearestDateWithSome() throws Exception {
        SingleMovieActivity activity = openFilm(1003);
        about(activity);
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
        // Film 1003 has no shows two days ahead, so the schedule waits for an empty list, which is
        // two rows.
        chooseDate(activity, inTwoDays);
        schedule(activity, 0);
        Calendar today = Calendar.getInstance();
        // The expected nearest date is today's day of the month followed by a month name.
        // Calendar.MONTH is zero-based, so January takes the first entry of R.array.months.
        String nearest = today.get(Calendar.DAY_OF_MONTH) + " " + activity.getResources().getStringArray(R.array.months)[today.get(Calendar.MONTH)];
        View empty = activity.getSupportFragmentManager().findFragmentByTag("near").getView().findViewById(android.R.id.empty);
        assertEquals(activity.getString(R.string.cinema_no_instances_with_additional_info, nearest), ((TextView) empty).getText().toString());
    }
}
