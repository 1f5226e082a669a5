/*
 * Implements a vertical pull-to-refresh container: a header above a content view made by the
 * subclass, hidden by a negative top padding equal to the header's measured height. A downward
 * drag beyond the touch slop, with the content at its top, is intercepted. Each move then sets the
 * padding from the drag distance and switches between the pull and release states. Lifting the
 * finger in the release state enters refreshing and calls the listener, and any other end
 * collapses the header. While refreshing, every touch is passed on, and only onRefreshComplete
 * hides the header again.
 */
package com.dormeno.client.view.pullrefresyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 下拉刷新控件的基类：上面是头部 LoadingLayout，下面是可刷新的 view。
 * 头部平时用负的顶部 padding 藏起来；refreshable view 在顶部时向下拉，头部随手指露出，
 * 拉过头部高度后松开则回调 onPullDownToRefresh 并显示“正在刷新”，直到 onRefreshComplete；
 * 拉得不够则弹回。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    // 手指移动距离与头部露出距离之比
    private static final float FRICTION = 2.0f;

    /**
     * mState always holds one of these three values, and the header layout's look is kept in step
     * with it.
     */
    private static final int PULL_TO_REFRESH = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;

    private final int mTouchSlop;
    /**
     * Y of the latest down event; the drag distance is measured from here.
     */
    private float mInitialMotionY;
    private boolean mIsBeingDragged = false;
    private int mState = PULL_TO_REFRESH;
    private int mHeaderHeight;

    private final LoadingLayout mHeaderLayout;
    protected T mRefreshableView;
    private OnRefreshListener2 mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderLayout = new LoadingLayout(context);
        addView(mHeaderLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 makes the content view take all the height left below the header.
        addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // 量出头部高度，用负的顶部padding把它藏起来
        mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The view is not laid out yet, so the header was measured with no limit to learn the
        // height it wants.
        mHeaderHeight = mHeaderLayout.getMeasuredHeight();
        setHeaderPadding(-mHeaderHeight);
    }

    /**
     * 创建可刷新的 view
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * 可刷新的 view 是否已在顶部，可以开始下拉
     */
    protected abstract boolean isReadyForPullDown();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final LoadingLayout getHeadLayout() {
        return mHeaderLayout;
    }

    public final void setOnRefreshListener(OnRefreshListener2 listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mState == REFRESHING;
    }

    /**
     * 刷新结束，收起头部
     */
    public final void onRefreshComplete() {
        // Also runs when a drag ends short of the release distance or is cancelled, so it must
        // work outside the refreshing state.
        mState = PULL_TO_REFRESH;
        mIsBeingDragged = false;
        mHeaderLayout.reset();
        setHeaderPadding(-mHeaderHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting while refreshing leaves every touch with the content view.
        if (mState == REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move greater than the slop, with the content at its top, starts
                // a drag; upward moves and scrolling inside the content stay with the child.
                if (!mIsBeingDragged && event.getY() - mInitialMotionY > mTouchSlop && isReadyForPullDown()) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mState == REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 没有子view接手按下事件时（如列表为空）由这里接手
                if (isReadyForPullDown()) {
                    mInitialMotionY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && event.getY() - mInitialMotionY > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    pullEvent(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // The lift position is applied once more, so the state reflects where the
                    // finger left the screen.
                    pullEvent(event.getY());
                    // A cancel never refreshes, even in the release state.
                    if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
                        setRefreshing();
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 按手指位置露出头部，并切换“下拉刷新”/“松开刷新”
     */
    private void pullEvent(float y) {
        // Divides the finger travel by FRICTION and clamps at 0. With a 60 px header, a 150 px
        // drag gives 75, padding 15 and the release state. An 80 px drag gives 40, padding -20 and
        // the pull state. An upward drag gives 0, so the header stays hidden.
        int pullDistance = Math.max(0, Math.round((y - mInitialMotionY) / FRICTION));
        setHeaderPadding(pullDistance - mHeaderHeight);
        if (pullDistance >= mHeaderHeight) {
            // The header is updated only when the state changes, not on every move.
            if (mState != RELEASE_TO_REFRESH) {
                mState = RELEASE_TO_REFRESH;
                mHeaderLayout.releaseToRefresh();
            }
        } else if (mState != PULL_TO_REFRESH) {
            mState = PULL_TO_REFRESH;
            mHeaderLayout.pullToRefresh();
        }
    }

    private void setRefreshing() {
        mState = REFRESHING;
        mHeaderLayout.refreshing();
        // Zero padding shows the whole header during the refresh.
        setHeaderPadding(0);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onPullDownToRefresh();
        }
    }

    private void setHeaderPadding(int top) {
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    /**
     * 刷新回调
     */
    public static interface OnRefreshListener2 {
        /**
         * 下拉刷新
         */
        void onPullDownToRefresh();

        /**
         * 上拉（未使用）
         */
        void onPullUpToRefresh();
    }
}
