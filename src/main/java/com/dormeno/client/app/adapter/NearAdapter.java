/*
 * Shows nearby workers as rows with a rounded headshot, name, sex, age and a strip of
 * certification icons. getView recycles rows through a Holder kept in the view tag and fills in
 * the texts. It then hands the worker's certifications to the static getIconList, which turns them
 * into drawable ids for the LineIconView and also sets the infoIconRz badge. Headshots are fetched
 * asynchronously through the shared ImageFetcher, and defaultBm, created once in the constructor,
 * is passed into every load. setData and getData hold and return the same list reference and
 * notify no observers.
 */
package com.dormeno.client.app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeno.client.R;
import com.dormeno.client.cache.ImageFetcher;
import com.dormeno.client.cache.ImageWorker;
import com.dormeno.client.cache.Utils;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.WorkerCertification;
import com.dormeno.client.types.WorkerInfo;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.ScalingUtilities;
import com.dormeno.client.view.LineIconView;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近客服
 */
public class NearAdapter extends BaseAdapter {
    /**
     * Initialized empty so getCount is 0 before setData. getData returns this very list, so any
     * change made through it is what the adapter draws next.
     */
    private List<WorkerInfo> list = new ArrayList<WorkerInfo>();
    private Context context;

    /**
     * Created once per adapter and shared by every headshot load rather than made per row.
     */
    protected Bitmap defaultBm = null;

    public NearAdapter(Context context) {
        this.context = context;
        defaultBm = Utils.initDefaultBitmap(R.drawable.info_icon_default);
    }

    public void setData(List<WorkerInfo> list) {
        this.list = list;
    }

    public List<WorkerInfo> getData() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkerInfo hInfoObj = list.get(position);
        Holder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.info_row, null);
            holder = new Holder();
            holder.infoIcon = (ImageView)convertView.findViewById(R.id.info_icon);
            holder.signIconView = (LineIconView)convertView.findViewById(R.id.user_sign_list);
            holder.infoName = (TextView)convertView.findViewById(R.id.info_name);
            holder.infoAge = (TextView)convertView.findViewById(R.id.info_age);
            holder.infoSex = (TextView)convertView.findViewById(R.id.info_sex);
            holder.infoIconRz = (ImageView)convertView.findViewById(R.id.info_icon_rz);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.infoName.setText(hInfoObj.workerName);
        holder.infoSex.setText(hInfoObj.sex);
        // The age is shown with a 岁 suffix appended, for example age 35 gives "35岁".
        holder.infoAge.setText(hInfoObj.age + "岁");

        // A null or empty certification Group hides both the icon strip and the badge. INVISIBLE
        // keeps their space, so every row keeps the same layout.
        if (hInfoObj.workerCertifications != null && hInfoObj.workerCertifications.size() > 0) {
            holder.signIconView.setVisibility(View.VISIBLE);

            // getIconList also shows or hides infoIconRz, so it is called with that view.
            holder.signIconView.setListData(getIconList(hInfoObj.workerCertifications, holder.infoIconRz));
            holder.signIconView.notifyDataSetChanged();
        } else {
            holder.signIconView.setVisibility(View.INVISIBLE);
            holder.infoIconRz.setVisibility(View.INVISIBLE);
        }

        // A headshot counts as missing when it is null, empty or the literal text "null". Such
        // rows get the default resource directly and start no load.
        if (hInfoObj.headshot == null || hInfoObj.headshot.equals("") || hInfoObj.headshot.equals("null")) {
            holder.infoIcon.setImageResource(R.drawable.info_icon_default);
        } else {
            // Otherwise the URL is HEADSHOT_URL followed by the headshot value, and the callback
            // rounds the fetched bitmap with radius 90 before it is shown.
            ImageFetcher.getInstance().loadImage(Constants.HEADSHOT_URL + hInfoObj.headshot, holder.infoIcon, new ImageWorker.SimpleProcessCallback() {
                @Override
                public Bitmap resizerBitmap(Bitmap bitmap) {
                    return ScalingUtilities.getRoundedCornerBitmap(bitmap, 90.0f);
                }
            }, defaultBm);
        }

        return convertView;
    }

    /**
     * Maps each certification type to its icon resource id, in input order. Types 1, 2, 3 and 4
     * have icons, other types are skipped, and duplicates repeat. As a side effect infoIconRz is
     * made visible if any entry has type 2, else hidden, also on a reused row.
     */
    public static List<Object> getIconList(Group<WorkerCertification> workerCertifications, ImageView infoIconRz){
        // Resource ids are stored as boxed Integers in a List of Object, the type passed to
        // setListData.
        List<Object> list = new ArrayList<Object>();
        boolean isRz = false;
        for (WorkerCertification workerCertification : workerCertifications) {
            switch (workerCertification.certType) {
                case 1://身份证
                    list.add(R.drawable.icon_sfz);
                    break;
                case 2://保险证明
                    isRz = true;
                    list.add(R.drawable.icon_bx);
                    break;
                case 3://健康证
                    list.add(R.drawable.icon_jkz);
                    break;
                case 4:
                    list.add(R.drawable.icon_jn);
                    break;
            }
        }
        if (isRz) {
            infoIconRz.setVisibility(View.VISIBLE);
        } else {
            infoIconRz.setVisibility(View.INVISIBLE);
        }
        return list;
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
    public WorkerInfo getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it is not stable across data changes.
        return position;
    }

    /**
     * Caches one row's views. infoIconRz's visibility is set either by getIconList or by the
     * branch for workers without certifications.
     */
    class Holder {
        ImageView infoIcon;
        LineIconView signIconView;
        TextView infoName;
        TextView infoAge;
        TextView infoSex;
        ImageView infoIconRz;
        ImageView infoCoupon;
    }


}
