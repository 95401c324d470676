/*
 * Connects an action-bar search item to a search view whose suggestion dropdown lists events and
 * places. Expanding the item starts a background load through the events and places parsers. The
 * load's result replaces the contents of the shared suggestions list. Each text change then builds
 * a new filtered cursor over that list and hands it to the adapter, which highlights the matched
 * text. Matching is a case-insensitive substring test in the keyboard's locale, and getSuggestions
 * repeats the same test to return the matching objects. cleanVariables detaches the listeners and
 * drops the view references, so no method that touches the views may run after it.
 */
package ru.yandex.afisha.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Locale;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.adapter.Searchable;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.xml.EventsParser;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;
import ru.yandex.widget.SearchView;

public class SuggestionHelper {
    protected final String TAG = SuggestionHelper.class.getName();

    private Activity activity;
    private SearchView searchView;
    private AutoCompleteTextView searchTextView;
    private Menu menu;
    private MenuItem searchMenu;
    /**
     * Shared source for every cursor and for getSuggestions; the load task fills it in place, and
     * each cursor row's _id is an index into it.
     */
    private ArrayList<Searchable> suggestions = new ArrayList<Searchable>();
    /**
     * Kept so that expanding the search item again can cancel a load that is still running before
     * a new one starts.
     */
    private AsyncTask<Void, Void, ArrayList<Searchable>> suggestsAsyncTask;
    
    public static final int SEARCH_REQUEST_CODE = 999;

