package ru.yandex.afisha.util;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ru.yandex.afisha.Backend;
import ru.yandex.afisha.MovieScreens;
import ru.yandex.afisha.R;
import ru.yandex.afisha.activity.MainTabActivity;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.screen.movie_card.SingleMovieActivity;
import ru.yandex.widget.SearchView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private MainTabActivity activity;
    private SearchView searchView;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        activity = MovieScreens.startMain();
        // a tap on the search icon of the action bar
        final String title = activity.getString(R.string.menu_search);
        Backend.waitFor(() -> findByDescription(activity.getWindow().getDecorView(), title) != null);
        findByDescription(activity.getWindow().getDecorView(), title).performClick();
        Backend.waitFor(() -> find(activity.getWindow().getDecorView()) != null);
        searchView = find(activity.getWindow().getDecorView());
        final AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
        // the films and cinemas of the city have loaded when an empty query lists them all
        Backend.waitFor(() -> {
            text.setText("");
            return searchView.getSuggestionsAdapter().getCount() == 4 + 4;
        });
    }

    private static View findByDescription(View view, String description) {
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
        Backend.idle();
    }

    @Test
    public void typingSuggestsMatchingFilmsAndCinemasAndAPickOpensItsCard() {
        type("зв");
        assertEquals(2, searchView.getSuggestionsAdapter().getCount());
        searchView.launchSuggestion(0, 0, null);
        Intent film = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleMovieActivity.class.getName(), film.getComponent().getClassName());
        assertEquals("Звёздный путь", ((Event) film.getSerializableExtra("Movie")).getTitle());

        searchView.launchSuggestion(1, 0, null);
        Intent cinema = shadowOf(activity).getNextStartedActivity();
        assertEquals("afisha://places/213/503", cinema.getDataString());
    }

    @Test
    public void submittingTextWithoutMatchSaysSo() {
        type("ялта");
        searchView.setQuery("ялта", true);
        assertEquals(activity.getString(R.string.search_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMicrophoneStartsRecognitionWhoseResultFillsTheQuery() {
        searchView.findViewById(R.id.abs__search_voice_btn).performClick();
        ShadowActivity.IntentForResult recognition = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognition.intent.getAction());
        assertEquals(SuggestionHelper.SEARCH_REQUEST_CODE, recognition.requestCode);

        shadowOf(activity).receiveResult(recognition.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("пионер", "пион"))));
        Backend.idle();
        assertEquals("пионер", searchView.getQuery().toString());
        assertEquals(1, searchView.getSuggestionsAdapter().getCount());

        shadowOf(activity).receiveResult(recognition.intent, Activity.RESULT_CANCELED, null);
        Backend.idle();
        assertEquals("", searchView.getQuery().toString());
    }
}
