/*
 * Robolectric tests of the search field in the action bar. setUp registers a speech recognizer so
 * the microphone is offered, opens the main screen and its search field, and waits until an empty
 * query lists all films and cinemas of the city. SystemSearchables replaces SearchManager's lookup
 * so the field gets its searchable configuration from the manifest. The tests type or speak a
 * query and check the suggestions and the intents they start, and the last test opens the search
 * of both cards.
 */
package ru.yandex.afisha.util;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.MovieScreens;
import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.MainTabActivity;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.screen.cinema.CinemaActivity;
import ru.yandex.afisha.screen.movie_card.SingleMovieActivity;
import ru.yandex.afisha.xml.EventsParser;
import ru.yandex.widget.SearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SystemSearchables.class)
public class SearchTest {

    /** The host's lookup of an activity's searchable configuration in its manifest meta-data; Robolectric's answers null. */
    @Implements(SearchManager.class)
    public static class SystemSearchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            return SearchableInfo.getActivityMetaData(context,
                    context.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA), 0);
        }
    }

    private MainTabActivity activity;
    private SearchView searchView;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // a speech recognizer is installed
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.recognizer";
        recognizer.activityInfo.name = "com.example.recognizer.RecognizeActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        activity = MovieScreens.startMain();
        searchView = openSearch(activity);
        final AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
        // the films and cinemas of the city have loaded when an empty query lists them all
        Backend.waitFor(() -> {
            // The text is set again on every poll, so the filter reruns on data that may have
            // finished loading since the last try.
            text.setText("");
            // Four films and four cinemas.
            return searchView.getSuggestionsAdapter().getCount() == 4 + 4;
        });
    }

    /** A tap on the search icon of the action bar: the search field opens and shows the microphone. */
    private static SearchView openSearch(Activity activity) throws Exception {
        final View screen = activity.getWindow().getDecorView();
        final String title = activity.getString(R.string.menu_search);
        // Searches by the menu title, because the search icon is found through its content
        // description rather than an id.
        Backend.waitFor(() -> findByDescription(screen, title) != null);
        findByDescription(screen, title).performClick();
        Backend.waitFor(() -> find(screen) != null);
        SearchView searchView = find(screen);
        // Every opened search field must offer the microphone;
        // theSearchFieldsOfBothCardsShowTheMicrophone relies on this check.
        assertTrue(searchView.findViewById(R.id.abs__search_voice_btn).isShown());
        return searchView;
    }

    private static View findByDescription(View view, String description) {
        // Depth-first search that returns the first shown view whose content description equals
        // the text. String.valueOf turns a null description into "null", so views without a
        // description never match a real title.
        if (description.contentEquals(String.valueOf(view.getContentDescription())) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SearchView find(View view) {
        // Depth-first search that returns the first SearchView in the tree, or null if there is
        // none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void type(String query) {
        ((AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text)).setText(query);
        // Idles so the suggestion filtering for the new text has finished before the test counts
        // suggestions.
        Backend.idle();
    }

    @Test
    public void typingSuggestsMatchingFilmsAndCinemasAndAPickOpensItsCard() {
        type("зв");
        // Two matches come back: the film at position 0 and a cinema at position 1.
        assertEquals(2, searchView.getSuggestionsAdapter().getCount());
        searchView.launchSuggestion(0, 0, null);
        Intent film = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleMovieActivity.class.getName(), film.getComponent().getClassName());
        assertEquals("Звёздный путь", ((Event) film.getSerializableExtra("Movie")).getTitle());

        searchView.launchSuggestion(1, 0, null);
        Intent cinema = shadowOf(activity).getNextStartedActivity();
        // A cinema suggestion opens the same places URI form that CinemaActivity is started with
        // at the end of this file.
        assertEquals("afisha://places/213/503", cinema.getDataString());
    }

    @Test
    public void submittingTextWithoutMatchSaysSo() {
        type("ялта");
        searchView.setQuery("ялта", true);
        // Submitting a query with no match shows the not-found toast.
        assertEquals(activity.getString(R.string.search_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMicrophoneStartsRecognitionWhoseResultFillsTheQuery() {
        View microphone = searchView.findViewById(R.id.abs__search_voice_btn);
        assertTrue(microphone.isShown());
        microphone.performClick();
        ShadowActivity.IntentForResult recognition = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognition.intent.getAction());
        // The result comes back under this request code, which is how the recognition result gets
        // matched to the search field.
        assertEquals(SuggestionHelper.SEARCH_REQUEST_CODE, recognition.requestCode);

        shadowOf(activity).receiveResult(recognition.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("пионер", "пион"))));
        Backend.idle();
        // Of the two recognized alternatives, the first fills the query, and it matches one
        // suggestion.
        assertEquals("пионер", searchView.getQuery().toString());
        assertEquals(1, searchView.getSuggestionsAdapter().getCount());

        shadowOf(activity).receiveResult(recognition.intent, Activity.RESULT_CANCELED, null);
        Backend.idle();
        // A cancelled recognition leaves the query empty.
        assertEquals("", searchView.getQuery().toString());
    }

    @Test
    public void theSearchFieldsOfBothCardsShowTheMicrophone() throws Exception {
        YAApplication app = (YAApplication) activity.getApplication();
        Event film = Event.getEventById(1001, new EventsParser(app).getData(app));
        openSearch(Robolectric.buildActivity(SingleMovieActivity.class,
                new Intent(app, SingleMovieActivity.class).putExtra("Movie", film).putExtra("cityID", 213)).setup().get());
        openSearch(Robolectric.buildActivity(CinemaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("afisha://places/213/501"))).setup().get());
    }
}
