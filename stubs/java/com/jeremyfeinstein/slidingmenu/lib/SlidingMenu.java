/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu:library 1.3), which no
 * repository serves. Only the members this app calls are here. It is not the library's code and
 * does not animate: it is declared in a layout with two children, the menu first and the content
 * second. While the menu shows, the content is moved right by the menu's width, so the menu
 * appears beside it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** A swipe that starts near the left edge opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A swipe anywhere opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Swiping does not open the menu; only toggle() does. */
    public static final int TOUCHMODE_NONE = 2;

    private int touchModeAbove = TOUCHMODE_MARGIN;
    private final int marginWidth;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean tracking;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        marginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View getMenu() {
        return getChildAt(0);
    }

    private View getContent() {
        return getChildAt(1);
    }

    /**
     * Any int is stored as given. The library's SlidingMenu throws an IllegalStateException for a
     * value other than the three TOUCHMODE constants.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return getMenu().getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            getMenu().setVisibility(View.VISIBLE);
            requestLayout();
        }
    }

    /** Hides the menu, so the content fills the screen again. */
    public void showContent() {
        getMenu().setVisibility(View.GONE);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (isMenuShowing()) {
            getContent().offsetLeftAndRight(getMenu().getMeasuredWidth());
        }
    }

    /**
     * With the menu open, a touch on the visible part of the content closes it. With the menu
     * closed, a swipe to the right allowed by the touch mode opens it; taps still reach the
     * content.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                if (isMenuShowing()) {
                    tracking = false;
                    if (downX >= getContent().getLeft()) {
                        showContent();
                        return true;
                    }
                } else {
                    tracking = touchModeAbove == TOUCHMODE_FULLSCREEN
                            || (touchModeAbove == TOUCHMODE_MARGIN && downX < marginWidth);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (tracking && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    tracking = false;
                    toggle();
                    return true;
                }
                break;
            default:
                tracking = false;
                break;
        }
        return false;
    }

    /**
     * Gets the gestures no child took (and the rest of an intercepted one), so a swipe over an
     * empty part of the content opens the menu too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onInterceptTouchEvent(ev);
        return true;
    }
}
