/*
 * Shows the detail card for one movie. Arguments give the event, city id and a loading flag.
 * doInBackgroundTask may fetch a ticket-schedule link and a fresh copy of the event, and bindView
 * puts the result into text fields, a horizontal strip of screenshots and a list of links. Strip
 * items load their images through the shared ImageLoader and a memory cache, and results come back
 * through ImageLoadComplete. Binding also starts a VideoLocationModel request for the trailer
 * location. If the user taps the trailer before that location is known, a flag makes
 * updateFromModel open the trailer when the model reports done.
 */
package ru.yandex.afisha.screen.movie_card;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.activity.BigGalleryActivity;
import ru.yandex.afisha.activity.BuyTicketActivity;
import ru.yandex.afisha.activity.TrailerActivity;
import ru.yandex.afisha.adapter.MoviePhotosAdapter;
import ru.yandex.afisha.data.City;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.ScheduleUrl;
import ru.yandex.afisha.fragment.BasicRequestFragment;
import ru.yandex.afisha.locaction.Location;
import ru.yandex.afisha.model.VideoLocationModel;
import ru.yandex.afisha.network_old.TokenRequest;
import ru.yandex.afisha.network_old.VideoLocationRequest;
import ru.yandex.afisha.util.StatUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.afisha.util.image.BitmapUtils;
import ru.yandex.afisha.util.image.ImageLoadListener;
import ru.yandex.afisha.util.image.ImageLoader;
import ru.yandex.afisha.view.CustomLinearLayout;
import ru.yandex.afisha.view.ExtendedImageView;
import ru.yandex.afisha.xml.EventsParser;
import ru.yandex.afisha.xml.MovieTicketsParser;
import ru.yandex.common.util.Log;
import ru.yandex.model.OneResponseModel;

/**
 * Implements both listener interfaces itself, so trailer-model state changes and image-load
 * results are delivered to this fragment.
 */
public class AboutMovieFragment extends BasicRequestFragment<Event> implements OneResponseModel.Listener, ImageLoadListener {

    private static String TAG = AboutMovieFragment.class.getName();

    /**
     * Argument key for whether to download the event again; a missing argument counts as true.
     */
    public static final String ARG_NEED_EVENT_LOADING = "loadEvent";

    /**
     * Starts as the serialized "Movie" argument and is replaced in bindView when a fresh copy of
     * the event is fetched.
     */
    private Event event;

    /**
     * Read from the "cityID" argument (-1 when absent) and passed to EventsParser.
     */
    private int cityId;

    private View mainView;

    /**
     * Cleared after a successful fetch, so later refreshes skip the events download.
     */
    private boolean needLoadEvent;

    private VideoLocationModel videoLocationModel;

    /**
     * Set when the trailer is tapped before its location is known, and used and cleared when the
     * model reaches STATE_DONE.
     */
    private boolean mShowTrailer;

    /**
     * Sent as the file name in every VideoLocationRequest.
     */
    public static final String FILENAME = "m450x334.mp4";

    /**
     * Pixel sizes from dimension resources, passed to ImageLoader for every screenshot in the
     * strip.
     */
    private int imageWidth;

    private int imageHeight;

