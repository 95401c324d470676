/*
 * Cinema screen opened from a data URI whose path is exactly a city id and a cinema id; any other
 * path gives an error toast and closes the activity. A Cinema passed as a serializable extra is
 * reused only if its id matches the URI. Otherwise a stub holding only the two ids is built, and
 * the about tab is told to load the full data. The about and instances tabs get the same argument
 * bundle. The info fragment reports loaded data through onCinemaLoaded, which refreshes the title.
 * Picking a date and resuming the activity both call refresh, which reloads the instances tab if
 * it is showing; that tab can read the day through getInstanceDate.
 */
package ru.yandex.afisha.screen.cinema;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.BaseSingleClickActivity;
import ru.yandex.afisha.model.Cinema;
import ru.yandex.afisha.util.ChooseDateHelper;
import ru.yandex.afisha.util.SuggestionHelper;
import ru.yandex.afisha.util.TabManager;
import ru.yandex.afisha.util.Utils;
import ru.yandex.common.util.Log;

public class CinemaActivity extends BaseSingleClickActivity implements CinemaInfoFragment.OnCinemaLoadedListener {
    private static final String LOG_TAG = CinemaActivity.class.getName();
    private static final String TAB_ABOUT = "about";
    private static final String TAB_INSTANCES = "instances";
    public static final String INTENT_CINEMA = "cinemaData";

    private SuggestionHelper suggestionHelper;
    private ChooseDateHelper chooseDateHelper;

    private TabHost mTabHost;
    private TabManager mTabManager;

    public static final int DATE_DIALOG_ID = 0;

    private Cinema cinema;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String cinemaId = "";
        String cityId = "";
        Uri incomingData = getIntent().getData();

        if (incomingData != null) {
            List<String> segments = incomingData.getPathSegments();
            // Exactly two segments are needed. For example, a path /2/345 gives city "2" and
            // cinema "345". One or three segments leave both ids empty and lead to the error
            // branch.
            if (segments.size() == 2) {
                cityId = segments.get(0);
                cinemaId = segments.get(1);
            }
        }

        if (!TextUtils.isEmpty(cityId) && !TextUtils.isEmpty(cinemaId)) {
            boolean loadCinema = false;
            cinema = (Cinema) getIntent().getSerializableExtra(INTENT_CINEMA);

            // если не передали объект или передали объект с неправильным id
            if (cinema == null || !cinemaId.equals(cinema.getId())) {
                cinema = new Cinema();
                cinema.setId(cinemaId);
                cinema.setCityId(cityId);
                loadCinema = true;
            }

            // When loadCinema is true, only the ids are known, so the info tab must fetch the
            // rest.
            initializeUI(loadCinema);
        } else {
            Log.d(LOG_TAG, getString(R.string.cinema_activity_error));
            Toast.makeText(this, R.string.cinema_activity_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.search_menu, menu);

        // The helper exists only after the menu is built, which is why onActivityResult checks it
        // for null.
        suggestionHelper = new SuggestionHelper(this, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcess = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isProcess = super.onOptionsItemSelected(item);
                break;
        }
        return isProcess;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SuggestionHelper.SEARCH_REQUEST_CODE && suggestionHelper != null) {
            // A null intent passes a null query, so the helper also hears about recognition that
            // returned nothing.
            if (data != null) {
                suggestionHelper.setVoiceSearchQuery(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
            } else {
                suggestionHelper.setVoiceSearchQuery(null);
            }
        }
    }

