/*
 * Shows a selectable list of categories: a title row first, then the categories held by
 * Gongli7Application, with a check image on the chosen row. onActivityCreated fills SampleAdapter
 * with a title Category built from a string resource, followed by the application's categories.
 * The adapter inflates a title layout for position 0 and a row layout for every other position. A
 * click on a different non-title row moves the check mark, updates curPosition and passes the
 * clicked Category to MainActivity.refreshCatagoryData.
 */
package com.dormeno.client.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.types.Category;
import com.dormeno.client.types.Group;

public class CatagoryListFragment extends ListFragment {
    /**
     * Index of the checked row in adapter order, counting the title at 0; the default of 1 checks
     * the first real category.
     */
    private int curPosition = 1;
    SampleAdapter adapter = null;

    public CatagoryListFragment(int pos) {
        curPosition = pos;
    }

    public CatagoryListFragment() {
        this(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catagory_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SampleAdapter(getActivity());

        // The title is stored as a Category with only catName set, so the adapter holds a single
        // item type and the title stays at position 0; with no application categories the list
        // shows only the title.
        Group<Category> group = new Group<Category>();
        Category obj = new Category();
        obj.catName = getResources().getString(R.string.catagorylisttitle);

        group.add(obj);
        if (Gongli7Application.getInstance().getCategories() != null) {
            group.addAll(Gongli7Application.getInstance().getCategories());
        }
        for (Category c : group) {
            adapter.add(c);
        }
        setListAdapter(adapter);
    }

    public class SampleAdapter extends ArrayAdapter<Category> {
        // View types are indexes from 0 up to getViewTypeCount, so a recycled row keeps its layout.
        private static final int TITLE_TYPE = 0x00;
        private static final int CATAGORY_TYPE = 0x01;

        public SampleAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own layouts instead of using
            // the ArrayAdapter default.
            super(context, 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TITLE_TYPE : CATAGORY_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled convertView always comes from the same view type, so it already has the
            // right layout for this position.
            if (convertView == null) {
                if (position == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.catagory_title, null);

                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.catagory_row, null);
                }
            }
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).catName);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.row_checked);
            // Only rows whose layout contains row_checked get the mark; the null check allows
            // layouts without it. A recycled row loses the mark of the row it showed before.
            if (imageView != null) {
                imageView.setVisibility(position == curPosition ? View.VISIBLE : View.INVISIBLE);
            }

            return convertView;
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Skipping position 0 keeps the title unselectable, and skipping curPosition avoids
        // sending the same category again.
        if (position != 0 && position != curPosition) {

            // Children are only the rows on screen, counted from the first visible position; a
            // checked row off the screen gets its mark hidden by getView when it comes back.
            View view = l.getChildAt(curPosition - l.getFirstVisiblePosition());
            if (view != null) {
                view.findViewById(R.id.row_checked).setVisibility(View.INVISIBLE);
            }
            v.findViewById(R.id.row_checked).setVisibility(View.VISIBLE);
            curPosition = position;
            switchCatagory(position);
        }
    }

    /**
     * Takes the Category at pos from the adapter and hands it to MainActivity; nothing happens
     * while detached or when hosted by another activity.
     */
    private void switchCatagory(int pos) {
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity ma = (MainActivity) getActivity();
                ma.refreshCatagoryData(adapter.getItem(pos));
            }
        }
    }
}
