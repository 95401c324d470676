/*
 * Binds each Event in the list to a movie row: a thumbnail, the title, a genre/country/year line
 * whose first part is tinted, and either a schedule grid or a director line. The thumbnail is the
 * first screenshot, or the cover URL when there are no screenshots. loadImage tags the image view
 * with a key made from the URL plus this class's name. It shows the bitmap from the memory cache
 * if present, otherwise asks ImageLoader for it. ImageLoadComplete receives the same CustomData
 * back and applies the bitmap only if the view still carries that key. Tapping a row opens the
 * movie screen, guarded by the activity's single-click flag when it has one.
 */
package ru.yandex.afisha.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.yandex.afisha.R;
import ru.yandex.afisha.activity.BaseSingleClickActivity;
import ru.yandex.afisha.annotations.InjectView;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.data.wrapper.EventWithSchedule;
import ru.yandex.afisha.screen.movie_card.ScheduleAdapter;
import ru.yandex.afisha.screen.movie_card.SingleMovieActivity;
import ru.yandex.afisha.util.image.BitmapUtils;
import ru.yandex.afisha.util.image.ImageLoadListener;
import ru.yandex.afisha.util.image.ImageLoader;
import ru.yandex.afisha.view.AfishaGridView;
import ru.yandex.afisha.view.ExtendedImageView;

public class MovieAzListAdapter extends SmartArrayAdapter<MovieAzListAdapter.ItemHolder, Event> implements ImageLoadListener {


    /**
     * Thumbnail size in pixels, read once from dimension resources in the constructor. Screenshots
     * are requested at this width and height; covers at imageWidth by twice imageWidth.
     */
    private int imageWidth;
    private int imageHeight;
    private Activity activity;

