/*
 * Lets the user pick the current city from a sorted, searchable list or by detecting the device
 * location. A list tap and a successful detection both end in setCity. setCity either hands the
 * city id back to the caller as the activity result, or stores it in the application and
 * relaunches the app's launch activity. The auto-detect checkbox starts GetLocationAsyncTask. When
 * its progress, error or unsupported-city dialog is cancelled or confirmed without a city, the box
 * is unchecked, and the checkbox listener then turns detection off. The application's detection
 * flag is set true only after a detected city is found in the supported list.
 */
package ru.yandex.afisha.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.adapter.SettingsAdapter;
import ru.yandex.afisha.data.Cities;
import ru.yandex.afisha.data.City;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.common.util.Log;

/**
 * Activity to show settings
 *
 */
public class SettingsActivity extends BaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    public static final String CITY_ID_EXTRA = "city_id";
    public static final String FROM_CA_EXTRA = "from_ca";
    public static final String CITY_CHANGED_EXTRA = "city_changed";

    /**
     * Result of a location lookup, written by doInBackground on the background thread and returned
     * from there.
     */
    private Location.LocationHolder holder = null;
    /**
     * Full sorted list. The search filter always starts from this list, never from the adapter's
     * already filtered data.
     */
    private ArrayList<City> cities = new ArrayList<City>();
    /**
     * Kept so showMessageDialog can dismiss the previous error dialog before it shows a new one.
     */
    private Dialog errorDlg;
    private CheckBox autoDetectLocationCheckBox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final YAApplication application = (YAApplication)getApplication();
        // When a current city exists, the title is the settings_with_selected_label format with
        // that city's title substituted; otherwise it is the plain settings label.
        final String title =
                application.getCurrentCity() != null ?
                    String.format(getString(R.string.settings_with_selected_label), application.getCurrentCity().getTitle()) :
                    getString(R.string.settings_label);
        Utils.initializeActionBar(this, title);

        setContentView(R.layout.activity_settings);

        this.cities = Cities.getCitiesList(SettingsActivity.this);
        // Sorting uses City's natural ordering. filterByInput walks this list in sequence, so
        // filtered results keep the same order.
        Collections.sort(cities);

        final EditText searchField = (EditText) this.findViewById(R.id.searchField);
        final ListView cityList = (ListView) this.findViewById(R.id.cityList);
        cityList.setAdapter(new SettingsAdapter(SettingsActivity.this, this.cities));
        cityList.requestFocus();

        // Each keystroke rebuilds the adapter data from the full list. Clearing the field shows
        // every city, because any title starts with the empty string.
        searchField.addTextChangedListener(new TextWatcher() {
            //do not used here but needs
            public void afterTextChanged(Editable s) {
            }

            //do not used here but needs
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // when text changes we filter our list
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                ((SettingsAdapter)cityList.getAdapter()).setData(
                        filterByInput(cities, s.toString()));
            }
        });

        // pick city on item click
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A manual pick always clears the application's detection flag before setCity
                // runs.
                application.setDetectLocation(false);
                setCity(((City) parent.getAdapter().getItem(position)).getGeoId());
            }
        });
        final TextView empty = (TextView) findViewById(android.R.id.empty);
        empty.setText(R.string.settings_empty);
        // Shown whenever the current filter matches no city.
        cityList.setEmptyView(empty);

        autoDetectLocationCheckBox = (CheckBox) findViewById(R.id.autoDetectCheckBox);
        // The stored flag is applied before the listener is attached, so opening the screen does
        // not start a lookup.
        autoDetectLocationCheckBox.setChecked(application.isDetectLocationActive());
        autoDetectLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking only starts a lookup; onPostExecute sets the flag once a supported city
                // is found. Unchecking clears the flag at once, and that includes the programmatic
                // unchecks done by the dialogs.
                if (isChecked) {
                    getLocation();
                } else {
                    application.setDetectLocation(false);
                }
            }
        });
        findViewById(R.id.autoDetectLocationHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the box, which runs the same listener as a
                // direct tap.
                autoDetectLocationCheckBox.setChecked(!autoDetectLocationCheckBox.isChecked());
            }
        });
    }


    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen without choosing a city; any other item goes to the base class.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void setCity(int newCityID) {
        Intent intent = getIntent();
        // In this mode the id is returned as CITY_ID_EXTRA with RESULT_OK, and the application's
        // current city is not touched.
        if (intent.getBooleanExtra(FROM_CA_EXTRA, false)) {
            // chose city for actionbar
            StatUtils.logEvent(getString(R.string.change_city_event));
            Intent resIntent = new Intent();
            resIntent.putExtra(CITY_ID_EXTRA, newCityID);
            setResult(RESULT_OK, resIntent);
            finish();
        } else {
            YAApplication application = (YAApplication)getApplication();

            City city = application.getCurrentCity();
            // Picking the city that is already current just closes the screen: no event is logged
            // and no relaunch happens.
            if (city != null && city.getGeoId() == newCityID) {
                this.finish();
                return;
            }

            //do some stuff for changing city
            StatUtils.logEvent(getString(R.string.change_city_event));
            application.setCurrentCity(newCityID);

            // The city is read again after setCurrentCity to get the object for the new id. Its
            // language is applied only if the user never chose a locale and it differs from the
            // current one.
            city = application.getCurrentCity();
            if (!application.isLocaleSelectedByUser() && !city.isLanguageEqualsCurrent(getYApplication())) {
                application.setLocale(city.getLanguage());
            }

            // Starts the app's launch activity with CLEAR_TOP, which clears activities above it if
            // it is already in the task. CITY_CHANGED_EXTRA marks the launch as a city change.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(CITY_CHANGED_EXTRA, true);
            startActivity(i);
        }
    }


    /**
     * A new task is created on each call, because an AsyncTask instance can be executed only once.
     */
    private void getLocation() {
        GetLocationAsyncTask task = new GetLocationAsyncTask();
        task.execute();
    }


    /**
     * Consumes the search request so that no search UI is shown
     */
    @Override
    public boolean onSearchRequested() {
        return true;
    }


    /**
     * Filter list of cities by the input
     *
     * @param list - list of cities
     * @param input - search input
     * @return - filtered list
     */
    private ArrayList<City> filterByInput(ArrayList<City> list, String input) {
        // Case-insensitive prefix match on the title. For example, input "sa" keeps "Samara" but
        // drops "Kursk"; empty input keeps every city.
        ArrayList<City> filteredList = new ArrayList<City>();
        for (City city : list) {
            if (city.getTitle().toLowerCase().startsWith(input.toLowerCase())) {
                filteredList.add(city);
            }
        }
        return filteredList;
    }


    /**
     * Runs the location lookup off the UI thread behind a cancellable progress dialog, then checks
     * the detected city id on the UI thread.
     */
    protected class GetLocationAsyncTask extends AsyncTask<Void, Void, Location.LocationHolder> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SettingsActivity.this);
            dialog.setMessage(getResources().getString(R.string.detect_location));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancelled task skips onPostExecute, so no city is set, and the box is
                    // unchecked, which keeps detection off.
                    GetLocationAsyncTask.this.cancel(true);
                    autoDetectLocationCheckBox.setChecked(false);
                }
            });
            dialog.show();
        }

        @Override
        protected void onPostExecute(Location.LocationHolder result) {
            dialog.dismiss();
            // A null result means no location was obtained, so the retry dialog is shown.
            if (result == null) {
                showMessageDialog(getString(R.string.location_error_retry));
            } else {
                // An unsupported id leaves the city unchanged. Pressing OK unchecks the box, and
                // that clears the flag.
                if (!Cities.isInTheSupportedList(result.getId(), SettingsActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(getResources().getString(R.string.city_is_not_supported)).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    autoDetectLocationCheckBox.setChecked(false);
                                }
                            }).
                            show();
                } else {
                    // The flag is set only after setCity has applied or returned the detected
                    // city.
                    setCity(result.getId());
                    ((YAApplication)getApplication()).setDetectLocation(true);
                }
            }
        }

        @Override
        protected Location.LocationHolder doInBackground(Void... voids) {
            // Exceptions from the lookup are logged rather than thrown, so onPostExecute still
            // runs.
            try {
                // initialization for holder
                Location loc = ((YAApplication)getApplication()).getLocation();
                holder =  loc.getCurrentLocation();
            } catch (Exception ex) {
                Log.e(TAG, "can't get location", ex);
            }
            return holder;
        }
    }

    /**
     * Shows the message in a borderless panel dialog. Touching its content retries the lookup,
     * while cancelling it with back or an outside touch unchecks the box.
     */
    protected void showMessageDialog(final String aMessage) {
        // Dismissing the previous dialog keeps at most one error dialog on screen when retries
        // fail repeatedly.
        if (errorDlg != null) {
            errorDlg.dismiss();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // If inflation is unavailable, the method returns silently and no dialog appears.
        if (inflater == null) {
            return;
        }

        View contentView = inflater.inflate(R.layout.dialog_message, null);
        if (contentView == null) {
            return;
        }

        errorDlg = new Dialog(this, android.R.style.Theme_Panel);
        errorDlg.setContentView(contentView);

        errorDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                autoDetectLocationCheckBox.setChecked(false);
            }
        });

        TextView messageTv = (TextView) contentView.findViewById(R.id.error_message_text);
        if (messageTv != null) {
            messageTv.setText(aMessage);
        }
        errorDlg.setCanceledOnTouchOutside(true);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The new lookup starts before the dialog is dismissed. dismiss does not fire the
                // cancel listener, so the box stays checked while the retry runs.
                getLocation();
                errorDlg.dismiss();
                return true;
            }
        });
        errorDlg.show();
    }
}
