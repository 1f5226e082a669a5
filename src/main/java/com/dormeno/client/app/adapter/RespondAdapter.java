/*
 * Shows the workers attached to service responses, one row each, using the same info_row layout
 * and binding steps as NearAdapter. Each ServiceResponseInfo is unwrapped to its worker before
 * binding, and the row also shows the info_qiang_icon view. Certifications go through this class's
 * static getIconList, which returns drawable ids for the LineIconView and also sets the infoIconRz
 * badge. Headshots load asynchronously through the ImageFetcher singleton, with a defaultBm made
 * once in the constructor. setData and getData share one list reference and notify no observers.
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
import com.dormeno.client.types.ServiceResponseInfo;
import com.dormeno.client.types.WorkerCertification;
import com.dormeno.client.types.WorkerInfo;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.ScalingUtilities;
import com.dormeno.client.view.LineIconView;

import java.util.ArrayList;
import java.util.List;

public class RespondAdapter extends BaseAdapter {
    /**
     * Initialized empty so getCount is 0 before setData. getData returns this very list, so edits
     * made through it are what gets drawn.
     */
    private List<ServiceResponseInfo> list = new ArrayList<ServiceResponseInfo>();
    private Context context;

    /**
     * Created once per adapter and passed to every headshot load instead of being made per row.
     */
    protected Bitmap defaultBm = null;

    public RespondAdapter(Context context) {
        this.context = context;

        defaultBm = Utils.initDefaultBitmap(R.drawable.info_icon_default);
    }

    public void setData(List<ServiceResponseInfo> list) {
        this.list = list;
    }

    public List<ServiceResponseInfo> getData() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each response must carry a non-null worker, because its fields are read below with no
        // null check.
        WorkerInfo hInfoObj = list.get(position).worker;
        Holder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.info_row, null);
            // info_qiang_icon is made visible only when a row is inflated. No bind step hides it,
            // so it stays visible on every recycled row of this adapter.
            convertView.findViewById(R.id.info_qiang_icon).setVisibility(View.VISIBLE);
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
        // The age gets a 岁 suffix, for example age 28 gives "28岁".
        holder.infoAge.setText(hInfoObj.age + "岁");

        // A null or empty certification Group hides both the icon strip and the badge. INVISIBLE
        // keeps their space, so all rows keep the same layout.
        if (hInfoObj.workerCertifications != null && hInfoObj.workerCertifications.size() > 0) {
            holder.signIconView.setVisibility(View.VISIBLE);

            // getIconList shows or hides infoIconRz as a side effect.
            holder.signIconView.setListData(getIconList(hInfoObj.workerCertifications, holder.infoIconRz));
            holder.signIconView.notifyDataSetChanged();
        } else {
            holder.signIconView.setVisibility(View.INVISIBLE);
            holder.infoIconRz.setVisibility(View.INVISIBLE);
        }

        // A null, empty or literal "null" headshot gets the default resource directly, and no
        // image load is started.
        if (hInfoObj.headshot == null || hInfoObj.headshot.equals("") || hInfoObj.headshot.equals("null")) {
            holder.infoIcon.setImageResource(R.drawable.info_icon_default);
        } else {
            // Otherwise the URL is HEADSHOT_URL plus the headshot value, and the callback rounds
            // the fetched bitmap with radius 90 before it is shown.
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
     * Same mapping as NearAdapter.getIconList: types 1 to 4 become icon resource ids in input
     * order, other types are skipped, and duplicates repeat. Type 2 anywhere makes infoIconRz
     * visible, else it is hidden, also on a reused row.
     */
    public static List<Object> getIconList(Group<WorkerCertification> workerCertifications,ImageView infoIconRz){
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
    public ServiceResponseInfo getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it is not stable across data changes.
        return position;
    }

    /**
     * Caches one row's views so that rebinding a recycled row needs no findViewById calls.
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