    /**
     * Starts as a default instance, so bindView can call isCanBuy even when no schedule was
     * fetched. Only a successful parser call replaces it.
     */
    private ScheduleUrl scheduleUrl = new ScheduleUrl();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, event stays null, needLoadEvent stays false and cityId stays 0.
        if (getArguments() != null) {
            event = (Event) getArguments().getSerializable("Movie");
            needLoadEvent = getArguments().getBoolean(ARG_NEED_EVENT_LOADING, true);
            cityId = getArguments().getInt("cityID", -1);
        }
        imageWidth = getResources().getDimensionPixelSize(R.dimen.movie_item_photo_width);
        imageHeight = getResources().getDimensionPixelSize(R.dimen.movie_item_photo_height);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.movie;
    }

    @Override
    protected void initializeViews(View view) {
        StatUtils.logEvent(getString(R.string.movie_about_event));
        mainView = view.findViewById(R.id.main_view);
    }

    @Override
    public void refresh() {
        // Returns early so a running request is not restarted. Otherwise the content is hidden
        // until bindView shows it again.
        if (isRequestInProgress()) {
            return;
        }
        if (mainView != null) {
            mainView.setVisibility(View.GONE);
        }
        super.refresh();
    }

    @Override
    protected Event doInBackgroundTask() throws Exception {
        if (event == null && getAfishaApp() == null) {
            return null;
        }
        YAApplication app = (YAApplication) getActivity().getApplication();
        Location.LocationHolder currentLocation = app.getLocation().getLastLocation();
        City currentCity = app.getCurrentCity();

        // The schedule is requested only when a location is known and either there is no current
        // city, or the location id equals the city's geo id and that city allows ticket sales.
        // Example: location id 213 and a city with geoId 213 that can buy tickets gives a fetch,
        // while a city with geoId 2 skips it.
        if (currentLocation != null
                && (currentCity == null
                    || (currentLocation.getId().intValue() == currentCity.getGeoId() && currentCity.isCanBuyTickets()))) {
            MovieTicketsParser parser = new MovieTicketsParser(getActivity());
            try {
                scheduleUrl = parser.loadDataWithParameters(String.valueOf(event.getId()), currentLocation);
            } catch (UnknownHostException e) {
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "can't get scheduleUrl", e);
            }
        }

        // Downloads every event for cityId and returns the one whose id equals the current event's
        // id. It returns null when nothing matches or loading is off, and bindView then keeps the
        // existing event.
        if (needLoadEvent) {
            ArrayList<Event> events = new ArrayList<Event>();
            EventsParser eventsParser = new EventsParser(getAfishaApp(), cityId);
            try {
                ArrayList<Event> eventsFromWeb = eventsParser.getData(getAfishaApp());
                if (eventsFromWeb != null && eventsFromWeb.size() > 0) {
                    events.addAll(eventsFromWeb);
                }
            } catch (UnknownHostException e) {
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "can't get events", e);
            }
            // The loop variable shadows the field, so the comparison reads the field through
            // this.event.
            for (Event event : events) {
                if (this.event.getId().equals(event.getId())) {
                    return event;
                }
            }
        }
        return null;
    }

    @Override
    protected void bindView(Event result) {
        // Skips binding when the fragment has no activity attached.
        if (getActivity() != null) {
            if (result != null) {
                // A fetched event replaces the current one and turns off further event downloads.
                needLoadEvent = false;
                event = result;
            }
            Utils.initializeActionBar((SingleMovieActivity) getActivity(), event.getTitle());
            refreshEventViews(mainView);
            mainView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshEventViews(View v) {
        // Joins the non-empty parts with ", ". Duration is added only when genre, country or year
        // is present. Example: genre empty, country "France", year 0 and duration "100" gives
        // "France, " followed by the movie_duration text for "100". Year 0 counts as missing.
        StringBuilder genreCountryYear = new StringBuilder();
        String genre = event.getGenre();
        String country = event.getCountry();
        String duration = event.getDuration();
        int year = event.getYear();

        boolean notEmptyGenre = !TextUtils.isEmpty(genre);
        boolean notEmptyCountry = !TextUtils.isEmpty(country);
        boolean notEmptyYear = year != 0;
        boolean notEmptyDuration = !TextUtils.isEmpty(duration);
        if (notEmptyGenre || notEmptyCountry || notEmptyYear) {
            if (notEmptyGenre) genreCountryYear.append(genre);
            if (notEmptyCountry) {
                if (genreCountryYear.length() != 0) genreCountryYear.append(", ");
                genreCountryYear.append(country);
            }
            if (notEmptyYear) {
                if (genreCountryYear.length() > 0) genreCountryYear.append(", ");
                genreCountryYear.append(year);
            }
            if (notEmptyDuration) {
                if (genreCountryYear.length() > 0) genreCountryYear.append(", ");
                genreCountryYear.append(getString(R.string.movie_duration, duration));
            }
        }
        // When nothing was built, the text view is left as it was, not hidden.
        if (genreCountryYear.length() != 0) {
            TextView genreCountryYearTv = (TextView) v.findViewById(R.id.genre_country_year);
            genreCountryYearTv.setText(genreCountryYear.toString());
        }
        TextView director = (TextView) v.findViewById(R.id.director);
        // Each optional text field below is filled when its value is non-empty and hidden
        // otherwise.
        if (!TextUtils.isEmpty(event.getDirector())) {
            director.setText(getString(R.string.movie_director, event.getDirector()));
        } else {
            director.setVisibility(View.GONE);
        }
        TextView deTv = (TextView) v.findViewById(R.id.de);
        if (!TextUtils.isEmpty(event.getDescription())) {
            deTv.setText(event.getDescription());
        } else {
            deTv.setVisibility(View.GONE);
        }
        TextView cast = (TextView) v.findViewById(R.id.stars);
        if (!TextUtils.isEmpty(event.getCast())) {
            cast.setText(getString(R.string.movie_cast, event.getCast()));
        } else {
            cast.setVisibility(View.GONE);
        }

        TextView titleFilm =  (TextView) v.findViewById(R.id.film_label);
        if (!TextUtils.isEmpty(event.getTitle())){
            titleFilm.setText(event.getTitle());
        }
        else {
            titleFilm.setVisibility(View.GONE);
        }
        TextView originTitleFilm =  (TextView) v.findViewById(R.id.film_label_original_language);
        if (!TextUtils.isEmpty(event.getOriginalTitle())){
            originTitleFilm.setText(event.getOriginalTitle());
        }
        else {
            originTitleFilm.setVisibility(View.GONE);
        }

        final String storageId = event.getTrailerId();
        final String username = event.getTrailerUsername();
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView)v.findViewById(R.id.film_photos_hs);

        // Hides the strip and its divider when there is neither a trailer screenshot nor any
        // screenshot URL.
        if (TextUtils.isEmpty(event.getTrailerScreenshotUrl()) &&
                (event.getScreenshots() == null || event.getScreenshots().size() <= 0)){
            horizontalScrollView.setVisibility(View.GONE);
            v.findViewById(R.id.list_divider_under_screens).setVisibility(View.GONE);
        }else{
            final ArrayList<String> absoluteAddresses = event.getScreenshots();
            // When the adapter reports a trailer, the click handler treats position 0 as the
            // trailer. In that case screenshot positions are shifted by one.
            final MoviePhotosAdapter adapter = new MoviePhotosAdapter(getActivity().getApplication(), event.getTrailerScreenshotUrl(), absoluteAddresses);
            LinearLayout ll = (LinearLayout)horizontalScrollView.findViewById(R.id.contentHolder);
            // Cleared first so repeated binds do not stack duplicate items.
            ll.removeAllViews();
            int padding = (int)getResources().getDimension(R.dimen.content_padding);
            for (int i = 0; i < adapter.getCount(); i++) {
                final int finalI = i;
                
                // Each adapter view is created without a parent and added straight to the
                // LinearLayout, so every item view exists at once.
                final View view = adapter.getView(i,null, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalI == 0 && adapter.isTrailerAvailable()){
                            showTrailer();
                        }else{
                            Intent intent = new Intent(getActivity(), BigGalleryActivity.class);
                            intent.putStringArrayListExtra("urls_extra", absoluteAddresses);
                            // Converts the strip position into a gallery index. With a trailer,
                            // tapping position 3 opens the gallery at 2; without one it opens at
                            // 3. Math.max keeps the index from going below 0.
                            intent.putExtra("show_from_extra", adapter.isTrailerAvailable() ? Math.max(0, finalI - 1) : finalI);
                            startActivity(intent);
                        }
                    }
                });
                // The tag holds a draw callback. It starts loading only if the image view has no
                // image and no load in progress, so repeated callbacks do not start duplicate
                // loads.
                view.setTag(new CustomLinearLayout.OnDrawListener() {
                    @Override
                    public void onDrawOnScreen() {
                        ExtendedImageView imageView = (ExtendedImageView) view.findViewById(R.id.extended_image);
                        if (!imageView.isImageSetted() && !imageView.isLoadingStarted()) {
                            loadImage(imageView, adapter.getItem(finalI), imageWidth, imageHeight);
                        }
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The left margin is set only on the first item and the right margin on every
                // item, so each gap is one padding wide.
                params.setMargins(i==0? padding:0,0,padding,0);
                ll.addView(view, params);
            }
        }


        // load trailer
        // Both requests run, with a new model, only when no trailer location is known yet and both
        // trailer id and username exist.
        if (!isTrailerReady() && storageId != null && username != null) {
            videoLocationModel = new VideoLocationModel();
            videoLocationModel.setListener(this);
            // Gives the new model a TokenRequest and a VideoLocationRequest built from the trailer
            // id, username, FILENAME and fixed rate values. State changes then arrive through
            // onModelEvent.
            videoLocationModel.execute(
                    new TokenRequest(storageId),
                    new VideoLocationRequest.Builder()
                            .setStorageId(storageId)
                            .setUsername(username)
                            .setFilename(FILENAME)
                            .setKBPS("126")
                            .setUnlimPrefixKB("1260")
                            .create()
            );
        }
        // add links
        LinearLayout linksLayout = (LinearLayout)v.findViewById(R.id.links_layout);
        // Cleared before adding, so repeated binds do not stack several buy-ticket links.
        linksLayout.removeAllViews();
        if (scheduleUrl.isCanBuy()){
            linksLayout.addView(Utils.getItemToLinks(getActivity(), getString(R.string.buy_ticket), null, R.drawable.buy_ticket, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BuyTicketActivity.class);
                    // The cast picks the Parcelable overload of putExtra. It only works if
                    // ScheduleUrl implements Parcelable.
                    intent.putExtra("scheduleUrl", (Parcelable)scheduleUrl);
                    startActivity(intent);
                }
            }));
        }
    }

    @Override
    public void onModelEvent(OneResponseModel modelHolder) {
        // Ignores the argument and reads the field, that is, the model most recently created in
        // refreshEventViews.
        updateFromModel(videoLocationModel);
    }

    private void updateFromModel(VideoLocationModel model) {
        // Each handled state is set back to STATE_IDLE after it is seen. STATE_DONE carries the
        // result and opens the trailer if a tap arrived before the location was known.
        switch (model.getState()) {
            case OneResponseModel.STATE_RUNNING:
                model.setState(OneResponseModel.STATE_IDLE);
                break;
            case OneResponseModel.STATE_DONE:
                // Assumes that a model in STATE_DONE has a non-null result.
                Log.d(TAG, "Location: " + model.getResult().getLocation());
                if (mShowTrailer) showTrailer();
                mShowTrailer = false;
                model.setState(OneResponseModel.STATE_IDLE);
                break;
            case 6:
            case 7:
            case 8:
                model.setState(OneResponseModel.STATE_IDLE);
                break;
            case 9:
                model.setState(OneResponseModel.STATE_IDLE);
                break;
            case OneResponseModel.STATE_FAILED:
                model.setState(OneResponseModel.STATE_IDLE);
                break;
            default:
                break;
        }
    }

    private void showTrailer() {
        // Opens the trailer at once if the location is known. Otherwise it only records the
        // request for updateFromModel.
        if (isTrailerReady()) {
            TrailerActivity.actionStartActivity(getActivity(), videoLocationModel.getResult().getLocation());
        } else {
            mShowTrailer = true;
        }
    }

    private boolean isTrailerReady() {
        // True only when the model, its result and the result's location are all non-null.
        return videoLocationModel != null && videoLocationModel.getResult() != null && videoLocationModel.getResult().getLocation() != null;
    }

    /**
     * Pairs an image view with its cache key. equals and hashCode use only the key, so two
     * instances with the same key compare equal whatever the view. This lets loadImage pass a new
     * instance to cancelLoading.
     */
    private static class CustomData {
        ExtendedImageView imageView;
        String item;
        private CustomData(ExtendedImageView imageView, String item) {
            this.imageView = imageView;
            this.item = item;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CustomData that = (CustomData) o;

            if (item != null ? !item.equals(that.item) : that.item != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return item != null ? item.hashCode() : 0;
        }
    }

    private void loadImage(ExtendedImageView imageView, String imageURL, int width, int height) {
        // The cache key is the URL with the class name appended. This keeps this screen's bitmaps
        // under their own keys in the memory cache.
        String imageURLCache = imageURL+ AboutMovieFragment.class.getName();
        // If the view still carries a different key, the earlier load for that key is cancelled
        // before the tag is replaced.
        if ((!imageURLCache.equals(imageView.getTag())) && imageView.getTag() != null){
            ImageLoader.getInstance(getActivity()).cancelLoading(new CustomData(imageView, (String) imageView.getTag()));
        }
        // The tag is set before the early returns, so ImageLoadComplete can tell whether its
        // result is still wanted for this view.
        imageView.setTag(imageURLCache);

        if (TextUtils.isEmpty(imageURL)) {
            imageView.setNoImage();
            return;
        }
        Bitmap bitmap = BitmapUtils.getBitmapFromMemCache(getActivity(), imageURLCache);
        if (bitmap != null) {
            imageView.setImageData(bitmap);
        } else {
            imageView.startLoading();
            // The loader gets the raw URL, while the CustomData it returns carries the cache key
            // used for the memory cache and the stale check.
            ImageLoader.getInstance(getActivity()).loadImage(
                    imageURL,
                    "about",
                    width,
                    height,
                    new CustomData(imageView, imageURLCache), this);
        }
    }

    @Override
    public void ImageLoadComplete(final Bitmap image, Object customData, ImageLoader.LoadErr error) {
        final CustomData data = (CustomData)customData;
        // Applies the result on the view's thread, and only if the view's tag still equals this
        // load's key. Clearing the tag stops a later loadImage from cancelling this finished load.
        // A null bitmap shows the no-image state, whatever the error value.
        data.imageView.post(new Runnable() {
            @Override
            public void run() {
                if (data.item.equals(data.imageView.getTag())) {
                    data.imageView.setTag(null);
                    if (image == null) {
                        data.imageView.setNoImage();
                    } else {
                        BitmapUtils.addBitmapToMemoryCache(getActivity(), data.item, image);
                        data.imageView.setImageData(image);
                    }
                }
            }
        });
    }
}
