/*
 * Feeds a list of CommonAddress entries to a ListView as one checkable text row per address.
 * setData swaps the backing list without notifying observers. On every bind, getView reads the
 * parent ListView's choice mode and picks a checkbox or radio check mark, so one adapter serves
 * both single and multiple choice lists.
 */
package com.dormeno.client.app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.dormeno.client.R;
import com.dormeno.client.types.CommonAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见地址
 */
public class AddressAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount returns 0 until setData is called.
     */
    private List<CommonAddress> addressList;
    private Context context;

    public AddressAdapter(Context context) {
        this.context = context;
        addressList = new ArrayList<CommonAddress>();
    }

    public void setData(List<CommonAddress> addressList) {
        this.addressList = addressList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonAddress obj = addressList.get(position);
        CheckedTextView holder;

        // A fresh row is inflated once and its CheckedTextView is stored as the view tag, so a
        // recycled row skips findViewById.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.address_select_singlechoice, null);
            holder = (CheckedTextView)convertView.findViewById(R.id.addressItem);
            convertView.setTag(holder);
        } else {
            holder = (CheckedTextView) convertView.getTag();
        }

        // parent must be a ListView or this cast throws. The check mark is set on every bind, so a
        // change of choice mode also shows on recycled rows.
        if (((ListView)parent).getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
            holder.setCheckMarkDrawable(R.drawable.dialog_btn_check);
        } else {
            holder.setCheckMarkDrawable(R.drawable.dialog_btn_radio);
        }

        holder.setText(obj.address);
        return convertView;
    }

    /**
     * A null observer is ignored here rather than passed on to BaseAdapter.
     */
    public void unregisterDataSetObserver (DataSetObserver observer) {
        if ( observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        return addressList.size();
    }

    @Override
    public CommonAddress getItem(int position) {
        return addressList == null ? null : addressList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the data changes.
        return position;
    }
}
