/*
 * Shows a horizontal row of fixed-size icons: a caller stores a list of drawable ids, then asks
 * the view to rebuild one ImageView per id, in list order.
 */
package com.dormeno.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 横排显示一组小图标（如阿姨的证书图标）。setListData 传入图标的 drawable id，
 * 再调用 notifyDataSetChanged 显示。
 */
public class LineIconView extends LinearLayout {
    // 图标边长与间距，单位dp
    private static final int ICON_SIZE_DP = 20;
    private static final int ICON_SPACE_DP = 4;

    private List<Object> mListData = new ArrayList<Object>();

    public LineIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * @param listData drawable id（Integer）的列表
     */
    public void setListData(List<Object> listData) {
        // Keeps the caller's list itself, so later changes to it appear only after the next
        // rebuild.
        mListData = listData;
    }

    /**
     * 按当前数据重建图标
     */
    public void notifyDataSetChanged() {
        // Clearing first lets the rebuild run again without doubling the icons.
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels rounded to nearest: at density 1.5 the size is 20 * 1.5 + 0.5 =
        // 30.5, cut to 30, and the space is 4 * 1.5 + 0.5 = 6.5, cut to 6.
        int size = (int) (ICON_SIZE_DP * density + 0.5f);
        int space = (int) (ICON_SPACE_DP * density + 0.5f);
        for (Object obj : mListData) {
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Every element must be an Integer, or this cast throws.
            icon.setImageResource((Integer) obj);
            LayoutParams params = new LayoutParams(size, size);
            params.rightMargin = space;
            addView(icon, params);
        }
    }
}
