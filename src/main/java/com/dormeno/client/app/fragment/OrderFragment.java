/*
 * Shows the signed-in user's orders in a pull-to-refresh list and opens the order detail screen
 * when a row is tapped. Each load goes through loadInitData, which cancels any unfinished
 * LoadDataTask and starts a new one for the current pageNo. The task fetches one page in the
 * background and, back on the main thread, either fills the list or shows the empty-state
 * watermark and title. The paging flags are shared by the listeners and the task callbacks, and
 * all of them run on the main thread. Failed loads send their message to mHandler, which toasts
 * it.
 */
package com.dormeno.client.app.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.app.OrderInfoActivity;
import com.dormeno.client.app.adapter.OrderAdapter;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.view.CustomToast;
import com.dormeno.client.view.pullrefresyview.LoadingLayout;
import com.dormeno.client.view.pullrefresyview.PullToRefreshBase;
import com.dormeno.client.view.pullrefresyview.PullToRefreshListView;

import java.util.Date;
import java.util.List;

public class OrderFragment extends Fragment {

    private View mView;
    private PullToRefreshListView orderListView;
    private OrderAdapter orderAdapter;
    private ListView mList = null;
    private ProgressBar imageProgress;
    private RelativeLayout mFooterLayout = null;
    private LoadDataTask loadDataTask;
    private ImageView watermark;
    private TextView noOrderTitle;

    /**
     * Set only after two empty next-page results in a row, and cleared again by pull-down refresh.
     */
    private boolean isNoMoreData = false;
    /**
     * The first empty next page only clears this flag, and a second one sets isNoMoreData. While
     * it is false, later next-page results are no longer appended.
     */
    private boolean isFirstNoMoreData = true;
    /**
     * Set in onPreExecute for pages above 1, and cleared in onPostExecute only when that page's
     * result is non-null.
     */
    private boolean isLoadingNextPage = false;
    /**
     * True when the load came from pull-down, so onPostExecute ends the header's refresh state
     * instead of hiding the progress bar.
     */
    private boolean isRefresh = false;
    /**
     * The page sent to the server as a decimal string. Both initLoadData and a pull-down refresh
     * reset it to 1.
     */
    private int pageNo = 1;

    /**
     * Bound to the main looper so the background task can raise a toast, with what 1000 and the
     * error text in obj.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // A load may fail after the fragment has left its activity.
                    if (getActivity() != null) {
                        CustomToast.makeText(getActivity(), (String) msg.obj,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.order_fragment, container, false);
        initView();
        return mView;
    }

    private void initView() {
        orderListView = (PullToRefreshListView) mView.findViewById(R.id.orderListView);
        imageProgress = (ProgressBar) mView.findViewById(R.id.image_progress_bar);
        // The inner ListView that owns the rows, the header and footer counts, and the adapter.
        mList = orderListView.getRefreshableView();
        mList.setDivider(getResources().getDrawable(R.drawable.transparentColor));
        mList.setDividerHeight(0);
        // Inflated with no parent and hidden until a next-page load shows it. It is added before
        // setAdapter because older platform versions reject footers added after an adapter is set.
        mFooterLayout = (RelativeLayout) LayoutInflater.from(
                mView.getContext()).inflate(
                R.layout.pull_to_refresh_footer, null);
        mFooterLayout.setVisibility(View.GONE);
        mList.addFooterView(mFooterLayout);
        mList.setFooterDividersEnabled(true);
        watermark=(ImageView) mView.findViewById(R.id.watermark_7km);
        noOrderTitle =(TextView) mView.findViewById(R.id.noOrderTitle);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The click position counts header rows. With one header, a tap at position 1
                // gives adapter index 0, and a negative index means the header itself was tapped.
                int newPosition = position - mList.getHeaderViewsCount(); // 列表头的个数

                if (newPosition >= 0) {
                    Intent  intent = new Intent(getActivity(),OrderInfoActivity.class);
                    // Passing the item through this overload requires OrderItem to be Parcelable
                    // or Serializable.
                    intent.putExtra("orderItem", orderAdapter.getItem(newPosition));
                    getActivity().startActivity(intent);
                }
            }
        });

        orderListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                LoadingLayout header = orderListView.getHeadLayout(); // 刷新控件
                header.setPullTimeLable(getActivity().getString(
                        R.string.refreshUpdate) + DateUtils.dateFormat(new Date()));
                // Resets the end-of-data state so that next pages can be appended again after the
                // refresh.
                isFirstNoMoreData = true;
                isNoMoreData = false;
                loadInitData(true);
            }

            @Override
            public void onPullUpToRefresh() {
            }
        });
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int lastItem = mList.getLastVisiblePosition();

                if (orderAdapter != null && !isRefresh && !isNoMoreData
                        && !isLoadingNextPage
                        && lastItem == orderAdapter.getCount() - 1
                        + mList.getHeaderViewsCount()
                        + mList.getFooterViewsCount()) {
                    // 自动加载，暂不添加
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        // The list stays hidden until the first load has data, and refreshInitData treats "not
        // visible" as "no orders shown yet".
        orderListView.setVisibility(View.INVISIBLE);
        orderAdapter = new OrderAdapter(getActivity());
        mList.setAdapter(orderAdapter);
        initLoadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An application-wide flag lets other screens ask for a reload the next time this fragment
        // resumes. initLoadData clears it.
        if (Gongli7Application.getInstance().isNeedLoadOrder()) {
            initLoadData();
        }
    }

    /**
     * A non-refresh load from page 1, so the task shows the progress bar and hides the list while
     * it runs.
     */
    private void initLoadData() {
        pageNo = 1;
        loadInitData(false);
        Gongli7Application.getInstance().setNeedLoadOrder(false);
    }

