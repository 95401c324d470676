/*
 * Lists cities by title, one TextView per row inflated from list_item_settings, reusing the
 * passed-in row view when there is one. The list is held by reference from the constructor or
 * setData, so positions and ids follow the caller's order. setData swaps the whole list and calls
 * notifyDataSetChanged so the view redraws.
 */
package ru.yandex.afisha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import ru.yandex.afisha.R;
import ru.yandex.afisha.data.City;

public class SettingsAdapter extends BaseAdapter implements Filterable {
    /**
     * The empty initial list is always replaced by the constructor argument.
     */
    private ArrayList<City> cities = new ArrayList<City>();
    private final Context context;

    public SettingsAdapter(Context context, ArrayList<City> cities) {
        this.context = context;
        this.cities = cities;
    }

    public void setData(ArrayList<City> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int i) {
        return cities.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so it changes when setData reorders the list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView tv;

        // The root of list_item_settings must be a TextView, because both newly inflated and
        // reused views are cast to it.
        if (view == null) {
            tv = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item_settings, null);
        } else {
            tv = (TextView) view;
        }

        tv.setText(cities.get(i).getTitle());

        return tv;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            }
        };
    }
}
