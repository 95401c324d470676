/*
 * Supplies gallery pages for one movie. These are the screenshot URLs, with the trailer URL put in
 * front when the application reports video compatibility and a trailer URL is given. getView
 * inflates a new trailer frame or photo layout on every call, does not reuse convertView and does
 * not put the URL into the view. isTrailerAvailable lets callers know whether position 0 is the
 * trailer.
 */
package ru.yandex.afisha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.yandex.afisha.R;
import ru.yandex.afisha.YAApplication;

public class MoviePhotosAdapter extends BaseAdapter {
    final private Context context;
    final private static String POSTFIX = "movie_photo";

    final private ArrayList<String> screenshotUrls;

    /**
     * Set only in the constructor. When true, index 0 is the trailer; e.g. three screenshots plus
     * a trailer give a count of 4.
     */
    private boolean hasTrailer = false;

    public MoviePhotosAdapter(Context context, String trailerUrl, ArrayList<String> images) {
        this.context = context;
        // A null image list is treated as empty. The list is copied before the trailer is
        // inserted, so the caller's list is not changed.
        if (images == null) {
            images = new ArrayList<String>();
        }

        screenshotUrls = new ArrayList<String>(images);

        if (YAApplication.isVideoCompatible() && trailerUrl != null) {
            hasTrailer = true;
            screenshotUrls.add(0, trailerUrl);
        }
    }

    @Override
    public int getCount() {
        return screenshotUrls.size();
    }

    @Override
    public String getItem(int i) {
        return screenshotUrls.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = null;

        if (i == 0 && hasTrailer ) {
            view = LayoutInflater.from(context).inflate(R.layout.frame_trailer, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.gallery_item_photo, null);
        }

        return view;
    }

    public boolean isTrailerAvailable(){
        return hasTrailer;
    }
}
