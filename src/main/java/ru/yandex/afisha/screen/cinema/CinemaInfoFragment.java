/*
 * Shows one cinema's details: address, metro stations, price, a list of link rows (buy ticket,
 * phones, website) and a description. Arguments give a Cinema and a reload flag. When the flag is
 * false, initializeViews draws the given cinema at once. Otherwise the background task loads the
 * place list, picks the entry with a matching id, and bindView draws it, or falls back to the
 * given cinema. Each background run also fetches a ScheduleUrl into a field that applyCinemaData
 * reads to decide on the buy-ticket row, and a host activity implementing OnCinemaLoadedListener
 * hears of each newly applied cinema.
 */
package ru.yandex.afisha.screen.cinema;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.BuyTicketActivity;
import ru.yandex.afisha.data.City;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.ScheduleUrl;
import ru.yandex.afisha.fragment.BasicRequestFragment;
import ru.yandex.afisha.model.Cinema;
import ru.yandex.afisha.util.MetroString;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.afisha.xml.CinemaTicketsParser;
import ru.yandex.afisha.xml.PlacesParser;
import ru.yandex.common.util.Log;

public class CinemaInfoFragment extends BasicRequestFragment<Cinema> {

  private static final String LOG_TAG = CinemaInfoFragment.class.getName();

  public static final String ARG_CINEMA = "cinema";
  public static final String ARG_NEED_CINEMA_LOADING = "loadConema";

  /**
   * The cinema currently shown. applyCinemaData replaces it with any different instance it is
   * given, so later background runs use the id of the latest one.
   */
  private Cinema cinema;
  /**
   * Stays true until a reloaded cinema has been bound; after that, background runs only refresh
   * scheduleUrl.
   */
  private boolean needLoadCinema;

  private OnCinemaLoadedListener loadingListener;

  private View mainView;

  /**
   * Starts as an empty ScheduleUrl so applyCinemaData can read it before any load; the loader may
   * replace it with null, which the buy-row check tolerates.
   */
  private ScheduleUrl scheduleUrl = new ScheduleUrl();

  @Override
  public void onAttach(Activity activity) {
    // The listener is set only when the host implements the interface; otherwise cinema-change
    // notifications are skipped.
    if (activity instanceof OnCinemaLoadedListener) {
      loadingListener = (OnCinemaLoadedListener) activity;
    }
    if (getArguments() != null) {
      cinema = (Cinema) getArguments().getSerializable(ARG_CINEMA);
      // A missing flag counts as true, so the cinema is reloaded unless the caller opts out.
      needLoadCinema = getArguments().getBoolean(ARG_NEED_CINEMA_LOADING, true);
    }
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    // Cleared so a detached fragment never notifies the old activity.
    loadingListener = null;
    super.onDetach();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.tab_cinema_about;
  }

  @Override
  protected void initializeViews(View view) {
    StatUtils.logEvent(getString(R.string.cinema_about_event));
    mainView = view.findViewById(R.id.main_view);
    // When a reload is pending, the views stay empty until bindView fills them.
    if (cinema != null && !needLoadCinema) {
      applyCinemaData(cinema, view);
    }
  }

  @Override
  public void refresh() {
    // Ignored while a request is running; otherwise the main view is hidden until bindView makes
    // it visible again.
    if (!isRequestInProgress()) {
      if (mainView != null) {
        mainView.setVisibility(View.GONE);
      }
      super.refresh();
    }
  }

