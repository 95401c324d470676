package ru.yandex.afisha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Field;
import java.util.List;

import ru.yandex.afisha.annotations.InjectView;

/**
 * A list adapter over a list of items whose rows keep a holder: each holder field marked with
 * {@link InjectView} gets the view of that id in the row.
 *
 * @param <H> the holder of a row's views
 * @param <T> the item type
 */
public abstract class SmartArrayAdapter<H, T> extends BaseAdapter {

    private final Context context;
    private final int layoutResId;
    private final Class<H> holderClass;
    private final List<T> items;

    public SmartArrayAdapter(Context context, int layoutResId, Class<H> holderClass, List<T> items) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.holderClass = holderClass;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void removeItem(T item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        H holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = createNewViewHolder(position, parent);
            injectViews(holder, view);
            view.setTag(holder);
        } else {
            holder = (H) view.getTag();
        }
        bindView(position, holder);
        return view;
    }

    private void injectViews(H holder, View view) {
        for (Field field : holderClass.getFields()) {
            InjectView injectView = field.getAnnotation(InjectView.class);
            if (injectView != null) {
                try {
                    field.set(holder, view.findViewById(injectView.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("can't inject " + field.getName(), e);
                }
            }
        }
    }

    protected abstract H createNewViewHolder(int position, ViewGroup parent);

    protected abstract void bindView(int position, H holder);
}
