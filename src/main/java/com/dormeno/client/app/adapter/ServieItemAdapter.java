/*
 * Binds a Group of ServiceItem rows to a list, showing each item's catName and itemPriceDesc. Row
 * 0 gets bold text on a tinted background. setData keeps the Group it is given and redraws. The
 * header row is an ordinary item, so the Group must put it first.
 */
package com.dormeno.client.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormeno.client.R;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.ServiceItem;

/**
 * 阿姨的服务项目：每行为服务名称和价格说明。第0行是标题行（“项目”、“服务报价”），按表头显示。
 */
public class ServieItemAdapter extends BaseAdapter {
    // 标题行的底色
    private static final int TITLE_BG_COLOR = 0xFFE3F2E6;
    /**
     * Normal rows are set to white explicitly, so a recycled header view does not keep its tint.
     */
    private static final int ROW_BG_COLOR = Color.WHITE;

    private Group<ServiceItem> serviceItems;
    private Context context;

    public ServieItemAdapter(Context context) {
        this.context = context;
        // Starts as an empty Group, so getCount returns 0 before setData is called instead of
        // failing.
        serviceItems = new Group<ServiceItem>();
    }

    /**
     * 设置数据并刷新列表
     */
    public void setData(Group<ServiceItem> serviceItems) {
        // The Group must not be null, because getCount calls size on it at the next redraw.
        this.serviceItems = serviceItems;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServiceItem obj = serviceItems.get(position);
        Holder holder;

        if (convertView == null) {
            // With a null parent, the row's root layout params are not applied, and the list gives
            // the row default ones.
            convertView = LayoutInflater.from(context).inflate(R.layout.service_item_row, null);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.siname);
            holder.priceDesc = (TextView) convertView.findViewById(R.id.siPriceDesc);
            // When the list passes back a recycled row, the holder saves the two findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.name.setText(obj.catName);
        holder.priceDesc.setText(obj.itemPriceDesc);

        // 行会被复用，每次都设置标题行/普通行的样式
        boolean isTitle = position == 0;
        Typeface typeface = isTitle ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        holder.name.setTypeface(typeface);
        holder.priceDesc.setTypeface(typeface);
        convertView.setBackgroundColor(isTitle ? TITLE_BG_COLOR : ROW_BG_COLOR);
        return convertView;
    }

    @Override
    public int getCount() {
        return serviceItems.size();
    }

    @Override
    public ServiceItem getItem(int position) {
        return serviceItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so an id refers to a different item after setData.
        return position;
    }

    class Holder {
        TextView name;
        TextView priceDesc;
    }
}
