/*
 * Shows a worker's profile: rating, basic details, headshot, certificates, and three swipeable
 * pages for self-introduction, service items and customer reviews. onCreate takes the worker from
 * the launching Intent, or, when only a worker id arrives, fetches it with LoadWorkerInfoTask
 * before filling the views. The tabs and the pager must both exist before initView runs, because
 * the tab-change listener moves the pager and the page-change listener moves the tabs. Both
 * background network calls report failures by posting message 1000 to mHandler, which shows the
 * error text as a toast on the main thread. The buttons open order placement, dial the worker,
 * return to MainActivity, share text or toggle the certificate description.
 */
package com.dormeno.client.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.R;
import com.dormeno.client.app.adapter.CustomerEvalutionAdapter;
import com.dormeno.client.app.adapter.NearAdapter;
import com.dormeno.client.app.adapter.PaperPageView;
import com.dormeno.client.app.adapter.ServieItemAdapter;
import com.dormeno.client.cache.ImageFetcher;
import com.dormeno.client.cache.ImageWorker;
import com.dormeno.client.cache.Utils;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.CustomerEvaluation;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.ServiceItem;
import com.dormeno.client.types.ServiceResponseInfo;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.types.WorkerCertification;
import com.dormeno.client.types.WorkerInfo;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.ScalingUtilities;
import com.dormeno.client.view.CustomToast;
import com.dormeno.client.view.LineIconView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 阿姨信息
 */
public class WorkerInfoActivity extends BaseActivity implements View.OnClickListener {

    private RatingBar rtBar;
    private TextView workerNameTv;
    private TextView workerInfoOther;
    private TextView workeInfoWorktimes;
    private ImageView workerInfoIcon;
    private RelativeLayout workinfoUserSignLayout;
    private ImageView infoIconRz;
    private LineIconView signIconView;
    private TextView userSignListTip;
    private ImageView userSignListArrow;

    /**
     * Certificate summary text built by setUserSignListDesc; the arrow icon toggles whether it is
     * visible.
     */
    private TextView userSignListDesc;
    private TextView couponTipTextView;
    private ListView customerEvaluationListView;
    private TextView praiseTv;
    private TextView generalTv;
    private TextView badReviewTv;
    // 获取工人信息
    private WorkerInfo worker;
    // 用于tab切换
    private ViewPager viewPager = null;

    private TabHost mTabHost;

    private TabWidget mTabWidget;
    private LinearLayout setIntrLayout;
    private LinearLayout serviceItemLayout;
    private TextView customerEvaluationTextView;
    /**
     * Loading overlay, shown only while LoadWorkerInfoTask fetches the worker.
     */
    private RelativeLayout imageProgress;
    private LinearLayout customerEvaluationLayout;
    private CustomerEvalutionAdapter adapter;
    /**
     * Pages handed to the ViewPager: index 0 is the introduction, 1 the service items and 2 the
     * reviews. This order must match the tab order set up in initTab.
     */
    private List<View> views;
    /**
     * The first entry is a caption row and the rest are the worker's own items; initServiceItems
     * builds it.
     */
    private Group<ServiceItem> serviceItems;

    /**
     * Tab tags, which onTabChanged compares against to pick the pager page.
     */
    private static final String TAB_1 = "setIntrLayout";
    private static final String TAB_2 = "serviceItemLayout";
    private static final String TAB_3 = "customerEvaluationLayout";

    /**
     * Placeholder headshot, used when the worker has no headshot and while a remote one loads.
     */
    protected Bitmap defaultBm = null;

    // 其他界面分享给本界面的数据
    private ServiceResponseInfo serviceResponseInfo;
    /**
     * Travels with serviceResponseInfo. Both are set only when from is 2, and both are forwarded
     * unchanged to PlaceOrderActivity.
     */
    private ShoutInfo shoutInfo;

