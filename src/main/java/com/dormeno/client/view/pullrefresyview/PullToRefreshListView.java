/*
 * Supplies a plain ListView as the content of the pull-to-refresh container, and reports it ready
 * for pulling when it is empty or scrolled fully up.
 */
package com.dormeno.client.view.pullrefresyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新的 ListView，getRefreshableView() 返回里面的 ListView。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // 不把attrs传给内部的ListView，以免它也带上本控件的id
        return new ListView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        if (mRefreshableView.getChildCount() == 0) {
            return true;
        }
        View first = mRefreshableView.getChildAt(0);
        // At the top means the first adapter item is the first child and that child's top is not
        // above the list's top padding.
        return mRefreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= mRefreshableView.getPaddingTop();
    }
}
