/*
 * Extends the ActionBarSherlock search view. The constructor routes clicks on a suggestion to
 * launchSuggestion and clicks on the library's voice button to a speech recognition request.
 * launchSuggestion looks the position up in the list held by the SuggestionHelper, which must be
 * set beforehand, and opens a film card for an Event or a cinema for a Place. Voice search uses
 * startActivityForResult with SuggestionHelper.SEARCH_REQUEST_CODE, so the result arrives in the
 * hosting Activity.
 */
package ru.yandex.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import ru.yandex.afisha.R;
import ru.yandex.afisha.adapter.Searchable;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.screen.cinema.OnCinemaSelectedListener;
import ru.yandex.afisha.screen.movie_card.SingleMovieActivity;
import ru.yandex.afisha.util.SuggestionHelper;

/**
 * The action bar search field of films and cinemas. A picked suggestion opens its film or cinema
 * card; the microphone starts speech recognition, whose result the screen hands back to the
 * SuggestionHelper.
 */
public class SearchView extends com.actionbarsherlock.widget.SearchView {

    private SuggestionHelper suggestionHelper;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSuggestionListener(new OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // false lets the base view apply its default handling when a suggestion is only
                // highlighted.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                launchSuggestion(position, 0, null);
                // true marks the click as handled even when launchSuggestion opened nothing, so
                // the base view never runs its own launch.
                return true;
            }
        });
        // The button is looked up by the library's resource id inside this view's own layout.
        findViewById(R.id.abs__search_voice_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch(v);
            }
        });
    }

    public void setSuggestionHelper(SuggestionHelper suggestionHelper) {
        this.suggestionHelper = suggestionHelper;
    }

    /**
     * Opens the suggestion at the position among those that match the query.
     *
     * @return false when there is no such suggestion
     */
    public boolean launchSuggestion(int position, int actionKey, String actionMsg) {
        // Without a helper, or when the view's context is not itself an Activity (for example a
        // wrapped context), there is nothing to start from.
        if (suggestionHelper == null || !(getContext() instanceof Activity)) {
            return false;
        }
        ArrayList<Searchable> suggestions = suggestionHelper.getSuggestions();
        // Out-of-range positions return false instead of throwing; for example, position 3 with
        // three suggestions is rejected.
        if (position < 0 || position >= suggestions.size()) {
            return false;
        }
        Activity activity = (Activity) getContext();
        Searchable item = suggestions.get(position);
        if (item instanceof Event) {
            SingleMovieActivity.startMovieActivity(activity, (Event) item);
        } else if (item instanceof Place) {
            OnCinemaSelectedListener.onItemClicked(activity, (Place) item);
        }
        // An item that is neither an Event nor a Place still returns true, without opening
        // anything.
        return true;
    }

    private void startVoiceSearch(View voiceButton) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            ((Activity) getContext()).startActivityForResult(intent, SuggestionHelper.SEARCH_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // No activity handles speech recognition, so the button is hidden and not offered
            // again.
            voiceButton.setVisibility(GONE);
        }
    }
}
