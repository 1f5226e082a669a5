/*
 * Lists orders as rows that show a formatted service time and the service type, styled by order
 * status. On each bind, serviceDateStr is parsed as a long and formatted through DateUtils. Status
 * 10 and 40 rows get the info color and a status label in overTextView; every other status gets
 * black text and overTextView1 instead. Rows recycle through a Holder stored in the view tag, so
 * every visual property is set again on each bind.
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
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
    /**
     * Initialized empty so getCount is 0 before setData; getData returns this same reference.
     */
    private List<OrderItem> list = new ArrayList<OrderItem>();
    private Context context;

    public OrderAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<OrderItem> list) {
        this.list = list;
    }

    public List<OrderItem> getData() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderItem order = list.get(position);
        Holder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.order_row, null);
            holder = new Holder();
            holder.itemDesc = (TextView)convertView.findViewById(R.id.item_desc);
            holder.overTextView = (TextView)convertView.findViewById(R.id.overTextView);
            holder.overTextView1 = (TextView)convertView.findViewById(R.id.overTextView1);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // serviceDateStr must hold a decimal long. If it is null or any other text, Long.parseLong
        // throws and the bind fails.
        String serviceDateStr = DateUtils.dateFormatSecond(Long.parseLong(order.serviceDateStr));

        // The row reads the formatted time, a single space, then the service type description.
        holder.itemDesc.setText(serviceDateStr+ " " + order.itemServiceTypeDesc);
        int color;
        // Status 10 shows orderOverStr and status 40 shows orderCancelStr. Both use info_color,
        // while any other status uses black.
        if (order.orderStatus == 10 || order.orderStatus == 40) {
            color = context.getResources().getColor(R.color.info_color);

            // Both labels' visibility is set on every bind, because a recycled row may still show
            // the labels of a different status.
            holder.overTextView.setVisibility(View.VISIBLE);
            holder.overTextView1.setVisibility(View.GONE);
            if (order.orderStatus == 10) {
                holder.overTextView.setText(R.string.orderOverStr);
            } else{
                holder.overTextView.setText(R.string.orderCancelStr);
            }
        } else {
            color = context.getResources().getColor(R.color.black);

            holder.overTextView.setVisibility(View.GONE);
            holder.overTextView1.setVisibility(View.VISIBLE);
        }

        // The color is applied on every bind for the same reason, since a recycled row keeps its
        // last color otherwise.
        holder.itemDesc.setTextColor(color);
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
        return list.size();
    }

    @Override
    public OrderItem getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it is not stable across data changes.
        return position;
    }

    class Holder {
        TextView itemDesc;
        TextView overTextView;
        TextView overTextView1;
    }
}
