/*
 * Binds customer evaluation items into rows of three texts: a masked mobile number, a date and a
 * description. Each row's TextViews are found once and kept in a Holder stored as the view tag,
 * and later binds read them back. setData replaces the Group reference without notifying
 * observers, so the list redraws only when observers are notified separately.
 */
package com.dormeno.client.app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormeno.client.R;
import com.dormeno.client.types.CustomerEvaluationItem;
import com.dormeno.client.types.Group;

/**
 * 客户点评
 */
public class CustomerEvalutionAdapter extends BaseAdapter {
    /**
     * Starts as an empty Group so getCount returns 0 until setData is called; getItem and getCount
     * both read this same reference.
     */
    private Group<CustomerEvaluationItem> customerEvaluationItems;
    private Context context;

    public CustomerEvalutionAdapter(Context context) {
        this.context = context;
        customerEvaluationItems = new Group<CustomerEvaluationItem>();
    }

    public void setData(Group<CustomerEvaluationItem> customerEvaluationItems) {
        this.customerEvaluationItems = customerEvaluationItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomerEvaluationItem obj = customerEvaluationItems.get(position);
        Holder holder;

        // Only a newly inflated row is searched for its three TextViews; a recycled row gets them
        // from its tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.custome_evalution_row, null);
            holder = new Holder();
            holder.name = (TextView)convertView.findViewById(R.id.evname);
            holder.date = (TextView)convertView.findViewById(R.id.evdate);
            holder.info = (TextView)convertView.findViewById(R.id.evinfo);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // userMobile is shown masked: the first four characters stay and exactly seven asterisks
        // follow, whatever the length. For example, "13812345678" becomes "1381*******". Null, or
        // four characters or fewer, is shown as it is.
        String mobile = obj.userMobile;
        if (mobile != null && mobile.length() > 4) {
            mobile = mobile.substring(0,4) + "*******";
        }

        holder.name.setText(mobile);
        // Date and description are shown exactly as stored, with no formatting applied here.
        holder.date.setText(obj.itemDate);
        holder.info.setText(obj.itemDesc);
        return convertView;
    }

    /**
     * A null observer is ignored rather than passed on to BaseAdapter.
     */
    public void unregisterDataSetObserver (DataSetObserver observer) {
        if ( observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        return customerEvaluationItems.size();
    }

    @Override
    public CustomerEvaluationItem getItem(int position) {
        return customerEvaluationItems == null ? null : customerEvaluationItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it is not stable across data changes.
        return position;
    }

    /**
     * Caches the three TextViews of one row so rebinding needs no lookups.
     */
    class Holder {
        TextView name;
        TextView date;
        TextView info;
    }
}