    /**
     * The whole setup sits in one try block: if the menu lacks the search item or a cast fails,
     * the error is only logged and the remaining fields stay null, so later calls depend on this
     * having succeeded.
     */
    public SuggestionHelper(Activity activity, Menu menu) {
        try {
            this.activity = activity;
            this.menu = menu;
    
            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) activity
                    .getSystemService(Context.SEARCH_SERVICE);
    
                    searchMenu = menu.findItem(R.id.menu_search);
                    searchView = (SearchView) searchMenu.getActionView();
                    searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
                    searchView.setSearchableInfo(searchManager
                            .getSearchableInfo(activity.getComponentName()));
            
                    // The first cursor uses an empty filter, which would match every item because
                    // any string contains "", but the list stays empty until the load task
                    // finishes.
                    FilteredMatrixCursor mc = new FilteredMatrixCursor("", suggestions);
                    SuggestAdapter adapter = new SuggestAdapter(activity, mc);
            
                    searchView.setSuggestionHelper(this);
                    searchView.setOnQueryTextListener(mQueryTextListener);
                    searchMenu.setOnActionExpandListener(mOnActionExpandListener);
                    searchView.setSuggestionsAdapter(adapter);
        } catch (Exception e) {
            Log.e(TAG, "Can't create SuggestionHelper. " + e);
        }
    }

    /**
     * Get the current locale define by keyboard language
     * 
     * @return Locale current locale
     */
    private Locale getCurrentInputLanguageLocale() {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    
        // The default locale is the fallback whenever the keyboard locale cannot be read or has an
        // unexpected shape, so callers always get a non-null locale.
        Locale inputLocale = Locale.getDefault();
    
        if (Build.VERSION.SDK_INT >= 11) {
            // get keyboard language on api level >= 11
            if (imm.getCurrentInputMethodSubtype() != null) {
                String inputMethodLocale = imm.getCurrentInputMethodSubtype().getLocale();
                if (TextUtils.isEmpty(inputMethodLocale) == false) {
    
                    try {
                        int localeLength = inputMethodLocale.length();
                        // A five-character tag such as "en_US" is split around its separator into
                        // language "en" and country "US"; a two-character tag such as "ru" becomes
                        // a language-only locale, and any other length keeps the default.
                        if (localeLength == 5) {
                            inputLocale = new Locale(inputMethodLocale.substring(0, 2),
                                    inputMethodLocale.substring(3, 5));
                        } else if (localeLength == 2) {
                            inputLocale = new Locale(inputMethodLocale);
                        } else {
                            inputLocale = Locale.getDefault();
                        }
                    } catch (StringIndexOutOfBoundsException sIOBE) {
                        inputLocale = Locale.getDefault();
                    }
                }
            }
        }
    
        return inputLocale;
    }

    /**
     * Method for getting main application object
     * 
     * @return main application object
     */
    private YAApplication getAfishaApp() {
        return ((YAApplication) activity.getApplication());
    }
    
    /**
     * Detaches the listeners and adapter before dropping the references; after this a finishing
     * load task sees a null activity and discards its result instead of touching the nulled list.
     */
    public void cleanVariables() {
        searchView.setOnQueryTextListener(null);
        searchMenu.setOnActionExpandListener(null);
        searchView.setSuggestionsAdapter(null);
        
        activity = null;
        searchView = null;
        searchTextView = null;
        searchMenu = null;
        suggestions = null;
    }
    
    public void setSearchQuery(String searchQuery) {
        searchTextView.setText(searchQuery);
    }

    /**
     * Uses only the first recognition result, or clears the field when the list is null or empty.
     */
    public void setVoiceSearchQuery(ArrayList<String> searchResultsList) {
        if (searchResultsList != null && searchResultsList.size() > 0) {
            setSearchQuery(searchResultsList.get(0));
        } else {
            setSearchQuery("");
        }
    }

    private MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Every expand cancels the previous load and starts a new one, so suggestions reload
            // each time search opens; a cancelled task gets no onPostExecute call, so it cannot
            // overwrite the newer result.
            if (suggestsAsyncTask != null) {
                suggestsAsyncTask.cancel(true);
            }
            suggestsAsyncTask = createSearchTask();
            suggestsAsyncTask.execute((Void) null);
            searchView.onActionViewExpanded();
            String searchEventName = activity.getString(R.string.search_event);
            StatUtils.logEvent(searchEventName);
            // Returning true lets the item expand; the collapse handler below returns true for the
            // same reason.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            searchView.onActionViewCollapsed();
            return true;
        }

    };

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // A false result from launchSuggestion shows a not-found toast; in either case the
            // search item collapses afterwards.
            if (searchView.launchSuggestion(0, 0, null) == false) {
                Toast.makeText(activity, R.string.search_not_found, Toast.LENGTH_SHORT).show();
            }
            
            closeSearchView();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // A fresh cursor is built over the whole list on every keystroke, and the adapter's
            // changeCursor picks up its filter for highlighting.
            MatrixCursor mc = new FilteredMatrixCursor(newText, suggestions);
            searchView.getSuggestionsAdapter().changeCursor(mc);
            return true;
        }
    };

    private AsyncTask<Void, Void, ArrayList<Searchable>> createSearchTask() {
        // Taken here, on the UI thread: cleanVariables may drop the activity while the task runs.
        final YAApplication app = getAfishaApp();
        return new AsyncTask<Void, Void, ArrayList<Searchable>>() {

            @Override
            protected ArrayList<Searchable> doInBackground(Void... params) {

                // Events are added before places, so the row indices for places start after the
                // last event.
                ArrayList<Searchable> searchableList = new ArrayList<Searchable>();
                
                EventsParser eventsParser = new EventsParser(app);
                // Events and places are fetched in separate try blocks, so a failure in one source
                // still returns the other; if both fail the list is empty.
                try {
                    ArrayList<Event> eventsFromWeb = eventsParser.getData(app);
                    if (eventsFromWeb != null && eventsFromWeb.size() > 0) {
                        searchableList.addAll(eventsFromWeb);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Can't get suggestions. " + e);
                }
                
                PlacesParser placesParser = new PlacesParser(app);
                try {
                    ArrayList<Place> placesFromWeb = placesParser.getData(app);
                    if (placesFromWeb != null && placesFromWeb.size() > 0) {
                        searchableList.addAll(placesFromWeb);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Can't get suggestions. " + e);
                }
                return searchableList;
            }

            @Override
            protected void onPostExecute(ArrayList<Searchable> result) {
                super.onPostExecute(result);
                // A null activity means cleanVariables has already run, so the result is dropped.
                if (activity != null) {
                    // The list is cleared and refilled in place rather than replaced, keeping the
                    // same object that getSuggestions reads.
                    suggestions.clear();
                    suggestions.addAll(result);
                    
                    // Rebuilding the cursor with the text already typed shows the loaded
                    // suggestions without waiting for another keystroke.
                    AutoCompleteTextView text = (AutoCompleteTextView) searchView
                            .findViewById(R.id.abs__search_src_text);
                    String userText = text.getText().toString();
                    FilteredMatrixCursor mc = new FilteredMatrixCursor(userText, suggestions);
                    searchView.getSuggestionsAdapter().changeCursor(mc);
                }
            }

        };
    }

    /**
     * Column names for the suggestion cursors; "_id" is the row id column name that CursorAdapter
     * requires.
     */
    public static class CURSOR_COLUMNS{
        public static final String ID = "_id";
        public static final String SUGGEST = "suggest";
        public static final String TYPE = "type";
    }
    
    /**
     * Rows are computed once in the constructor, so each cursor is a snapshot of the list and the
     * filter at build time.
     */
    private class FilteredMatrixCursor extends MatrixCursor {
        private String filter;

        public FilteredMatrixCursor(String filter, ArrayList<Searchable> list) {
            super(new String[] {
                CURSOR_COLUMNS.ID, 
                CURSOR_COLUMNS.SUGGEST, 
                CURSOR_COLUMNS.TYPE
            });
            this.filter = filter;
            // Example: with items "Avatar" and "Matrix" and filter "TRI", both sides are
            // lowercased and only "matrix" contains "tri". One row (1, "Matrix", its type) is
            // added, keeping index 1 as _id.
            for (int i = 0; i < list.size(); i++) {
                Locale inputLocale = getCurrentInputLanguageLocale();
                if (list.get(i).toSearchString().toLowerCase(inputLocale)
                        .contains(filter.toLowerCase(inputLocale))) {
                    newRow().add(Integer.valueOf(i)).add(list.get(i).toSearchString())
                            .add(list.get(i).getType());
                }
            }
        }

        /**
         * Turns a null filter into "", so the adapter treats null and empty alike.
         */
        public String getFilter() {
            return TextUtils.isEmpty(filter) ? "" : filter;
        }

    }

    /**
     * Custom search suggestions list adapter that highlights the filter text
     */
    private class SuggestAdapter extends SimpleCursorAdapter {
        /**
         * The adapter keeps its own typed reference to the current cursor and its filter, replaced
         * together in changeCursor, because getView reads rows directly from it.
         */
        private FilteredMatrixCursor cursor;
        private String filter;
        
        public SuggestAdapter(Context context, FilteredMatrixCursor c) {
            // Maps the suggestion text and type columns onto the two text views of the platform
            // two-line list item; flags 0 registers no content observer.
            super(context, android.R.layout.simple_list_item_2, c, new String[] {
                CURSOR_COLUMNS.SUGGEST, CURSOR_COLUMNS.TYPE
            }, new int[] {
                    android.R.id.text1, android.R.id.text2
            }, 0);
            filter = c.getFilter();
            cursor = c;
        }
        
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view;
            try {
                // Reuses the recycled row when one is given and inflates a new two-line item
                // otherwise.
                if (v == null) {
                    v = View.inflate(activity, android.R.layout.simple_list_item_2, null);
                }
                TextView suggestionView = (TextView) v
                        .findViewById(android.R.id.text1);
                TextView typeView = (TextView) v
                        .findViewById(android.R.id.text2);
                
                if (cursor.moveToPosition(position)) {
                    String title = cursor.getString(cursor.getColumnIndex(CURSOR_COLUMNS.SUGGEST));
                    int type = cursor.getInt(cursor.getColumnIndex(CURSOR_COLUMNS.TYPE));
                    Locale inputLocale = getCurrentInputLanguageLocale();

                    // title size is taken from the dimension resource
                    suggestionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                            activity.getResources().getDimensionPixelSize(R.dimen.suggest_title_text_size));
                    if (TextUtils.isEmpty(filter)) {
                        suggestionView.setText(title);
                    } else {
                        // The highlight bounds come from the lowercased title. For title "Matrix"
                        // and filter "tri", start is 2 and end is 5, so "tri" is coloured and
                        // bolded; the row exists only because the same lowercase test matched.
                        int start = title.toLowerCase(inputLocale).indexOf(filter.toLowerCase(inputLocale));
                        int end = start + filter.length();
                        SpannableString spannableString = new SpannableString(title);
                        int textColor = Color.parseColor("#eb0000");
                        spannableString.setSpan(new ForegroundColorSpan(textColor), start,
                                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start,
                                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        suggestionView.setText(spannableString);
                    }
                    // Type 0 gets the movie type label and every other value the cinema type
                    // label.
                    typeView.setText(type == 0 ? 
                            activity.getString(R.string.search_movie_type) : 
                                activity.getString(R.string.search_cinema_type));
                }
    
                view = v;
            } catch (Exception e) {
                e.printStackTrace();
                view = new View(activity);
            }
    
            return view;
        }

        @Override
        public void changeCursor(Cursor c) {
            // Only a FilteredMatrixCursor replaces the stored cursor and filter; any other cursor,
            // including null, goes only to the base class.
            if (c instanceof FilteredMatrixCursor) {
                filter = ((FilteredMatrixCursor) c).getFilter();
                cursor = (FilteredMatrixCursor) c;
            }
            try {
                // The base class closes the previous cursor; exceptions here are printed and
                // swallowed.
                super.changeCursor(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-applies the current cursor's filter to the shared list, so the returned objects follow
     * the same order as the dropdown rows. When the adapter holds no filtered cursor, the shared
     * list itself is returned rather than a copy.
     */
    public ArrayList<Searchable> getSuggestions() {
        if (searchView.getSuggestionsAdapter().getCursor() instanceof FilteredMatrixCursor) {
            String filter = ((FilteredMatrixCursor) searchView.getSuggestionsAdapter().getCursor())
                    .filter;
            ArrayList<Searchable> suggests = new ArrayList<Searchable>();
            for (int i = 0; i < suggestions.size(); i++) {
                Locale inputLocale = getCurrentInputLanguageLocale();
                if (suggestions.get(i).toSearchString().toLowerCase(inputLocale)
                        .contains(filter.toLowerCase(inputLocale))) {
                    suggests.add(suggestions.get(i));
                }
            }
            return suggests;
        }
        return suggestions;
    }
    
    public void closeSearchView() {
        // Collapsing the menu item runs the collapse listener above, which collapses the search
        // view too.
        searchMenu.collapseActionView();
    }

}
