/*
 * Base for fragments that fetch a result in the background and show it in a list with an
 * empty-text fallback. initializeViews adds a footer and empty view to the list. doRequest hides
 * both before a request starts. bindView then either shows the empty text or hands a non-empty
 * result to the subclass's bindListView and reveals the list.
 */
package ru.yandex.afisha.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.yandex.afisha.R;
import ru.yandex.afisha.util.Utils;

public abstract class BasicListRequestFragment<T> extends BasicRequestFragment<T> {
    protected ListView listView;
    protected TextView empty;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_list;
    }

    @Override
    public void refresh() {
        // The request runs only when needRefresh agrees; subclasses such as the near list override
        // needRefresh to add their own conditions.
        if (needRefresh()) {
            super.refresh();
        }
    }

    @Override
    protected void initializeViews(final View view) {
        listView = (ListView)view.findViewById(R.id.list);
        listView.addFooterView(Utils.getTabSizedFooter(getActivity()), null, false);

        empty = (TextView)view.findViewById(android.R.id.empty);
        listView.setEmptyView(empty);
    }

    @Override
    protected void doRequest() {
        // Ignored while a request is running, and before initializeViews has set listView, so an
        // early refresh does nothing.
        if (!isRequestInProgress() && listView != null) {
            listView.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.INVISIBLE);

            super.doRequest();
        }
    }
    
    protected int getEmptyTextId() {
        return R.string.no_data;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(final T result){
        if(getActivity() != null) {
            empty.setText(getEmptyTextId());
            // A null result and an empty ArrayList both show the empty text; any other result,
            // including an empty collection of another type, goes to bindListView.
            if (result == null || ((result instanceof ArrayList) && ((ArrayList<T>) result).isEmpty())) {
                listView.setAdapter(null);
                empty.setVisibility(View.VISIBLE);
            } else {
                bindListView(result);

                listView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    protected abstract void bindListView(final T result);
}
