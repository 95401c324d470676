/*
 * Opens the cinema screen for a clicked Place. Clicks are ignored when the activity is null or
 * finishing. The adapter item is cast to Place and turned into an ACTION_VIEW intent whose URI is
 * built from the scheme_template string, the places host, the app's city id and the cinema id,
 * with the Cinema attached as the "cinemaData" extra.
 */
package ru.yandex.afisha.screen.cinema;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.model.Cinema;

public class OnCinemaSelectedListener<T extends Place> implements
    AdapterView.OnItemClickListener {

  private FragmentActivity activity;

  public OnCinemaSelectedListener(FragmentActivity act) {
    activity = act;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (activity != null && !activity.isFinishing()) {
      onItemClicked(activity, (Place) parent.getAdapter().getItem(position));
    }
  }

  /**
   * Открываем cinema activity
   */
  public static <T extends Place> void onItemClicked(Activity activity, T place) {
    activity.startActivity(createCinemaIntent(activity, place));
  }

  /**
   * Builds the intent without starting it; the application object must be a YAApplication to
   * supply the city id.
   */
  public static <T extends Place> Intent createCinemaIntent(Activity activity,
      T place) {
    final Cinema cinema = new Cinema(place);

    String placeUrlWithId = String.format(
        activity.getString(R.string.scheme_template),
        activity.getString(R.string.places_host),
        ((YAApplication) activity.getApplication()).getCityId(),
        cinema.getId());
    Intent cinemaIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(placeUrlWithId));
    cinemaIntent.putExtra("cinemaData", cinema);

    return cinemaIntent;
  }
}