  @Override
  protected Cinema doInBackgroundTask() throws Exception {
    Cinema result = null;
    // With no cinema or no app, nothing is fetched and null is returned.
    if (cinema != null && getAfishaApp() != null) {

      CinemaTicketsParser ticketsParser = new CinemaTicketsParser(getActivity());
      City currentCity = getAfishaApp().getCurrentCity();
      // Ticket data is fetched when no city is selected or the city allows buying; otherwise
      // scheduleUrl keeps its previous value.
      if ((currentCity == null) || (currentCity.isCanBuyTickets())) {
        try {
          scheduleUrl = ticketsParser.loadDataWithParameters(cinema.getId());
        } catch (UnknownHostException _ex) {
          throw _ex;
        } catch (Exception e) {
          Log.e(TAG, "can't get scheduleUrl", e);
        }
      }

      // Unlike the ticket lookup, any failure while loading places is rethrown and ends the task.
      if (needLoadCinema) {
        ArrayList<Place> allPlaces = new ArrayList<Place>();
        PlacesParser placesParser;
        try {
          placesParser = new PlacesParser(getAfishaApp());
          ArrayList<Place> places = placesParser.getData(getAfishaApp());
          if (places != null && places.size() > 0) {
            allPlaces.addAll(places);
          }
        } catch (UnknownHostException _ex) {
          throw _ex;
        } catch (Exception e) {
          Log.e(TAG, "can't get places", e);
          throw e;
        }

        for (Place place : allPlaces) {
          // The cinema id is a string, so each place id is compared through toString; when nothing
          // matches, result stays null and bindView falls back to the stored cinema.
          if (cinema.getId().equals(place.getId().toString())) {
            result = new Cinema(place);
            break;
          }
        }
      }
    }
    // Also null when no reload was needed; bindView then redraws the stored cinema so the freshly
    // fetched scheduleUrl takes effect.
    return result;
  }

  @Override
  protected void bindView(Cinema result) {
    if (getActivity() != null) {
      if (result != null) {
        // Once a reloaded cinema is bound, later refreshes skip the place reload.
        needLoadCinema = false;
        applyCinemaData(result, mainView);
      } else {
			/*
			 * если загрузить нужные доступные места не удалось, то используем
			 * старый
			 */
        applyCinemaData(cinema, mainView);
      }
      // Undoes the hiding done in refresh.
      mainView.setVisibility(View.VISIBLE);
    }
  }

  public interface OnCinemaLoadedListener {
    void onCinemaLoaded(Cinema cinema);
  }