    public MovieAzListAdapter(Activity activity, List<Event> events) {
        super(activity, R.layout.list_item_movie_az, ItemHolder.class, events);
        this.activity = activity;
        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.movie_thumbnail_width);
        imageHeight = activity.getResources().getDimensionPixelSize(R.dimen.movie_thumbnail_height);
    }

    @Override
    protected ItemHolder createNewViewHolder(int position, ViewGroup parent) {
        return new ItemHolder();
    }

    @Override
    protected void bindView(int position, final ItemHolder itemHolder) {
        final Event event = getItem(position);

        itemHolder.extendedImage.setNeed3d(event.is3d());
        String url = null;
        // A non-empty screenshot list always wins over the cover. A cover is requested taller,
        // e.g. imageWidth 100 asks for 100×200.
        if (event.getScreenshots() != null && event.getScreenshots().size() > 0) {
            url = event.getScreenshots().get(0);
            loadImage(itemHolder.extendedImage, url, imageWidth, imageHeight);
        } else {
            if (!TextUtils.isEmpty(event.getCoverUrl())) {
                url = event.getCoverUrl();
                loadImage(itemHolder.extendedImage, url, imageWidth, imageWidth * 2);
            }else {
                // With the tag cleared, a late ImageLoadComplete for an earlier key no longer
                // matches this view and leaves the no-image state alone.
                itemHolder.extendedImage.setTag(null);
                itemHolder.extendedImage.setNoImage();
            }
        }

        itemHolder.filmLabel.setText(event.getTitle());

        String dir = event.getDirector();
        String genre = event.getGenre();
        String country = event.getCountry();
        int year = event.getYear();


        // Joins only the non-empty parts with ", ", and a year of 0 or less counts as absent. For
        // example, genre "Drama", no country and year 2010 give "Drama, 2010".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(genre)) {
            sb.append(genre);
        }


        if (!TextUtils.isEmpty(country)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(country);
        }

        if (year > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(year);
        }

        if (sb.length() > 0) {
            itemHolder.genreAndYear.setVisibility(View.VISIBLE);
            SpannableString str = new SpannableString(sb.toString());
            int color = getContext().getResources().getColor(R.color.white);
            // Tints from the start up to and including the first comma, so "Drama, USA, 2010"
            // tints "Drama,". With no comma there is a single part, and it is tinted only when it
            // is the genre; a lone country or year keeps the default colour.
            int pos = sb.indexOf(",");
            if (pos != -1) {
                str.setSpan(new ForegroundColorSpan(color), 0, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (!TextUtils.isEmpty(genre)) {
                    str.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            itemHolder.genreAndYear.setVisibility(View.VISIBLE);
            itemHolder.genreAndYear.setText(str);
        } else {
            itemHolder.genreAndYear.setVisibility(View.GONE);
        }

        // Hidden first so a reused row does not keep an old director line; only the non-schedule
        // branch can show it again.
        itemHolder.dir.setVisibility(View.GONE);

        // Events that carry a schedule get a new ScheduleAdapter on every bind and never show the
        // director line.
        if (event instanceof EventWithSchedule) {
            itemHolder.scheduleTable.setVisibility(View.VISIBLE);
            itemHolder.scheduleTable.setAdapter(new ScheduleAdapter(getContext(), ((EventWithSchedule) event).arrayList));
        } else {
            itemHolder.scheduleTable.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(dir)) {
                itemHolder.dir.setVisibility(View.VISIBLE);
                itemHolder.dir.setText(getContext().getString(R.string.movie_director, dir));
            }
        }

        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    // For a BaseSingleClickActivity the tap goes through only while isClickAllowed
                    // is true, and the flag is cleared before the movie screen starts, so a second
                    // quick tap is dropped. Any other activity opens the screen on every tap.
                    if (!(activity instanceof BaseSingleClickActivity) || ((BaseSingleClickActivity)activity).isClickAllowed()) {
                        if (activity instanceof BaseSingleClickActivity ) {
                            ((BaseSingleClickActivity)activity).setClickAllowed(false);
                        }
                        SingleMovieActivity.startMovieActivity((Activity) getContext(), event);
                    }
                }
            }
        });
    }

    private void loadImage(ExtendedImageView extendedImageView, String url, int w, int h) {

        // The key is the URL followed by the class name. It serves both as the view tag and as the
        // memory-cache key.
        String imageKey = url + MovieAzListAdapter.class.getName();

        // If the view was waiting for a different key, that request is cancelled. CustomData
        // matches on the key alone, so the CustomData built here for the cancel matches the
        // pending request.
        if (!imageKey.equals(extendedImageView.getTag())) {
            if (extendedImageView.getTag() != null) {
                ImageLoader.getInstance(getContext()).cancelLoading(new CustomData(extendedImageView, (String) extendedImageView.getTag()));
            }
        }

        // The tag is set before the cache lookup or load so the callback can tell whether the view
        // still wants this key. It is set even for an empty URL.
        extendedImageView.setTag(imageKey);

        if (!TextUtils.isEmpty(url)) {
            Bitmap bitmap = BitmapUtils.getBitmapFromMemCache(getContext(), imageKey);
            // On a cache hit the bitmap is set at once and no callback follows; on a miss the view
            // shows its loading state until ImageLoadComplete runs.
            if (bitmap != null) {
                extendedImageView.setImageData(bitmap);
            } else {
                extendedImageView.startLoading();
                CustomData customData = new CustomData(extendedImageView, imageKey);
                ImageLoader.getInstance(getContext()).loadImage(url, "list", w, h, customData, this);
            }

        } else {
            extendedImageView.setNoImage();
        }

    }

    /**
     * Pairs the view with the key it is loading. equals and hashCode use only item, so two
     * instances with the same key and different views are equal.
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

    @Override
    public void ImageLoadComplete(final Bitmap image, Object customData, ImageLoader.LoadErr errCode) {
        // The callback may come from any thread, so the work is posted to the view. errCode is not
        // read; only a null image marks failure.
        final CustomData data = (CustomData)customData;
        data.imageView.post(new Runnable() {
            @Override
            public void run() {
                // If the row has been rebound to another key meanwhile, the result is dropped and
                // not cached.
                if (data.item.equals(data.imageView.getTag())) {
                    //картинка, которую мы грузили и итем вьюшки, у которой мы хотим установить картинку, один и тот же
                    //compare and swap - убираем tag у вьюшки
                    data.imageView.setTag(null);
                    if (image == null) {
                       data.imageView.setNoImage();
                    } else {
                        BitmapUtils.addBitmapToMemoryCache(getContext(), data.item, image);
                        data.imageView.setImageData(image);
                    }
                }
            }
        });

    }


    /**
     * Row view references, each annotated with its view id in list_item_movie_az.
     */
    public static class ItemHolder {
        @InjectView(R.id.rootView)
        public View rootView;

        @InjectView(R.id.extended_image)
        public ExtendedImageView extendedImage;

        @InjectView(R.id.film_label)
        public TextView filmLabel;

        @InjectView(R.id.genre_and_year)
        public TextView genreAndYear;

        @InjectView(R.id.dir)
        public TextView dir;

        @InjectView(R.id.schedule_table)
        public AfishaGridView scheduleTable;



    }
}