    private void initializeUI(boolean loadCinema) {
        setContentView(R.layout.activity_cinema_layout);

        // init ActionBar
        Utils.initializeActionBar(this, "");
        updateCinemaTitle();
        findViewById(R.id.like_layout).setVisibility(View.VISIBLE);

        final ToggleButton like = (ToggleButton) findViewById(R.id.like_button);
        // The cinema id must be a decimal integer, or parseInt throws NumberFormatException here
        // during onCreate.
        final int placeId = Integer.parseInt(cinema.getId());
        // All three labels are cleared so the toggle shows no text, whether checked or not.
        like.setText(null);
        like.setTextOn(null);
        like.setTextOff(null);
        like.setChecked(((YAApplication)getApplication()).isPlaceFavourite(placeId));
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click has already flipped the toggle, so its state is set again from the
                // favourites store. A cinema not yet saved becomes checked and is added; a saved
                // one becomes unchecked and is removed.
                like.setChecked(true);
                if (!((YAApplication)getApplication()).isPlaceFavourite(placeId)) {
                    ((YAApplication)getApplication()).addToFavourites(placeId);
                } else {
                    like.setChecked(false);
                    ((YAApplication)getApplication()).removeFromFavourites(placeId);
                }
            }
        });

        // init tabs
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost looked up by id must be set up before tabs can be added.
        mTabHost.setup();
        mTabManager = new TabManager(this, getSupportFragmentManager(), mTabHost, R.id.realtabcontent);

        // add about tab
        TextView tvAboutTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_top_layout, mTabHost.getTabWidget(), false);
        tvAboutTab.setText(R.string.cinema_about_tab_label);

        Bundle aboutTabBundle = new Bundle();
        aboutTabBundle.putSerializable("cinema", cinema);
        // Both tabs get this same bundle, so the instances tab also receives the cinema and the
        // load flag under these keys.
        aboutTabBundle.putBoolean("loadConema", loadCinema);
        mTabManager.addTab(mTabHost.newTabSpec(TAB_ABOUT).setIndicator(tvAboutTab), CinemaInfoFragment.class, aboutTabBundle);

        // add instances tab
        TextView tvInstancesTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_top_layout, mTabHost.getTabWidget(), false);
        tvInstancesTab.setText(R.string.cinema_instances_tab_label);

        mTabManager.addTab(mTabHost.newTabSpec(TAB_INSTANCES).setIndicator(tvInstancesTab),
                CinemaInstancesFragment.class,
                aboutTabBundle);
    }

    /**
     * Public with a View argument, the signature Android requires for an onClick handler named in
     * layout XML.
     */
    public void showDataPickerDlg(View view) {
        showDialog(DATE_DIALOG_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DATE_DIALOG_ID:
                // The dialog is created once by onCreateDialog for this id and then reused by
                // showDialog; unknown ids return null.
                dialog = getChooseDateHelper().createDatePickerDlg();
                break;
            default:
                break;
        }
        return dialog;
    }

    public ChooseDateHelper getChooseDateHelper() {
        if (chooseDateHelper == null) {
            // Created once on first use; its updateDisplay override reloads the instances tab when
            // a new date is picked.
            chooseDateHelper = new ChooseDateHelper(this) {

                @Override
                public void updateDisplay(int year, int monthOfYear, int dayOfMonth) {
                    refresh();
                }
            };
        }

        return chooseDateHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the instances tab each time the screen returns to the front.
        refresh();
    }

    private void refresh() {
        // Only the instances tab has a refresh; when the about tab is current, nothing happens.
        if (getCurrentFragment() != null && getCurrentFragment() instanceof CinemaInstancesFragment) {
            CinemaInstancesFragment childFragment = (CinemaInstancesFragment) getCurrentFragment();
            childFragment.refresh();
        }
    }

    public Calendar getInstanceDate() {
        // Starts from midnight of the chosen day in the default time zone, then adds 7 hours. For
        // example, a chosen day D yields D at 07:00.
        Calendar result = new GregorianCalendar(getChooseDateHelper().mYear, getChooseDateHelper().mMonth, getChooseDateHelper().mDay);
        result.add(Calendar.HOUR_OF_DAY, 7);
        return result;
    }

    @Override
    public void onCinemaLoaded(Cinema loadedData) {
        // Replaces the stub built in onCreate with the loaded object, so the title shows the real
        // name.
        cinema = loadedData;
        updateCinemaTitle();
    }

    private void updateCinemaTitle() {
        // The title is taken from whichever Cinema is current; before loading, that is the stub
        // built in onCreate.
        if (cinema != null) {
            ((TextView)findViewById(R.id.action_bar_title)).setText(cinema.getCinemaName());
        }
    }

    public Fragment getCurrentFragment() {
        // The current tab's tag is "about" or "instances". This needs initializeUI to have run,
        // because mTabManager and mTabHost are set there.
        return mTabManager.getFragmentByTag(mTabHost.getCurrentTabTag());
    }
}