  /**
   * Compares by reference, so reapplying the same object does not notify the listener again. The
   * links layout is cleared before rows are added, so repeated calls do not duplicate rows.
   */
  private void applyCinemaData(final Cinema cinema, View root) {
    if (this.cinema != cinema) {
      this.cinema = cinema;
      if (loadingListener != null) {
        loadingListener.onCinemaLoaded(cinema);
      }
    }

    final TextView TVname = (TextView) root.findViewById(R.id.cinema_address);
    TVname.setText(cinema.getAddress());

    MetroString st = new MetroString(cinema.getMetro(), root.getContext());
    final TextView TVmetro = (TextView) root.findViewById(R.id.cinema_metro_stations);
    TVmetro.setText(st.getMetroString());

    final ImageButton cinema_marker = (ImageButton) root.findViewById(R.id.cinema_marker);
    cinema_marker.setFocusableInTouchMode(false);
    cinema_marker.setFocusable(false);
    // One listener serves both the marker and the address row and uses the cinema passed to this
    // call.
    View.OnClickListener mapClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.openInYandexMaps(getActivity(), cinema.getCinemaName(), cinema
            .getLatitude(), cinema.getLongitude());
      }
    };
    cinema_marker.setOnClickListener(mapClick);
    View address_layout = root.findViewById(R.id.address_layout);
    address_layout.setOnClickListener(mapClick);

    final TextView TVtickets_range = (TextView) root.findViewById(R.id.cinema_tickets_range);
    // A null or empty price hides the price row.
    if (TextUtils.isEmpty(cinema.getPrice())) {
      TVtickets_range.setVisibility(View.GONE);
    } else {
      TVtickets_range.setText(cinema.getPrice());
    }

    final LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.cinema_links_layout);
    linearLayout.removeAllViews();

    // The buy row appears only when a ScheduleUrl exists and reports that buying is possible; it
    // is passed on as a Parcelable extra named "scheduleUrl".
    if ((scheduleUrl != null) && (scheduleUrl.isCanBuy())) {
      linearLayout.addView(Utils.getItemToLinks(getActivity(), getString(R.string.buy_ticket),
          null, R.drawable.buy_ticket, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(getActivity(), BuyTicketActivity.class);
              intent.putExtra("scheduleUrl", (Parcelable) scheduleUrl);
              startActivity(intent);
            }
          }));
    }

    // One row per parsed phone pair: the first value is the title and the number dialled, the
    // second is the subtitle.
    for (final Pair<String, String> pair : cinema.getPhonesParsed()) {
      linearLayout.addView(Utils.getItemToLinks(getActivity(), pair.first, pair.second,
          R.drawable.marker_phone, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
              call(pair.first);
            }
          }));
    }

    // The row shows the formatted URL but opens the raw site URL; a failure to open it is only
    // logged, with no message to the user.
    if (!TextUtils.isEmpty(cinema.getSiteUrl())) {
      linearLayout.addView(Utils.getItemToLinks(getActivity(), cinema.getStringURLFormatted(),
          getString(R.string.site_label), R.drawable.marker_site, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cinema
                    .getSiteUrl()));
                startActivity(intent);
              } catch (Throwable e) {
                android.util.Log.e(LOG_TAG, e.getMessage(), e);
              }
            }
          }));
    }

    final TextView TVdescription = (TextView) root.findViewById(R.id.cinema_description);
    TVdescription.setText(cinema.getDescription());
  }

  /**
   * Dials only the first match of Utils.pattern, reduced to its digits. Fewer than 5 digits, or no
   * match, does nothing. For Russia or Kazakhstan, 10 digits "4951234567" become "+74951234567".
   * For Ukraine, 9 digits get "+380". For Belarus, 9 digits get "+375", and 10 digits with a leading 0
   * lose it: "0171234567" becomes "+375171234567". Any other case dials the bare digits.
   */
  private void call(String phoneToCall) {
    Matcher matcher = Utils.pattern.matcher(phoneToCall);
    // Text with no match leaves the dialler closed.
    if (matcher.find()) {
      // открывает номеронабиратель, но не звонит сам
      final Intent intent = new Intent(Intent.ACTION_DIAL);
      String phone = matcher.group().trim();

      // Assumes the application object is a YAApplication.
      YAApplication app = ((YAApplication) getActivity().getApplication());
      City currentCity = app.getCurrentCity();

      String textRight = Utils.getDigitsFromString(phone);
      // Example: "12-34" gives "1234", 4 digits, so nothing is dialled.
      if (textRight.length() < 5) {
        return;
      }

      StringBuilder phoneToParse = new StringBuilder();
      // если КОРОТКИЙ номер, то не добавляем код страны

      if (currentCity != null && (currentCity.getCountryId() == City.RUS_COUNTRY_ID
          || currentCity.getCountryId() == City.KAZ_COUNTRY_ID)) {
        if (textRight.length() == 10) {
          phoneToParse.append("+7").append(textRight);
        }
      } else if (currentCity != null) {
        if (currentCity.getCountryId() == City.UKR_COUNTRY_ID) {
          if (textRight.length() == 9) {
            phoneToParse.append("+380").append(textRight);
          }
        } else {
          if (currentCity.getCountryId() == City.BEL_COUNTRY_ID) {
            if (textRight.length() == 9) {
              phoneToParse.append("+375").append(textRight);
            } else {
              if (textRight.length() == 10 && textRight.startsWith("0")) {
                phoneToParse.append("+375").append(
                    textRight.substring(1, textRight.length()));
              }
            }
          }
        }
      }

      // No country rule applied, so the bare digits are dialled.
      if (phoneToParse.length() == 0) {
        phoneToParse.append(textRight);// исходная строка с цифрами
      }

      // The number is appended after "tel: ", including the space.
      intent.setData(Uri.parse("tel: " + phoneToParse.toString()));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException error) {
        // Devices without a dialler get a short toast instead of a crash.
        Toast.makeText(getActivity(), R.string.error_no_cell_module, Toast.LENGTH_SHORT).show();
      }

    }
  }

}
