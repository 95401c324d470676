package ru.yandex.afisha.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.MovieScreens;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.BuyTicketActivity;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.ScheduleUrl;
import ru.yandex.afisha.screen.cinema.CinemaActivity;
import ru.yandex.afisha.screen.cinema.CinemaInfoFragment;
import ru.yandex.afisha.screen.cinema.CinemaInstancesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CinemaCardTest {

    private YAApplication app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // The application is kept so the favourites can be read.
        app = Backend.installedIn(213);
    }

    /** The card as the deep link of a cinema row opens it. */
    private CinemaActivity openCinema(int placeId) {
        // The URI has the same form that a cinema row sends: city 213 and the given place id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("afisha://places/213/" + placeId));
        return Robolectric.buildActivity(CinemaActivity.class, link).setup().get();
    }

    private static ViewGroup links(final CinemaActivity activity) throws Exception {
        final CinemaInfoFragment info = (CinemaInfoFragment) activity.getSupportFragmentManager().findFragmentByTag("about");
        // The main view turns visible only after the details have loaded, so it marks the end of
        // the load.
        Backend.waitFor(() -> info.getView() != null && !info.isRequestInProgress()
                && info.getView().findViewById(R.id.main_view).getVisibility() == View.VISIBLE);
        return (ViewGroup) info.getView().findViewById(R.id.cinema_links_layout);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutTabShowsTheCinemaAndItsLinks() throws Exception {
        CinemaActivity activity = openCinema(501);
        ViewGroup links = links(activity);
        // The cinema title is shown in the action bar, which belongs to the window and not to the
        // fragment.
        assertEquals("Октябрь", text(activity.getWindow().getDecorView(), R.id.action_bar_title));
        View about = activity.getSupportFragmentManager().findFragmentByTag("about").getView();
        assertEquals("Новый Арбат, 24", text(about, R.id.cinema_address));
        assertEquals("\u25CF Арбатская, \u25CF Смоленская", text(about, R.id.cinema_metro_stations));
        assertEquals("250–450 руб.", text(about, R.id.cinema_tickets_range));
        assertEquals("Большой кинотеатр в центре.", text(about, R.id.cinema_description));

        // buy, two phones, site
        assertEquals(4, links.getChildCount());
        // Child 1 is the first phone, shown with its label.
        assertEquals("+7 (495) 123-45-67", text(links.getChildAt(1), R.id.cinema_item_value));
        assertEquals("касса", text(links.getChildAt(1), R.id.cinema_item_description));
        assertEquals("oktyabr.example", text(links.getChildAt(3), R.id.cinema_item_value));

        links.getChildAt(1).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number is the shown phone without spaces, brackets or dashes: "+7 (495)
        // 123-45-67" becomes "+74951234567"; trim covers whitespace around it.
        assertEquals("+74951234567", dial.getData().getSchemeSpecificPart().trim());

        // The buy row passes the cinema's ScheduleUrl as a Parcelable extra.
        links.getChildAt(0).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyTicketActivity.class.getName(), buy.getComponent().getClassName());
        ScheduleUrl scheduleUrl = buy.getParcelableExtra("scheduleUrl");
        assertEquals("http://localhost:18080/kassa/page?placeid=501", scheduleUrl.getUrl());
    }

    @Test
    public void aCinemaWithoutSaleHasNoBuyLink() throws Exception {
        ViewGroup links = links(openCinema(503));
        // A cinema with no sale and a single phone has only one row.
        assertEquals(1, links.getChildCount());
        assertEquals("+7 (495) 916-91-69", text(links.getChildAt(0), R.id.cinema_item_value));
    }

    @Test
    public void theLikeButtonAddsAndRemovesTheFavourite() throws Exception {
        CinemaActivity activity = openCinema(502);
        ToggleButton like = (ToggleButton) activity.findViewById(R.id.like_button);
        // The checked state and the favourites list change together, and the second click empties
        // the list.
        like.performClick();
        assertTrue(like.isChecked());
        assertEquals(502, app.getFavouritesIds().get(0).intValue());
        like.performClick();
        assertFalse(like.isChecked());
        assertTrue(app.getFavouritesIds().isEmpty());
    }

    private static ListView showtimes(final CinemaActivity activity, final int films) throws Exception {
        // The instances fragment can be missing right after the tab tap, so the wait comes before
        // the lookup.
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("instances") != null);
        final CinemaInstancesFragment fragment = (CinemaInstancesFragment) activity.getSupportFragmentManager().findFragmentByTag("instances");
        final ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        // The count is films + 1 because there is an extra item at position 0; film rows start at
        // position 1.
        Backend.waitFor(() -> !fragment.isRequestInProgress() && list.getVisibility() == View.VISIBLE
                && list.getAdapter() != null && list.getAdapter().getCount() == films + 1);
        return list;
    }

    private static void chooseDate(CinemaActivity activity, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // This opens the date picker; Backend.pickDate then picks the day that lies the given
        // number of days from today.
        activity.showDataPickerDlg(null);
        Backend.pickDate(day);
    }

    @Test
    public void showtimesOfTheChosenDateAndATimeOnSaleOpensThePurchase() throws Exception {
        CinemaActivity activity = openCinema(501);
        MovieScreens.tapTab(activity, R.string.cinema_instances_tab_label);
        // Today has two films, and waiting here lets the date change start from a finished load.
        showtimes(activity, 2);

        chooseDate(activity, 1);
        ListView list = showtimes(activity, 2);
        assertEquals("Алмазный лес", ((Event) list.getAdapter().getItem(1)).getTitle());
        assertEquals("Звёздный путь", ((Event) list.getAdapter().getItem(2)).getTitle());
        View row = list.getAdapter().getView(1, null, list);
        GridView grid = (GridView) row.findViewById(R.id.schedule_table);
        // The first film tomorrow has two times.
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("12:00", ((TextView) cell).getText().toString());
        cell.performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The kassId joins "S", the place, the film, the date as yyyymmdd and the time as hhmm:
        // place 501, film 1003 and 12:00 give S501-1003-<yyyymmdd>-1200.
        assertEquals(String.format("S501-1003-%1$tY%1$tm%1$td-1200", tomorrow), buy.getStringExtra("kassId"));

        chooseDate(activity, -1);
        list = showtimes(activity, 1);
        row = list.getAdapter().getView(1, null, list);
        grid = (GridView) row.findViewById(R.id.schedule_table);
        // For yesterday's session a click starts nothing.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        chooseDate(activity, 5);
        // Five days ahead has no showtimes, so only the extra item remains and the empty text says
        // why.
        showtimes(activity, 0);
        TextView empty = (TextView) activity.getSupportFragmentManager().findFragmentByTag("instances").getView().findViewById(android.R.id.empty);
        assertEquals(activity.getString(R.string.cinema_no_instances_for_selected_date), empty.getText().toString());
    }

    @Test
    public void purchaseLoadsTheSessionPageDialsAndClosesAtHome() {
        Intent bySession = new Intent(app, BuyTicketActivity.class).putExtra("kassId", "S501-1001-20141215-2030");
        BuyTicketActivity bySessionActivity = Robolectric.buildActivity(BuyTicketActivity.class, bySession).setup().get();
        WebView web = (WebView) bySessionActivity.findViewById(R.id.webview);
        // The purchase URL is built from the kassId alone, which is appended as sessionid.
        assertEquals("https://localhost:18080/ticket_purchase?WidgetKey=YOUR_WIDGET_KEY&DeviceType=Mobile&sessionid=S501-1001-20141215-2030",
                shadowOf(web).getLastLoadedUrl());
        JsResult confirm = new JsResult(null);
        // A JavaScript confirm from the page opens a native dialog.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, shadowOf(web).getLastLoadedUrl(), "Отменить заказ?", confirm);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // Backing out of the dialog cancels the JsResult once the posted work has run.
        question.onBackPressed();
        Backend.idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        // tel: links open the dialer instead of loading in the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+74951234567");
        assertEquals(Intent.ACTION_DIAL, shadowOf(bySessionActivity).getNextStartedActivity().getAction());

        ScheduleUrl scheduleUrl = new ScheduleUrl();
        scheduleUrl.setUrl("http://localhost:18080/kassa/page?placeid=501");
        scheduleUrl.setHomeUrl("http://localhost:18080/kassa/home");
        // The cast picks the Parcelable overload of putExtra, which getParcelableExtra reads back.
        Intent bySchedule = new Intent(app, BuyTicketActivity.class).putExtra("scheduleUrl", (android.os.Parcelable) scheduleUrl);
        BuyTicketActivity byScheduleActivity = Robolectric.buildActivity(BuyTicketActivity.class, bySchedule).setup().get();
        web = (WebView) byScheduleActivity.findViewById(R.id.webview);
        assertEquals("http://localhost:18080/kassa/page?placeid=501", shadowOf(web).getLastLoadedUrl());
        // A session page inside the flow leaves the screen open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:18080/ticket_purchase?sessionid=S1");
        assertFalse(byScheduleActivity.isFinishing());
        // The home URL with extra parameters appended finishes the activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:18080/kassa/home&Latitude=55.7&Longitude=37.6");
        assertTrue(byScheduleActivity.isFinishing());

        BuyTicketActivity withNothing = Robolectric.buildActivity(BuyTicketActivity.class).setup().get();
        // With neither a kassId nor a scheduleUrl extra, the activity finishes at once.
        assertTrue(withNothing.isFinishing());
    }
}
