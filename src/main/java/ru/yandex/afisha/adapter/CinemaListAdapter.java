/*
 * Binds places into rows that show the title, an address, either a schedule grid or a ticket
 * price, and either a distance or metro stations. The runtime type of each Place decides which
 * sections appear. InstanceWithSchedule gets the grid, PlaceWithDistance the distance, and
 * PlaceWithMetro a single station. A row tap opens the cinema through OnCinemaSelectedListener,
 * guarded by the host activity's single-click flag when it has one; a long tap opens the context
 * menu.
 */
package ru.yandex.afisha.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.afisha.R;
import ru.yandex.afisha.activity.BaseSingleClickActivity;
import ru.yandex.afisha.annotations.InjectView;
import ru.yandex.afisha.data.MetroStation;
import ru.yandex.afisha.data.Place;
import ru.yandex.afisha.data.wrapper.InstanceWithSchedule;
import ru.yandex.afisha.data.wrapper.PlaceWithDistance;
import ru.yandex.afisha.data.wrapper.PlaceWithMetro;
import ru.yandex.afisha.screen.cinema.OnCinemaSelectedListener;
import ru.yandex.afisha.screen.movie_card.ScheduleAdapter;
import ru.yandex.afisha.util.MetroString;
import ru.yandex.afisha.util.Utils;
import ru.yandex.afisha.view.AfishaGridView;

/**
 * Adapter for cinema card, show schedule for every cinema as grid
 *
 */
public class CinemaListAdapter extends SmartArrayAdapter<CinemaListAdapter.ItemHolder, Place> {
    /**
     * The host activity, used for string resources, metro text and the single-click guard.
     */
    private Activity activity;

    public static class ItemHolder {
        @InjectView(R.id.schedule_table)
        public AfishaGridView scheduleTable;
        @InjectView(R.id.cinema_label)
        public TextView cinemaLabel;
        @InjectView(R.id.cinema_address)
        public TextView cinemaAddress;
        @InjectView(R.id.rootView)
        public View rootView;
        @InjectView(R.id.marker)
        public ImageButton markerBtn;

        @InjectView(R.id.cinema_ticket)
        public TextView cinemaTicket;

        @InjectView(R.id.metro_station)
        public LinearLayout metroHolder;
        @InjectView(R.id.station_name)
        public TextView stations;
        @InjectView(R.id.distance)
        public TextView distance;
    }

    public CinemaListAdapter(Activity activity, List<Place> list) {
        super(activity, R.layout.list_item_near, ItemHolder.class, list);
        this.activity = activity;
    }

    protected ItemHolder createNewViewHolder(int pos, ViewGroup parent) {
        return new ItemHolder();
    }


    /**
     * Rows are recycled, so every branch sets each optional view's visibility both ways. Leaving
     * one out would show state from a previously bound place.
     */
    protected void bindView(int pos, final ItemHolder holder) {
        final Place cinema = getItem(pos);
        holder.markerBtn.setFocusableInTouchMode(false);
        holder.markerBtn.setFocusable(false);
        holder.markerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the map at the cinema's coordinates, labelled with its title.
                Utils.openInYandexMaps(getContext(), cinema.getTitle(), cinema.getLatitude(), cinema.getLongitude());
            }
        });
        holder.cinemaLabel.setText(cinema.getTitle());


        if (cinema.getAddress() != null) {
            holder.cinemaAddress.setVisibility(View.VISIBLE);
            holder.cinemaAddress.setText(cinema.getAddress());
        } else {
            holder.cinemaAddress.setVisibility(View.GONE);
        }

        // init grid view of schedule
        if (cinema instanceof InstanceWithSchedule) {
            holder.scheduleTable.setAdapter(new ScheduleAdapter(getContext(), ((InstanceWithSchedule) cinema).getScheduleArray()));
            holder.scheduleTable.setVisibility(View.VISIBLE);
            holder.cinemaTicket.setVisibility(View.GONE);

            if (((InstanceWithSchedule) cinema).is3d()) {
                holder.cinemaLabel.setText(String.format(activity.getString(R.string.cinema_3d_template), cinema.getTitle()));
            }
        } else {
            holder.scheduleTable.setVisibility(View.GONE);
            // Other places show the price only when it is non-empty.
            if (!TextUtils.isEmpty(cinema.getPrice())) {
                holder.cinemaTicket.setVisibility(View.VISIBLE);
                holder.cinemaTicket.setText(cinema.getPrice());
            } else {
                holder.cinemaTicket.setVisibility(View.GONE);
            }
        }

        // Distance takes precedence: a PlaceWithDistance never shows metro stations.
        if (cinema instanceof PlaceWithDistance) {
            holder.metroHolder.setVisibility(View.GONE);

            float dist = ((PlaceWithDistance) cinema).distance;
            holder.distance.setText(Utils.getDistanceString(dist, getContext()));
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);

            if (cinema instanceof PlaceWithMetro) {
                holder.metroHolder.setVisibility(View.VISIBLE);
                // The single station is wrapped in a one-item list, because MetroString takes a
                // list.
                ArrayList<MetroStation> mTemp = new ArrayList<MetroStation>();
                mTemp.add(((PlaceWithMetro)cinema).metro);
                MetroString metroStrings = new MetroString(mTemp, activity);
                holder.stations.setText(metroStrings.getMetroString());

            } else if (!cinema.getMetro().isEmpty()) {
                holder.metroHolder.setVisibility(View.VISIBLE);
                MetroString metroStrings = new MetroString(cinema.getMetro(), activity);
                holder.stations.setText(metroStrings.getMetroString());

            } else {
                holder.metroHolder.setVisibility(View.GONE);
            }
        }

        // open cinema on item click
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click proceeds when the activity is non-null and either is not a
                // BaseSingleClickActivity or currently allows clicks. A BaseSingleClickActivity
                // has clicks disabled before navigation, so further taps are ignored until it
                // allows them again.
                if (activity != null && (!(activity instanceof BaseSingleClickActivity) || ((BaseSingleClickActivity) activity).isClickAllowed())) {
                    if (activity instanceof BaseSingleClickActivity) {
                        ((BaseSingleClickActivity) activity).setClickAllowed(false);
                    }
                    OnCinemaSelectedListener.onItemClicked((Activity) getContext(), cinema);
                }
            }
        });
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Activity) getContext()).openContextMenu(v);
                return true;
            }
        });
    }

    @Override
    public void removeItem(Place item) {
        super.removeItem(item);
    }
}
