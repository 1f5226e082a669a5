/*
 * Hosts five tabs in a TabHost, each backed by a child fragment that is added on first selection
 * under a fixed tag. The tab-change listener adds or re-shows the child, swaps every tab icon
 * between its selected and normal drawable, records the tab index in curItem, and enables
 * sliding-menu swipes only on the near tab. onActivityCreated must build the indicator views
 * before initTab registers tabs, since the tab specs use those views. onResume reads intent extras
 * to jump to a tab, while the Handler and setRespondNum let other code open the respond tab or
 * show a count badge. refreshCatagoryData forwards a category to the near child.
 */
package com.dormeno.client.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.app.LoginActivity;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.types.Category;
import com.dormeno.client.utils.CommUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MainFragment extends Fragment {

    private TextView respondNumTv;

    private static final String TAB_NEAR = "near";

    private static final String TAB_SHOUT = "shout";

    private static final String TAB_RESPOND = "respond";

    private static final String TAB_ORDER = "order";

    private static final String TAB_SETTING = "setting";

    private TabHost mTabHost;

    private TabWidget mTabWidget;

    private RelativeLayout mNearLayout;

    private RelativeLayout mShoutLayout;

    private RelativeLayout mRespondLayout;

    private RelativeLayout mOrderLayout;

    private RelativeLayout mSettingLayout;

    private View view;

    /**
     * Set by the constructor and kept in the saved state bundle under "curTabItem".
     */
    private int curTabItem = 0;

    /**
     * Index of the tab last reached, 0 for near up to 4 for setting, returned by getCurrentTab;
     * the shout tab sets it only when the user is logged in.
     */
    private int curItem = 0;

    /**
     * Request id taken from a notification intent; it is handed to the respond fragment on the
     * next change to the respond tab, then cleared.
     */
    private String notiRequestId;

    // Message 1 switches to the respond tab
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Index 2 is the respond tab, the third tab added in initTab.
                    mTabHost.setCurrentTab(2);
                    break;
                default:
                    break;
            }
        }
    };

    public MainFragment(int tabItem) {
        curTabItem = tabItem;
    }

    public MainFragment() {
        this(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across activity recreation, so fields such as curItem and
        // notiRequestId survive a configuration change while the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A "from" extra makes the "callWorker" int pick the tab, defaulting to 0 (near). The
        // "noti" check runs second, so it wins when both extras are present.
        if (null != getActivity().getIntent().getStringExtra("from")) {
            int item = getActivity().getIntent().getIntExtra("callWorker", 0);
            mTabHost.setCurrentTab(item);
        }

        if (null != getActivity().getIntent().getStringExtra("noti")) {
            notiRequestId = getActivity().getIntent().getStringExtra("requestId");
            mTabHost.setCurrentTab(2);
        }

    }

    public int getCurrentTab() {
        return curItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            curTabItem = savedInstanceState.getInt("curTabItem");
        }
        view = inflater.inflate(R.layout.main_fragment, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first: initTab passes the tab layouts it creates to the tab specs.
        initView();
        initTab();
        initData();
    }

    private void initView() {
        // TabHost.setup looks these standard ids up inside the host, so the layout must use them.
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        mTabWidget = (TabWidget) view.findViewById(android.R.id.tabs);

        // Creating the respond tab also captures respondNumTv inside createTab.
        mNearLayout = createTab(R.drawable.near_normal);
        mShoutLayout = createTab(R.drawable.shout_normal);
        mRespondLayout = createTab(R.drawable.respond_normal);
        mOrderLayout = createTab(R.drawable.order_normal);
        mSettingLayout = createTab(R.drawable.setting_normal);
    }

    private void initTab() {
        // The listener is registered before any addTab, because adding the first tab makes the
        // TabHost select tab 0 and fire the listener, which adds the near fragment.
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tag) {
                if (tag.equalsIgnoreCase(TAB_NEAR)) {
                    addFragment(R.id.nearFragment, "nearFragment", new NearFragment());
                    changeTabStyle(mNearLayout, R.drawable.near);
                    changeTabStyle(mShoutLayout, R.drawable.shout_normal);
                    changeTabStyle(mRespondLayout, R.drawable.respond_normal);
                    changeTabStyle(mOrderLayout, R.drawable.order_normal);
                    changeTabStyle(mSettingLayout, R.drawable.setting_normal);
                    setMenuEnabled(true);
                    curItem = 0;

                } else if (tag.equalsIgnoreCase(TAB_SHOUT)) {
                    addFragment(R.id.shoutFragment, "shoutFragment", new ShoutFragment());
                    changeTabStyle(mNearLayout, R.drawable.near_normal);
                    changeTabStyle(mShoutLayout, R.drawable.shout);
                    changeTabStyle(mRespondLayout, R.drawable.respond_normal);
                    changeTabStyle(mOrderLayout, R.drawable.order_normal);
                    changeTabStyle(mSettingLayout, R.drawable.setting_normal);
                    setMenuEnabled(false);
                    // When not logged in, LoginActivity opens with "from" set to "shout" and the
                    // previous curItem. curItem keeps its old value, so getCurrentTab still
                    // reports the earlier tab.
                    boolean loginstate = PersonalPreference.getInstance(getActivity()).getLoginState();
                    if (!loginstate) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("from", "shout");
                        intent.putExtra("curItem", curItem);
                        getActivity().startActivity(intent);
                    } else {
                        curItem = 1;
                    }

                } else if (tag.equalsIgnoreCase(TAB_RESPOND)) {
                    // An existing fragment is reloaded or just shown again
                    RespondFragment newRespondFragment = new RespondFragment();
                    newRespondFragment.setNotiRequestId(notiRequestId);
                    // addFragment returns null when it has just added newRespondFragment, which already
                    // carries the request id. An existing fragment is returned instead and gets
                    // the id here.
                    RespondFragment existingRespondFragment = (RespondFragment) addFragment(R.id.respondFragment, "respondFragment", newRespondFragment);
                    changeTabStyle(mNearLayout, R.drawable.near_normal);
                    changeTabStyle(mShoutLayout, R.drawable.shout_normal);
                    changeTabStyle(mRespondLayout, R.drawable.respond);
                    changeTabStyle(mOrderLayout, R.drawable.order_normal);
                    changeTabStyle(mSettingLayout, R.drawable.setting_normal);
                    setMenuEnabled(false);
                    curItem = 2;
                    if (existingRespondFragment != null) {
                        existingRespondFragment.setNotiRequestId(notiRequestId);
                        if (Gongli7Application.getInstance().isNeedLoadResponse()) {
                            existingRespondFragment.initSet();
                        } else {
                            existingRespondFragment.showFragment();
                        }
                    }
                    notiRequestId = null;
                } else if (tag.equalsIgnoreCase(TAB_ORDER)) {
                    OrderFragment orderFragment = (OrderFragment) addFragment(R.id.orderFragment, "orderFragment", new OrderFragment());
                    changeTabStyle(mNearLayout, R.drawable.near_normal);
                    changeTabStyle(mShoutLayout, R.drawable.shout_normal);
                    changeTabStyle(mRespondLayout, R.drawable.respond_normal);
                    changeTabStyle(mOrderLayout, R.drawable.order);
                    changeTabStyle(mSettingLayout, R.drawable.setting_normal);
                    setMenuEnabled(false);
                    curItem = 3;
                    // if the first time, create the fragment,
                    // if not, refresh the data.
                    if (orderFragment != null) {
                        orderFragment.refreshInitData();
                    }

                } else if (tag.equalsIgnoreCase(TAB_SETTING)) {
                    addFragment(R.id.settingFragment, "settingFragment", new SettingFragment());
                    changeTabStyle(mNearLayout, R.drawable.near_normal);
                    changeTabStyle(mShoutLayout, R.drawable.shout_normal);
                    changeTabStyle(mRespondLayout, R.drawable.respond_normal);
                    changeTabStyle(mOrderLayout, R.drawable.order_normal);
                    changeTabStyle(mSettingLayout, R.drawable.setting);
                    setMenuEnabled(false);
                    curItem = 4;
                }
            }
        });

        // add tab
        mTabHost.addTab(createTabSpec(TAB_NEAR, mNearLayout, R.id.nearFragment));

        mTabHost.addTab(createTabSpec(TAB_SHOUT, mShoutLayout, R.id.shoutFragment));

        mTabHost.addTab(createTabSpec(TAB_RESPOND, mRespondLayout, R.id.respondFragment));

        mTabHost.addTab(createTabSpec(TAB_ORDER, mOrderLayout, R.id.orderFragment));

        mTabHost.addTab(createTabSpec(TAB_SETTING, mSettingLayout, R.id.settingFragment));

        // Every indicator gets an equal share of the screen width: for example, 720 px / 5 tabs
        // gives 144 px each, and integer division drops any remainder.
        int count = mTabWidget.getChildCount();
        int avgPx = CommUtil.getScreenWidth(getActivity()) / count;
        for (int i = 0; i < count; i++) {
            View view = mTabWidget.getChildAt(i);
            view.getLayoutParams().width = avgPx;
        }

        // Marks the near icon selected to match tab 0, which the TabHost selects first.
        changeTabStyle(mNearLayout, R.drawable.near);
    }

    private RelativeLayout createTab(int resId) {
        // mTabWidget is passed only so the inflated view gets layout params without being
        // attached; setIndicator attaches it later, and the width loop in initTab relies on those
        // params.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabWidget,
                false);
        layout.findViewById(R.id.tabImage).setBackgroundResource(resId);
        // Only the respond indicator has its count TextView kept, for setRespondNum.
        if (resId == R.drawable.respond_normal)
        {
            respondNumTv = (TextView) layout.findViewById(R.id.tabNum);
        }
        return layout;
    }

    private TabHost.TabSpec createTabSpec(String tag, RelativeLayout layout, int contentId) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(layout);
        // Each tab shows the container view with this id, which is the same container addFragment
        // puts the child fragment in.
        tabSpec.setContent(contentId);
        return tabSpec;
    }

    private void changeTabStyle(RelativeLayout layout, int resId) {
        layout.findViewById(R.id.tabImage).setBackgroundResource(resId);
    }

    private void initData() {
    }

    /**
     * Adds f under tag through the child fragment manager only when no child with that tag exists.
     * It returns the existing child, or null when it has just added f, so callers refresh only
     * fragments that were already present.
     */
    private Fragment addFragment(int containerViewId, String tag, Fragment f) {
        FragmentManager fm = getChildFragmentManager();
        Fragment chilidFragment = fm.findFragmentByTag(tag);
        if (null == chilidFragment) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(containerViewId, f, tag);
            ft.commit();
        }
        return chilidFragment;
    }

    /**
     * MARGIN lets the sliding menu open by a swipe from the screen edge, and NONE blocks swiping;
     * only the near tab passes true.
     */
    private void setMenuEnabled(boolean enabled) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (enabled) {
                // touch mode: margin
                mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            } else {
                // touch mode: none
                mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves curTabItem for the restore in onCreateView.
        outState.putInt("curTabItem", curTabItem);
    }

    public void refreshCatagoryData(Category category) {
        // Reaches the near child only after the near tab has added it; otherwise the category is
        // not passed on.
        NearFragment nFragment = (NearFragment) getChildFragmentManager().findFragmentByTag("nearFragment");
        if (nFragment != null) {
            nFragment.refreshCatagoryData(category);
        }
    }

    public void setRespondNum(int count)
    {
        // Needs initView to have run so respondNumTv is set. A count of 0 hides the badge but
        // keeps its space; any other value, for example 3, shows the text "3".
        if (0 == count)
        {
            respondNumTv.setVisibility(View.INVISIBLE);
        }
        else
        {
            respondNumTv.setText(count + "");
            respondNumTv.setVisibility(View.VISIBLE);
        }        
    }

}