    /**
     * Reloads only while no orders are on screen, that is, after an empty or failed load or during
     * a load. A call during a load cancels that load and restarts it.
     */
    public void refreshInitData() {
        if (orderListView.getVisibility() != View.VISIBLE) {
            initLoadData();
        }
    }

    private void loadInitData(boolean refresh) {
        // Keeps a single task in flight. A cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so only the new task updates the views.
        if (loadDataTask != null) {
            if (loadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadDataTask.cancel(true);
            }
        }
        isRefresh = refresh;
        if (refresh) {
            pageNo = 1;
        }
        loadDataTask = new LoadDataTask();
        // The page goes in as a string, and doInBackground reads it from its parameter rather than
        // from the field.
        loadDataTask.execute("" + pageNo);
    }

    class LoadDataTask extends AsyncTask<String, Integer, List<OrderItem>> {

        @Override
        protected void onPreExecute() {
            // A next page shows the footer spinner. A first-page load from pull-down keeps the
            // list visible, because the header already shows progress.
            if (pageNo > 1) {
                mFooterLayout.setVisibility(View.VISIBLE);
                isLoadingNextPage = true;
            } else {
                if (!isRefresh) {
                    imageProgress.setVisibility(View.VISIBLE);
                    orderListView.setVisibility(View.GONE);
                }
            }
            super.onPreExecute();
        }

        protected List<OrderItem> doInBackground(String... pageStr) {
            // Shadows the pageNo field with the value captured at execute time.
            String pageNo = pageStr[0];
            List<OrderItem> orderList = null;
            try {
                // The application, as getActivity() is null once the user has left the screen.
                String userId = PersonalPreference.getInstance(Gongli7Application.getInstance())
                        .getUserId();
                orderList = Gongli7HttpApiV1.queryOrder(userId, pageNo, Gongli7Application.getInstance());
            } catch (GongliException e) {
                Message msg = mHandler.obtainMessage();
                msg.what = 1000;
                msg.obj = e.getMessage();
                mHandler.sendMessage(msg);
            }
            return orderList;
        }

        @Override
        protected void onPostExecute(List<OrderItem> result) {
            // This reads the field pageNo, not the parameter. For example, with pageNo 2 and three
            // items, the items are appended and the footer is hidden. With pageNo 2 and zero
            // items, the first empty result only clears isFirstNoMoreData, and the second shows
            // the last-page toast.
            if (pageNo > 1) {
                mFooterLayout.setVisibility(View.GONE);
                if (result != null) {
                    if (isFirstNoMoreData) {
                        orderAdapter.getData().addAll(result);
                        orderAdapter.notifyDataSetChanged();
                    }
                    if (result.size() == 0) {
                        if (isFirstNoMoreData) {
                            isFirstNoMoreData = false;
                        } else {
                            isNoMoreData = true;
                            CustomToast.makeText(getActivity(),
                                    R.string.last_worker, Toast.LENGTH_SHORT).show();
                        }
                    }
                    isLoadingNextPage = false;
                }
            } else {
                if (!isRefresh) {
                    imageProgress.setVisibility(View.GONE);
                } else {
                    // Ends the pull-down header animation only if the header is still refreshing.
                    if (orderListView != null && orderListView.isRefreshing()) {
                        orderListView.onRefreshComplete();
                    }
                    isRefresh = false;
                }
                // A null or empty first page hides the list and shows the watermark and the
                // no-order title instead.
                if (result == null||result.size()==0) {
                    orderListView.setVisibility(View.GONE);
                    watermark.setVisibility(View.VISIBLE);
                    noOrderTitle.setVisibility(View.VISIBLE);
                } else {
                    orderListView.setVisibility(View.VISIBLE);
                    watermark.setVisibility(View.GONE);
                    noOrderTitle.setVisibility(View.GONE);
                    // A first-page result replaces the adapter data rather than appending to it.
                    orderAdapter.setData(result);
                    orderAdapter.notifyDataSetChanged();
                }
            }

        }

    }

}