    /**
     * Launch mode read from the "from" extra, defaulting to 1. The value 2 means the caller passed
     * a service response whose worker is shown, and ordering and calling are offered.
     */
    private int from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_info_layout);

        defaultBm = Utils.initDefaultBitmap(R.drawable.default_icon);

        // With from 2 the Intent must carry serviceResponseInfo, since its worker field is read
        // directly. Any other value reads a "worker" extra, which may be absent when only
        // "workerId" is supplied.
        from = getIntent().getIntExtra("from", 1);
        if (from == 2) {
            serviceResponseInfo = getIntent().getParcelableExtra("serviceResponseInfo");
            shoutInfo = getIntent().getParcelableExtra("shoutInfo");
            worker = serviceResponseInfo.worker;
        }
        else {
            worker = getIntent().getParcelableExtra("worker");
        }

        viewPager = (ViewPager) findViewById(R.id.vPager);
        couponTipTextView = (TextView) findViewById(R.id.couponTipTextView);
        Button callWorkerStr = (Button) findViewById(R.id.callWorkerStr);
        Button submitOrderBt = (Button) findViewById(R.id.submitOrderBt);
        Button callTelephoneBt = (Button) findViewById(R.id.callTelephoneBt);

        callWorkerStr.setOnClickListener(this);
        submitOrderBt.setOnClickListener(this);
        callTelephoneBt.setOnClickListener(this);

        // Only the service-response flow swaps the call-worker button for the order and phone
        // buttons; otherwise the layout's default visibility stands.
        if (from == 2) {
            callWorkerStr.setVisibility(View.GONE);
            submitOrderBt.setVisibility(View.VISIBLE);
            callTelephoneBt.setVisibility(View.VISIBLE);

        }

        ImageView backView = (ImageView) findViewById(R.id.back_icon);
        backView.setOnClickListener(this);
        ImageView shareBtn = (ImageView) findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(this);

        rtBar = (RatingBar) findViewById(R.id.rb_star);
        workerNameTv = (TextView) findViewById(R.id.worker_info_name);
        workerInfoOther = (TextView) findViewById(R.id.worker_info_other);
        workeInfoWorktimes = (TextView) findViewById(R.id.worker_info_worktimes);
        workerInfoIcon = (ImageView) findViewById(R.id.worker_info_icon);
        workinfoUserSignLayout = (RelativeLayout) findViewById(R.id.workinfo_user_sign_layout);
        infoIconRz = (ImageView) findViewById(R.id.worker_info_icon_rz);
        signIconView = (LineIconView) findViewById(R.id.user_sign_list);
        userSignListTip = (TextView) findViewById(R.id.user_sign_list_tip);
        userSignListDesc = (TextView) findViewById(R.id.user_sign_list_desc);

        // 对应的tab界面
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);

        // tab切换
        setIntrLayout = createTab(R.string.selfIntroductionStr);
        // Indicator views are inflated before initTab so the tab specs and the style changes in
        // onTabChanged can use them. The review tab's text view is kept so the total review count
        // can be appended later.
        serviceItemLayout = createTab(R.string.serviceItemsStr);
        customerEvaluationLayout = createTab(R.string.customerEvaluationStr);
        customerEvaluationTextView = (TextView) customerEvaluationLayout.findViewById(R.id.tabText);

        imageProgress = (RelativeLayout) findViewById(R.id.image_progress_bar_layout);
        views = new ArrayList<View>();

        // initTab runs before any data arrives, so tab switching works even while the worker is
        // still being fetched. With neither a worker nor a workerId, the screen keeps its empty
        // layout.
        initTab();
        if (worker != null) {
            initView();
        }
        else {
            String workerId = getIntent().getStringExtra("workerId");
            if (workerId != null) {
                new LoadWorkerInfoTask().execute(workerId);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports pause and resume of this screen to the Umeng analytics agent.
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    // 初始化一个UI及相关数据
    private void initView() {
        // 初始化ViewPager
        initViewPaperViews();
        // The pages are built first, because the adapter receives the views list as filled by
        // initViewPaperViews.
        viewPager.setAdapter(new PaperPageView(this, views));
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // 隐藏优惠券显示区域
        couponTipTextView.setVisibility(View.GONE);

        rtBar.setRating(worker.score);
        workerNameTv.setText(worker.workerName);
        // 拼凑性别、年龄、学历、籍贯等信息的字串
        String workerInfoOtherStr = String.format("%1$s  | %2$s岁  | %3$s  | %4$s", worker.sex, worker.age,
                worker.education, worker.nativePlaceName);
        // Joins sex, age, education and native place with vertical bars. For example, a worker
        // aged 45 yields the sex, then "45岁", then education and native place, each separated by "
        // | ".
        workerInfoOther.setText(workerInfoOtherStr);
        String workeInfoWorktimesStr = String.format("工作经验：%1$s年", worker.experience);
        workeInfoWorktimes.setText(workeInfoWorktimesStr);

        // A headshot is fetched only when its name is not null, not empty and not the literal text
        // "null". The callback gives the image a corner radius of 5, and defaultBm is shown
        // meanwhile.
        if (worker.headshot != null && !worker.headshot.equals("") && !worker.headshot.equals("null")) {
            ImageFetcher.getInstance().loadImage(Constants.HEADSHOT_URL + worker.headshot + "&1=2", workerInfoIcon,
                    new ImageWorker.SimpleProcessCallback() {
                        @Override
                        public Bitmap resizerBitmap(Bitmap bitmap) {
                            return ScalingUtilities.getRoundedCornerBitmap(bitmap, 5f);
                        }
                    }, defaultBm);
        }
        else {
            workerInfoIcon.setImageBitmap(defaultBm);
        }

        // With no certificates the whole certificate row is hidden and the arrow listener is never
        // attached. Otherwise the icons come from NearAdapter and the text from
        // setUserSignListDesc.
        if (worker.workerCertifications.size() == 0) {
            workinfoUserSignLayout.setVisibility(View.GONE);
        }
        else {
            // 初始化阿姨证书信息
            signIconView.setListData(NearAdapter.getIconList(worker.workerCertifications, infoIconRz));
            signIconView.notifyDataSetChanged();
            setUserSignListDesc(worker.workerCertifications, userSignListDesc, userSignListTip);
            userSignListArrow = (ImageView) findViewById(R.id.user_sign_list_arrow);
            userSignListArrow.setOnClickListener(this);
        }

    }

    /**
     * Builds a fixed-order summary: insurance, then health card, then identity card, then training
     * certificate. Type codes outside 1 to 4 are ignored, a repeated type writes the same text
     * again, and type 2 also changes the tip text. A separator is added whenever the text so far
     * is non-empty, so missing entries leave extra blank lines. For example, types 2 and 4 give
     * the insurance text, tab spacing, four newlines, then the training text; type 1 alone gives
     * the identity text followed by two newlines.
     */
    private void setUserSignListDesc(Group<WorkerCertification> workerCertifications, TextView userSignListDesc,
            TextView userSignListTip) {
        String certTypeDesc = "";
        String insuranceDesc = "";
        String healthCardDesc = "";
        String jigonDesc = "";
        for (WorkerCertification workerCertification : workerCertifications) {
            switch (workerCertification.certType) {
                case 1:
                    certTypeDesc = "身份证：已认证";
                    break;
                case 2:
                    insuranceDesc = "商业保险:有";
                    userSignListTip.setText(R.string.userSignListTip);
                    break;
                case 3:
                    healthCardDesc = "健康证：有";
                    break;
                case 4:
                    jigonDesc = "培训证书：有";
                    break;
            }
        }
        String desc = insuranceDesc;

        if (!desc.equals("")) {
            desc += "\t        ";
        }
        desc += healthCardDesc;

        if (!desc.equals("")) {
            desc += "\n\n";
        }
        desc += certTypeDesc;

        if (!desc.equals("")) {
            desc += "\n\n";
        }
        desc += jigonDesc;
        userSignListDesc.setText(desc);
    }

    /**
     * Inflates the three pages in tab order and keeps the review header counters and the adapter
     * as fields, so the asynchronous review query can fill them. It ends by starting that query.
     */
    private void initViewPaperViews() {
        // 先加入个人介绍
        View view = LayoutInflater.from(WorkerInfoActivity.this).inflate(R.layout.setf_introduction, null);
        TextView selfIntroductionTextView = (TextView) view.findViewById(R.id.selfIntroductionTextView);
        selfIntroductionTextView.setText(worker.specialty);
        // 新增一个“个人介绍”
        views.add(view);

        // 加入服务项目
        initServiceItems();
        // The service list gets a footer from service_item_bottom, added before the adapter is
        // set.
        view = LayoutInflater.from(WorkerInfoActivity.this).inflate(R.layout.service_item, null);
        ListView serviceItemListView = (ListView) view.findViewById(R.id.serviceItemListView);
        RelativeLayout listBottom = (RelativeLayout) LayoutInflater.from(WorkerInfoActivity.this).inflate(
                R.layout.service_item_bottom, null);
        serviceItemListView.addFooterView(listBottom);
        ServieItemAdapter serviceAdapter = new ServieItemAdapter(WorkerInfoActivity.this);
        serviceItemListView.setAdapter(serviceAdapter);
        serviceAdapter.setData(serviceItems);
        // 新增一个“服务项目”
        views.add(view);

        // 添加客户评价
        view = LayoutInflater.from(WorkerInfoActivity.this).inflate(R.layout.customer_evaluation, null);
        // The header row holds the praise, general and bad-review counters, which
        // initCustomerEvaluation later fills in.
        customerEvaluationListView = (ListView) view.findViewById(R.id.customerEvaluationListView);
        RelativeLayout listHead = (RelativeLayout) LayoutInflater.from(WorkerInfoActivity.this).inflate(
                R.layout.custome_evalution_list_head, null);
        praiseTv = (TextView) listHead.findViewById(R.id.praise);
        generalTv = (TextView) listHead.findViewById(R.id.general);
        badReviewTv = (TextView) listHead.findViewById(R.id.badReview);

        customerEvaluationListView.addHeaderView(listHead);
        adapter = new CustomerEvalutionAdapter(WorkerInfoActivity.this);
        customerEvaluationListView.setAdapter(adapter);
        // 新增一个“客户评价”
        views.add(view);

        // 初始化客户评价
        initCustomerEvaluation();
    }

    /**
     * Puts a caption row first, holding the project and quoted-price captions, so the adapter
     * shows column titles above the worker's own items.
     */
    private void initServiceItems() {
        serviceItems = new Group<ServiceItem>();
        ServiceItem item = new ServiceItem();
        item.catName = "项目";
        item.itemPriceDesc = "服务报价";
        serviceItems.add(item);

        serviceItems.addAll(worker.serviceItems);
    }

    private void initCustomerEvaluation() {
        // Fetches reviews for worker.workerId off the main thread. A GongliException becomes a
        // toast via mHandler plus a null result, which onPostExecute skips, leaving the counters
        // and list unchanged.
        new AsyncTask<String, Integer, CustomerEvaluation>() {

            @Override
            protected CustomerEvaluation doInBackground(String... params) {
                CustomerEvaluation customerEvaluation;
                try {
                    customerEvaluation = Gongli7HttpApiV1.queryEvaluate(worker.workerId, WorkerInfoActivity.this);
                }
                catch (GongliException e) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1000;
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                    customerEvaluation = null;
                }
                return customerEvaluation;
            }

            protected void onPostExecute(CustomerEvaluation customerEvaluation) {
                if (customerEvaluation != null && customerEvaluation.customerEvaluationItems != null) {
                    // The three counts arrive as strings and are parsed to sum the total shown in
                    // the tab title. For example, praise "5", general "2" and bad review "1" make
                    // the review title end with "(8)". A non-numeric count makes parseInt throw.
                    int all = Integer.parseInt(customerEvaluation.badReview) + Integer.parseInt(customerEvaluation.praise)
                            + Integer.parseInt(customerEvaluation.general);
                    customerEvaluationTextView.setText(getString(R.string.customerEvaluationStr) + "(" + all + ")");
                    praiseTv.setText(getString(R.string.praiseStr) + "(" + customerEvaluation.praise + ")");
                    generalTv.setText(getString(R.string.generalStr) + "(" + customerEvaluation.general + ")");
                    badReviewTv.setText(getString(R.string.badReviewStr) + "(" + customerEvaluation.badReview + ")");
                    adapter.setData(customerEvaluation.customerEvaluationItems);
                    adapter.notifyDataSetChanged();
                }
            };
        }.execute();

    }

    /**
     * Keeps the tab selection in step with swipes: page positions 0 to 2 select the tab of the
     * same index, and other positions are ignored. The scroll callbacks do nothing.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    mTabHost.setCurrentTab(0);
                    break;
                case 1:
                    mTabHost.setCurrentTab(1);
                    break;
                case 2:
                    mTabHost.setCurrentTab(2);
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position,
                                   float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * setup has to come before addTab, and the change listener is attached before the tabs are
     * added.
     */
    private void initTab() {
        mTabHost.setup();
        // 监听Tab切换事件
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Each tag moves the pager to its page, gives the chosen indicator the zlbjon
                // background and gives the other two zlbj.
                if (tabId.equalsIgnoreCase(TAB_1)) {// 个人介绍
                    viewPager.setCurrentItem(0);
                    changeTabStyle(setIntrLayout, R.drawable.zlbjon);
                    changeTabStyle(serviceItemLayout, R.drawable.zlbj);
                    changeTabStyle(customerEvaluationLayout, R.drawable.zlbj);
                }
                else if (tabId.equalsIgnoreCase(TAB_2)) {// 服务项目
                    viewPager.setCurrentItem(1);
                    changeTabStyle(setIntrLayout, R.drawable.zlbj);
                    changeTabStyle(serviceItemLayout, R.drawable.zlbjon);
                    changeTabStyle(customerEvaluationLayout, R.drawable.zlbj);
                }
                else if (tabId.equalsIgnoreCase(TAB_3)) {// 客户评价
                    viewPager.setCurrentItem(2);
                    changeTabStyle(setIntrLayout, R.drawable.zlbj);
                    changeTabStyle(serviceItemLayout, R.drawable.zlbj);
                    changeTabStyle(customerEvaluationLayout, R.drawable.zlbjon);
                }
            }
        });
        mTabHost.addTab(createTabSpec(TAB_1, setIntrLayout, R.id.temptabcontent));
        mTabHost.addTab(createTabSpec(TAB_2, serviceItemLayout, R.id.temptabcontent));
        mTabHost.addTab(createTabSpec(TAB_3, customerEvaluationLayout, R.id.temptabcontent));

        // 按屏幕宽度平分各tab的宽度
        final int childCount = mTabWidget.getChildCount();
        // Splits the screen width evenly across the tab indicators using integer division. With
        // the three tabs added above, a 720-pixel screen gives each tab 240 pixels, and any
        // remainder pixels go unused.
        final int width = CommUtil.getScreenWidth(WorkerInfoActivity.this) / childCount;

        for (int i = 0; i < childCount; i++) {
            final View view = mTabWidget.getChildAt(i);
            view.getLayoutParams().width = width;
        }
    }

    private List<Object> getTestIconList() {
        List<Object> mDataObjects = new ArrayList<Object>();
        mDataObjects.add(R.drawable.icon_bx);
        mDataObjects.add(R.drawable.icon_jkz);
        mDataObjects.add(R.drawable.icon_jn);
        mDataObjects.add(R.drawable.icon_sfz);
        return mDataObjects;
    }

    @Override
    public void onClick(View v) {
        // Which buttons are visible depends on the mode set in onCreate. The order and phone
        // buttons are made visible only in mode 2, which is also the only mode where
        // serviceResponseInfo and shoutInfo are set.
        switch (v.getId()) {
            case R.id.back_icon:
                finish();
                break;
            case R.id.submitOrderBt:// 提交订单
                Intent intent = new Intent(this, PlaceOrderActivity.class);
                intent.putExtra("serviceResponseInfo", serviceResponseInfo);
                intent.putExtra("shoutInfo", shoutInfo);
                startActivity(intent);
                break;
            case R.id.share_btn:
                // 点击分享按钮要分享的文字描述信息
                String shareText = "这个保洁真的很不错";
                share(shareText);
                break;
            case R.id.user_sign_list_arrow:
                showOrHideWorkinfoUserSignLayout();
                break;
            case R.id.callTelephoneBt:
                // Dials the worker's mobile number through CommUtil.
                CommUtil.Dial(this, worker.mobile);
                break;
            case R.id.callWorkerStr:
                // Asks MainActivity, through the "from" and "callWorker" extras, to start a worker
                // call, then closes this screen.
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("from", "workerInfo");
                intent.putExtra("callWorker", 1);
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * Toggles only the certificate description. The arrow is wired to this only when the worker
     * has certificates.
     */
    private void showOrHideWorkinfoUserSignLayout() {
        if (userSignListDesc.getVisibility() == View.VISIBLE) {
            userSignListDesc.setVisibility(View.GONE);
        }
        else {
            userSignListDesc.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sends the text through the system chooser using ACTION_SEND; any exception is only printed.
     */
    private void share(String shareText) {
        try {
            Intent intent_share = new Intent(Intent.ACTION_SEND);
            intent_share.setType("text/plain");
            intent_share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(intent_share, getString(R.string.share)));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 设置TAB设置信息
    private LinearLayout createTab(int title) {
        // Inflated against mTabWidget with attach set to false, so the view gets layout params
        // suited to the widget but is added later by addTab. initTab then overrides their width.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(WorkerInfoActivity.this).inflate(
                R.layout.tab_indicator_work_info, mTabWidget,
                false);
        TextView ivText = (TextView) layout.findViewById(R.id.tabText);
        ivText.setText(title);
        return layout;
    }

    /**
     * All three tabs share the temptabcontent view as their content; what the user actually sees
     * comes from the ViewPager.
     */
    private TabHost.TabSpec createTabSpec(String tag, LinearLayout linearLayout, int temptabcontentInt) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(linearLayout);
        tabSpec.setContent(temptabcontentInt);
        return tabSpec;
    }

    private void changeTabStyle(LinearLayout layout, int background) {
        layout.setBackgroundResource(background);
    }

    /**
     * Fetches a worker by the id passed to execute, showing imageProgress while it runs.
     */
    private class LoadWorkerInfoTask extends AsyncTask<String, Integer, WorkerInfo> {

        @Override
        protected void onPreExecute() {
            imageProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected WorkerInfo doInBackground(String... params) {
            String workerId = params[0];
            WorkerInfo workerInfo = null;
            try {
                workerInfo = Gongli7HttpApiV1.getWorker(workerId, WorkerInfoActivity.this);
            }
            catch (GongliException e) {
                // doInBackground runs off the main thread, so the failure is handed to mHandler
                // instead of touching the UI; the task then returns null.
                Message msg = mHandler.obtainMessage();
                msg.what = 1000;
                msg.obj = e.getMessage();
                mHandler.sendMessage(msg);
            }
            return workerInfo;
        }

        @Override
        protected void onPostExecute(WorkerInfo result) {
            imageProgress.setVisibility(View.GONE);
            // On a null result the overlay is hidden and the screen stays unfilled. On success the
            // field is stored first, because initView and the review query both read worker.
            if (result != null) {
                worker = result;
                initView();
            }

        }

    }

    /**
     * Handler:跟主线程交互用
     */
    Handler mHandler = new Handler() {
        // Created during activity construction on the main thread, so messages from the background
        // tasks are handled there. Only code 1000 is acted on, showing msg.obj as a long toast.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 需要显示toast
                case 1000:
                    CustomToast.makeText(WorkerInfoActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
