/*
 * Builds one fixed-size, centred text cell per showtime for an AbsListView, reusing recycled
 * TextViews where it can. A cell shows the showtime's display string in white when the item is
 * actual, and in the description colour when it is not. A cell whose showtime has a non-empty kass
 * id and whose item may be bought gets a panel background. Tapping that cell starts
 * BuyTicketActivity with the kass id as an extra.
 */
package ru.yandex.afisha.screen.movie_card;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.yandex.afisha.R;
import ru.yandex.afisha.activity.BuyTicketActivity;
import ru.yandex.afisha.data.wrapper.RelativeScheduleTime;

public class ScheduleAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The adapter keeps the caller's list and reads it by position in getCount and getItem, so the
     * list's size and order are what the grid shows.
     */
    private final ArrayList<RelativeScheduleTime> scheduleTimeArrayList;
    private final int width;
    private final int height;
    private final int textSize;


    public ScheduleAdapter(
            Context context,
            ArrayList<RelativeScheduleTime> scheduleTimeArrayList) {

        this.context = context;
        this.scheduleTimeArrayList = scheduleTimeArrayList;

        // The dimensions are read once here so that getView does no resource lookups per cell. The
        // cast truncates the float dimension to whole pixels.
        width 	= (int)context.getResources().getDimension(R.dimen.afisha_grid_view_column_width);
        height 	= (int)context.getResources().getDimension(R.dimen.afisha_grid_view_column_height);
        // This value is already in pixels, which is why getView sets it with COMPLEX_UNIT_PX
        // rather than as sp.
        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
    }

    @Override
    public int getCount() {
        return scheduleTimeArrayList.size();
    }

    @Override
    public RelativeScheduleTime getItem(int position) {
        return scheduleTimeArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id stays tied to a row only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RelativeScheduleTime item = getItem(position);
        int itemColor = context.getResources().getColor(item.isActual ? R.color.white : R.color.text_description);

        if (convertView == null) {
            convertView = new TextView(context);
            // Layout params are set only on a newly created cell; a recycled cell keeps the size
            // it was created with.
            convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));
        }

        if (item.scheduleTime != null) {
            final TextView cell = (TextView) convertView;
            cell.setText(item.scheduleTime.getStringToShow());
            cell.setTextColor(itemColor);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            cell.setGravity(Gravity.CENTER);

            // A cell is tappable only when both conditions hold: the kass id is non-empty and the
            // item's can-buy flag is set.
            if (!TextUtils.isEmpty(item.scheduleTime.getKassId()) && item.isCanBuy) {
                cell.setBackgroundResource(R.drawable.fon_panel);
                cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, BuyTicketActivity.class);
                        intent.putExtra("kassId", item.scheduleTime.getKassId());
                        context.startActivity(intent);
                    }
                });
            } else {
                // A recycled cell drops the look and the tap of the showtime it had before.
                cell.setBackgroundResource(0);
                cell.setOnClickListener(null);
                cell.setClickable(false);
            }
        }

        return convertView;
    }
}
