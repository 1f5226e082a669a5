/*
 * Moves a pull-to-refresh header through three looks (pull, release and refreshing) by swapping
 * its label and arrow image and by showing or hiding the arrow and the spinner. Only refreshing
 * and reset change visibility, so after refreshing the arrow stays hidden through pull and release
 * calls until reset runs.
 */
package com.dormeno.client.view.pullrefresyview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormeno.client.R;

/**
 * 下拉刷新的头部：箭头或进度圈、提示文字和上次更新时间。
 */
public class LoadingLayout extends FrameLayout {
    private final ImageView mHeaderImage;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    private final TextView mTimeText;

    public LoadingLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
        mHeaderImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
        mHeaderText = (TextView) findViewById(R.id.pull_to_refresh_text);
        mTimeText = (TextView) findViewById(R.id.pull_to_refresh_time_text);
        // Running reset here means a new header starts in the pull look, with the arrow shown and
        // the spinner gone.
        reset();
    }

    /**
     * 下拉中，未到松开刷新的距离
     */
    public void pullToRefresh() {
        mHeaderText.setText(R.string.pull_to_refresh_pull_label);
        mHeaderImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
    }

    /**
     * 已拉过头部高度，松开即刷新
     */
    public void releaseToRefresh() {
        mHeaderText.setText(R.string.pull_to_refresh_release_label);
        mHeaderImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
    }

    /**
     * 正在刷新
     */
    public void refreshing() {
        mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
        // INVISIBLE, unlike GONE, keeps the arrow's space in the layout.
        mHeaderImage.setVisibility(View.INVISIBLE);
        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    /**
     * 回到初始状态
     */
    public void reset() {
        // Reuses pullToRefresh for the label and the down arrow, then undoes the visibility
        // changes that refreshing made.
        pullToRefresh();
        mHeaderImage.setVisibility(View.VISIBLE);
        mHeaderProgress.setVisibility(View.GONE);
    }

    /**
     * 显示更新时间文字
     */
    public void setPullTimeLable(String label) {
        mTimeText.setText(label);
        mTimeText.setVisibility(View.VISIBLE);
    }
}
