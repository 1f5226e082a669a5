/*
 * Shows the signed-in user's own service requests as pages of a ViewPager, one page per request,
 * each listing the workers who responded to it. On resume, if the application flag asks for a
 * reload, initSet either shows the not-logged-in state or loads the requests in an AsyncTask. A
 * non-empty result builds the pages and starts a Timer that every three minutes queries responses
 * for each request, merges the counts with ShoutInfoDB, raises notifications through MainActivity,
 * and posts message 2 so mHandler refreshes the pages on the UI thread. shoutInfos and mListViews
 * are kept index-aligned, and background errors reach the user as message 1000 toasts. Deleting a
 * request calls the terminate URL and then reloads the whole list.
 */
package com.dormeno.client.app.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.WorkerInfoActivity;
import com.dormeno.client.app.adapter.RespondAdapter;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.db.ShoutInfoDB;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.ServiceResponseInfo;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.view.CustomToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RespondFragment extends Fragment implements View.OnClickListener {
	/**
	 * Polling period for queryResponse: 1000*60*3 = 180000 ms, or three minutes; the first run
	 * starts 1000 ms after scheduling.
	 */
	private static final int TIME_FREQUENCY = 1000 * 60 * 3;
	private RelativeLayout mView;
	/**
	 * One inflated page per entry of shoutInfos, in the same order; refreshViewPaper and
	 * onPageSelected look up both lists by the same index.
	 */
	private List<View> mListViews;
	private ShoutPagerAdapter shoutPaperAdapter;
	private ImageView shoutInfoArrow;
	private LinearLayout shoutInfoLayout;
	private TextView shoutNum;
	private TextView shoutTitleNum;
	private TextView shoutTitle;
	/**
	 * Sum of newResponseCount over all requests. refreshViewPaper rebuilds it, viewing a page
	 * lowers it, and each value is passed to the parent MainFragment's setRespondNum.
	 */
	private int newTotal = 0;
	
	private ProgressBar imageProgress;

	private ViewPager shoutViewpaper;
	private ImageView shoutleftImg;
	private ImageView shoutRightImg;

	// 响应数据的布局
	private TextView serviceTypeChoice; // 服务项目
	private TextView doorTimeChoice; // 上门时间
	private TextView txServiceAddrChoice; // 服务地址
	private TextView txOtherRequirementsChoice; // 其他要求
	private Button delShoutBt; // 删除
	private RelativeLayout noShoutTextLayout;

	private TextView txOverTime;
	private TextView txPublishTime;
	private ProgressDialog progressDialog;

	/**
	 * Requests from the last successful load, replaced as a whole in onPostExecute; it is read
	 * both by the timer thread and by the UI thread.
	 */
	private List<ShoutInfo> shoutInfos;
	private ShoutInfoDB db;
	private Timer queryResponseTimer;
	/**
	 * requestId taken from the notification intent; setViewPaperCurrentItem consumes it and resets
	 * it to null.
	 */
	private String notiRequestId;
	/**
	 * Copy of the last consumed notiRequestId; the next timer pass skips notifying for that one
	 * request and then clears it, so the suppression lasts a single round.
	 */
	private String tempNotiRequestId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Raise the flag so the first onResume performs a load.
		Gongli7Application.getInstance().setNeedLoadResponse(true);
		// The helper asks the hosting MainActivity to cancel its interval and does nothing when no
		// activity is attached.
		cancelInterval();
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mView = (RelativeLayout) inflater.inflate(R.layout.respond_fragment, container, false);
		initView();
		return mView;
	}

	private void initView() {
		// The database helper is created again each time the view is created, and the timer thread
		// uses it later.
		db = new ShoutInfoDB(getActivity());
		// 设置无服务请求的布局
		noShoutTextLayout = (RelativeLayout)mView.findViewById(R.id.noShoutTextLayout);
		// 装入上方显示的需求信息
		shoutInfoLayout = (LinearLayout) mView.findViewById(R.id.shoutInfoLayout);
		serviceTypeChoice = (TextView) shoutInfoLayout.findViewById(R.id.serviceTypeChoice);
		doorTimeChoice = (TextView) shoutInfoLayout.findViewById(R.id.doorTimeChoice);
		txServiceAddrChoice = (TextView) shoutInfoLayout.findViewById(R.id.txServiceAddrChoice);
		txOtherRequirementsChoice = (TextView) shoutInfoLayout.findViewById(R.id.txOtherRequirementsChoice);
		delShoutBt = (Button) shoutInfoLayout.findViewById(R.id.delShoutBt);
		txPublishTime = (TextView) shoutInfoLayout.findViewById(R.id.txPublishTime);
		txOverTime = (TextView) shoutInfoLayout.findViewById(R.id.txOverTime);
		// The delete button, the arrows and the detail toggle all share this fragment's onClick,
		// which tells them apart by view id.
		delShoutBt.setOnClickListener(this);
		// 本界面的控件
		shoutViewpaper = (ViewPager) mView.findViewById(R.id.shoutViewpaper);
		shoutleftImg = (ImageView) mView.findViewById(R.id.shoutleftImg);
		shoutRightImg = (ImageView) mView.findViewById(R.id.shoutRightImg);
		shoutInfoArrow = (ImageView) mView.findViewById(R.id.shoutInfoArrow);
		shoutTitle = (TextView) mView.findViewById(R.id.shoutTitle);
		shoutTitleNum = (TextView) mView.findViewById(R.id.shoutTitleNum);
		shoutNum = (TextView) mView.findViewById(R.id.shoutNum);
		imageProgress = (ProgressBar) mView.findViewById(R.id.image_progress_bar);

		shoutInfoArrow.setOnClickListener(this);
		shoutleftImg.setOnClickListener(this);
		shoutRightImg.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// initSet clears the flag afterwards, so later resumes skip the reload until something
		// sets the flag again.
		if (Gongli7Application.getInstance().isNeedLoadResponse()) {
			initSet();
		}
		// 从通知进入时定位到对应的需求
		if (getParentCurrentTab() == 2
				&& getActivity().getIntent().getStringExtra("noti") != null) {
			notiRequestId = getActivity().getIntent().getStringExtra(
					"requestId");
			showFragment();
		}
	}

	/**
	 * Stops polling and drops the timer; when no timer exists it only logs.
	 */
	public void cancleTimer() {
		if (queryResponseTimer != null) {
			queryResponseTimer.cancel();
			queryResponseTimer = null;
		}
		Log.e("RespondFrament", "cancleTimer");
	}

	public void initSet() {
		// Any running poll is stopped before the login check, so a logged-out user is left without
		// a timer.
		cancleTimer();
		if (!PersonalPreference.getInstance(getActivity()).getLoginState()) {
			noShoutTextLayout.setVisibility(View.VISIBLE);
			shoutViewpaper.setVisibility(View.INVISIBLE);
			shoutTitle.setText(R.string.shoutTitle);
			shoutTitleNum.setVisibility(View.INVISIBLE);
			shoutNum.setVisibility(View.INVISIBLE);
			shoutleftImg.setVisibility(View.INVISIBLE);
			shoutRightImg.setVisibility(View.INVISIBLE);
			shoutInfoArrow.setVisibility(View.INVISIBLE);
			imageProgress.setVisibility(View.GONE);
			// 暂时没登录
			TextView noShoutText = (TextView) mView.findViewById(R.id.noShoutText);
			noShoutText.setText(R.string.nologintip);
			TextView noShoutTipText = (TextView) mView.findViewById(R.id.noShoutTipText);
			noShoutTipText.setText(R.string.nologintip);
		} else {
			loadShoutInfo();
		}
		Gongli7Application.getInstance().setNeedLoadResponse(false);
	}

	// 异步加载用户的需求信息
	private void loadShoutInfo() {
		// onPreExecute hides the pager, the arrows and the empty-state layout and shows the
		// spinner until onPostExecute decides which state to show.
		new AsyncTask<String, Integer, List<ShoutInfo>>() {
			@Override
			protected void onPreExecute() {
				// 显示正在加载的进度
				imageProgress.setVisibility(View.VISIBLE);
				noShoutTextLayout.setVisibility(View.INVISIBLE);
				shoutViewpaper.setVisibility(View.INVISIBLE);
				shoutTitle.setText(R.string.shoutTitle);
				shoutTitleNum.setVisibility(View.INVISIBLE);
				shoutNum.setVisibility(View.INVISIBLE);
				shoutleftImg.setVisibility(View.INVISIBLE);
				shoutRightImg.setVisibility(View.INVISIBLE);
				shoutInfoArrow.setVisibility(View.INVISIBLE);
			}

			@Override
			protected List<ShoutInfo> doInBackground(String... params) {
				// On GongliException the result stays null, so onPostExecute shows the empty state
				// while the error text is posted as message 1000.
				Group<ShoutInfo> result = null;

				try {
					result = Gongli7HttpApiV1.queryRequest(PersonalPreference
							.getInstance(getActivity()).getUserId(), "",
							getActivity());
				} catch (GongliException e) {
					Message msg = mHandler.obtainMessage();
					msg.what = 1000;
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<ShoutInfo> result) {
				imageProgress.setVisibility(View.GONE);
				if (result != null && result.size() != 0) {
					shoutViewpaper.setVisibility(View.VISIBLE);
					shoutNum.setVisibility(View.VISIBLE);
					shoutInfoArrow.setVisibility(View.VISIBLE);
					shoutleftImg.setVisibility(View.VISIBLE);
					shoutRightImg.setVisibility(View.VISIBLE);

					// The left arrow is always hidden on the first page and the right one too when
					// there is a single page, the same rule onPageSelected applies on later page
					// changes.
					int size = result.size();
					shoutInfos = result;
					shoutleftImg.setVisibility(View.INVISIBLE);
					if (size == 1) {
						shoutRightImg.setVisibility(View.INVISIBLE);
					}

					// Pages are built before polling starts because the refresh posted by the
					// timer indexes mListViews.
					initViewPaper();
					queryResponse();
				} else {
					// No request is left to poll, e.g. after the last one was deleted; the next
					// load that finds requests starts polling again.
					cancleTimer();
					// 不显示上方的内容
					noShoutTextLayout.setVisibility(View.VISIBLE);
					((TextView) mView.findViewById(R.id.noShoutText)).setText(R.string.noShoutTip);
					((TextView) mView.findViewById(R.id.noShoutTipText)).setText(R.string.noShoutTipStr);
					shoutViewpaper.setVisibility(View.INVISIBLE);
					shoutTitle.setText(R.string.shoutTitle);
					shoutNum.setVisibility(View.INVISIBLE);
					shoutleftImg.setVisibility(View.INVISIBLE);
					shoutRightImg.setVisibility(View.INVISIBLE);
					shoutInfoArrow.setVisibility(View.INVISIBLE);
				}
			}
		}.execute();
	}

	/**
	 * Replaces any earlier timer, so reloading never leaves two polls running.
	 */
	private void queryResponse() {
		if (queryResponseTimer != null) {
			queryResponseTimer.cancel();
		}
		Log.e("RespondFrament", "queryResponse");

		queryResponseTimer = new Timer();
		queryResponseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.e("RespondFrament", "queryResponseTimer");

				// Runs on the Timer thread, not the UI thread; any view work is handed to
				// mHandler.
				if (shoutInfos == null || shoutInfos.size() == 0)
					return;
				boolean needRefresh = false;
				for (ShoutInfo shoutInfo : shoutInfos) {
					try {
						String requestId = shoutInfo.requestId;
						ShoutInfo dbShoutInfo = db
								.getShoutInfoByRequestId(requestId);
						// A request not yet stored is inserted and read back so it gets its
						// database id, which later serves as its notification id; a stored row
						// supplies the id and the counts saved earlier, so counting continues
						// across reloads.
						if (dbShoutInfo == null) {
							// 更新一下id
							db.insertShoutInfo(shoutInfo);
							dbShoutInfo = db.getShoutInfoByRequestId(
									shoutInfo.requestId);
							if (dbShoutInfo != null) {
								shoutInfo.id = dbShoutInfo.id;
							}
						}else {
							shoutInfo.id = dbShoutInfo.id;
							shoutInfo.responseCount = dbShoutInfo.responseCount;
							shoutInfo.newResponseCount = dbShoutInfo.newResponseCount;
						}
						Group<ServiceResponseInfo> workers = Gongli7HttpApiV1
								.queryResponse(requestId, getActivity());
						if (workers != null && workers.size() > 0) {
							// Example: stored responseCount 2 and 5 workers returned give deltaNum
							// 3, so newResponseCount rises by 3 and responseCount becomes 5; if
							// only 1 worker comes back, the delta is clamped to 0 and
							// responseCount drops to 1.
							int deltaNum = workers.size()
									- shoutInfo.responseCount;
							if (deltaNum <= 0) {
								deltaNum = 0;
							}
							shoutInfo.newResponseCount += deltaNum;
							shoutInfo.responseCount = workers.size();
							shoutInfo.workerInfos = workers;
							// Set whenever a request has any workers, even when none are new, so
							// every such pass repaints the current page.
							needRefresh = true;
							// 加信息并且发送通知:被选中了的就不通知
							if (shoutInfo.newResponseCount > 0) {
								// 更新数据
								db.updateShoutInfoNewResponseCount(
										shoutInfo.responseCount,
										shoutInfo.newResponseCount, requestId);
								// equals(null) is false, so with no notification-opened request
								// every request with new responses is notified.
								if (!shoutInfo.requestId.equals(tempNotiRequestId)) {
									String notiTitle = DateUtils.dateFormat2(new Date(shoutInfo.serviceTime)) 
													+" "+shoutInfo.serviceName+" 有"+shoutInfo.newResponseCount+"条新响应";
									sendNoti(notiTitle, shoutInfo.id,shoutInfo.requestId);
								}

							}
						}
					} catch (GongliException e) {
						// A failure for one request does not stop the loop; each failing request
						// posts its own toast message.
						Message msg = mHandler.obtainMessage();
						msg.what = 1000;
						msg.obj = e.getMessage();
						mHandler.sendMessage(msg);
					}
				}
				tempNotiRequestId=null;
				// Message 2 runs refreshViewPaper on the thread that created mHandler, the one
				// that built this fragment.
				if (needRefresh && mHandler != null) {
					mHandler.sendEmptyMessage(2);
				}
			}
		}, 1000, TIME_FREQUENCY);

	}

	private void sendNoti(String notiTitle,int id,String requestId){
		// getActivity returns null once the fragment is detached, which can happen while the timer
		// still runs; these helpers then do nothing.
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			ma.sendNoti(notiTitle,id,requestId);
		}
	}
	
	private void cancelNoti(int id){
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			ma.cancelNoti(id);
		}
	}
	
	private void cancelInterval() {
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			ma.cancelInterval();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// The toast needs a live activity, so errors that arrive after detaching are
				// dropped.
				if (getActivity() == null || getActivity().isRestricted()) {
					return;
				}
				CustomToast.makeText(getActivity(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				refreshViewPaper();
				break;
			default:
				break;
			}
		}
	};

	// 设置标题信息
	private void setTitleInfo(int position) {
		// position must also be valid for mListViews, because the page view is fetched by the same
		// index.
		if (shoutInfos == null || shoutInfos.size() == 0)
			return;
		ShoutInfo info = shoutInfos.get(position);
		shoutNum.setText((position + 1) + "/" + shoutInfos.size());
		shoutTitle.setText(DateUtils.dateFormat2(new Date(info.serviceTime)) + " " + info.serviceName);
		View pageView = mListViews.get(position);
		TextView respondWaitingNumWorkerTv1 = (TextView)pageView.findViewById(R.id.respondWaitingNumWorkerTv1);
		respondWaitingNumWorkerTv1.setVisibility(View.VISIBLE);
		respondWaitingNumWorkerTv1.setText(String.format(getString(R.string.respondWaitingNumWorkerStr1), info.workerCount));
		TextView respondWaitingNumWorkerTv2 = (TextView)pageView.findViewById(R.id.respondWaitingNumWorkerTv2);
		respondWaitingNumWorkerTv2.setVisibility(View.VISIBLE);
		String invalidStr;
		// An empty string from getOverTimeStr means the 24-hour window is used up, and the
		// soon-expire text is shown instead of a remaining time.
		if (getOverTimeStr(info.logdate).equals("")) {
			invalidStr = getString(R.string.soonExpireStr);
		}else{
			invalidStr = String.format(getString(R.string.respondWaitingTimeEndStr), getOverTimeStr(info.logdate));
		}
		TextView respondWaitingTimeEndTv = (TextView)pageView.findViewById(R.id.respondWaitingTimeEndTv);
		respondWaitingTimeEndTv.setVisibility(View.VISIBLE);
		respondWaitingTimeEndTv.setText(invalidStr);
		// The new-response badge is hidden on every title change; showCurrentPage shows it again
		// when the page has new responses.
		shoutTitleNum.setVisibility(View.INVISIBLE);

		serviceTypeChoice.setText(info.serviceName);
		doorTimeChoice.setText(DateUtils.dateFormat(new Date(info.serviceTime)));
		txServiceAddrChoice.setText(info.serviceAddr);
		txOtherRequirementsChoice.setText(info.otherRequired);
		txPublishTime.setText(DateUtils.dateFormat(info.logdate) + "发布");
		txOverTime.setText(invalidStr);
	}

	/**
	 * Remaining part of a 24-hour window that starts at beginTime. Example: published 90 minutes
	 * ago gives 86400000 - 5400000 = 81000000 ms, i.e. 1350 minutes, so "22小时30分钟". Less than one
	 * full minute left truncates to 0 and yields an empty string.
	 */
	private String getOverTimeStr(Date beginTime) {
		String result = "";
		long diff = 1000*60*60*24-(System.currentTimeMillis()-beginTime.getTime());
		diff /= (1000 * 60);// 转成分
		if (diff > 0) {
			long minute = diff % 60;
			long hour = diff / 60;
			// 如果超过24小时
			if (hour > 24) {
				hour = hour % 24;
			}
			result = hour + "小时" + minute + "分钟";
		}
		return result;
	}

	private void delShoutInfo(int position) {
		// position is the pager's current item, which matches an index of shoutInfos because both
		// come from the same load.
		ShoutInfo shoutInfo = shoutInfos.get(position);
		requestHttpTerminateRequest(shoutInfo.requestId);
	}

	/**
	 * 终止服务需求
	 * 
	 * @param requestId
	 */
	private void requestHttpTerminateRequest(String requestId) {
		// The dialog is indeterminate and not cancelable, so the user waits until onPostExecute
		// dismisses it.
		new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				// **********设置进度条************//
				progressDialog = ProgressDialog.show(getActivity(),
						getString(R.string.waitTitle),
						getString(R.string.waitMsgtip), true, false);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("requestId", requestId);
					String resultStr = WebUtil.getString(
							Constants.TERMINATE_REQUEST_URL, map,
							getActivity());

					// The reply has the form {"rs":{"ok":..,"msg":..}}, and ok != 1 returns msg; a
					// network error returns its message and a reply that cannot be read the
					// system error. A null reply or a success return null, and onPostExecute
					// treats null as a successful delete and reloads.
					if (resultStr != null) {
						JSONObject jsonResult = new JSONObject(resultStr)
								.getJSONObject("rs");
						int ok = jsonResult.getInt("ok");
						if (ok != 1) {
							return jsonResult.getString("msg");
						}
					}
				} catch (GongliException e) {
					return e.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					return Gongli7Application.getInstance().getString(R.string.system_error);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if (result != null) {
					CustomToast.makeText(getActivity(), result,
							Toast.LENGTH_LONG).show();
				} else {
					CustomToast.makeText(getActivity(), R.string.delRequestMsg,
							Toast.LENGTH_LONG).show();
					// The reload rebuilds every page; when the deleted request was the last one,
					// the empty branch also stops the timer.
					loadShoutInfo();
				}
			}
		}.execute();
	}

	// 装载List中的信息
	private void initViewPaper() {
		// Old pages are removed from the pager before the list is refilled, since the adapter
		// never removes views itself.
		shoutViewpaper.removeAllViews();
		if (mListViews == null) {
			mListViews = new ArrayList<View>();
		} else {
			mListViews.clear();
		}
		getViews(shoutInfos);
		// A new adapter is made on each load, so the pager takes the new page count.
		shoutPaperAdapter = new ShoutPagerAdapter(mListViews);
		shoutViewpaper.setAdapter(shoutPaperAdapter);
		// Set first, so a notified page that is not the first one gets its arrows and title.
		shoutViewpaper.setOnPageChangeListener(new ShoutOnPageChangeListener());
		// Requests opened from a notification jump to their page; otherwise the first page is
		// shown and titled directly.
		if (notiRequestId != null && !notiRequestId.equals("")) {
			setViewPaperCurrentItem();
		} else {
			shoutViewpaper.setCurrentItem(0);
			setTitleInfo(0);
		}
	}

	/**
	 * Moves the pager to the notified request or falls back to page 0, then moves the id into
	 * tempNotiRequestId so the next timer pass does not re-notify it. If the same id appeared
	 * twice, the last match would win.
	 */
	private void setViewPaperCurrentItem() {
		// 从通知方式中进来
		boolean isSet = false;
		int size = shoutInfos.size();
		for (int i = 0; i < size; i++) {
			ShoutInfo shoutInfo = shoutInfos.get(i);
			if (notiRequestId != null && notiRequestId.equals(shoutInfo.requestId)) {
				// Moving to a page other than the current one fires onPageSelected, which also
				// updates arrows, title and read state.
				shoutViewpaper.setCurrentItem(i);
				setTitleInfo(i);
				isSet = true;
			}
		}
		if (!isSet) {
			shoutViewpaper.setCurrentItem(0);
			setTitleInfo(0);
		}
		tempNotiRequestId=notiRequestId;
		setNotiRequestId(null);

	}

	/**
	 * Builds one page per request, each with a header tip and an empty list; showCurrentPage
	 * attaches the worker adapter only when the page is shown.
	 */
	private void getViews(List<ShoutInfo> result) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		int size = result.size();
		for (int i = 0; i < size; i++) {
			RelativeLayout rl = (RelativeLayout) inflater.inflate(
					R.layout.respond_view_item, null);
			ListView mList = (ListView) rl
					.findViewById(R.id.respond_pull_refresh_list);
			mList.setCacheColorHint(Color.TRANSPARENT);
			mList.setScrollingCacheEnabled(false);
			mList.setDivider(getResources().getDrawable(R.drawable.transparentColor));
			mList.setDividerHeight(0);

			TextView headerView = (TextView) LayoutInflater.from(
					getActivity()).inflate(R.layout.respond_tip_layout, null);
			headerView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			mList.addHeaderView(headerView);

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The header takes list position 0, so subtracting the header count turns the
					// position into an index of workerInfos; a tap on the header gives -1 and is
					// ignored.
					position = position - mList.getHeaderViewsCount();
					if (position >= 0) {
						// 点击一个以后转到详细信息那一页
						Intent intent = new Intent(getActivity(),
								WorkerInfoActivity.class);

						// The request is found through the pager's current item, since only the
						// visible page can receive the tap.
						int curItem = shoutViewpaper.getCurrentItem();
						ShoutInfo shoutInfo = shoutInfos.get(curItem);

						ServiceResponseInfo info = shoutInfo.workerInfos
								.get(position);
						intent.putExtra("serviceResponseInfo", info);
						intent.putExtra("shoutInfo", shoutInfo);
						intent.putExtra("from", 2);
						getActivity().startActivity(intent);
					}
				}
			});

			mListViews.add(rl);
		}
	}

	// 刷新整个pageView，由主线程调用
	private void refreshViewPaper() {
		// 正在结束
		if (getActivity() == null || getActivity().isRestricted()) {
			return;
		}
		int curItem = shoutViewpaper.getCurrentItem();
		int size = mListViews.size();
		newTotal = 0;
		for (int i = 0; i < size; i++) {
			View view = mListViews.get(i);
			// 和shoutinfos相互关联
			ShoutInfo shoutInfo = shoutInfos.get(i);
			newTotal += shoutInfo.newResponseCount;
			if (i == curItem) {
				showCurrentPage(view, shoutInfo);
			}
		}
		setNewRespondTotalNum(newTotal);
	}

	private void setNewRespondTotalNum(int total) {
		// The parent fragment must be a MainFragment, or the cast fails.
		MainFragment mf = (MainFragment) getParentFragment();
		mf.setRespondNum(total);
	}

	private int getParentCurrentTab() {
		MainFragment mf = (MainFragment) getParentFragment();
		return mf.getCurrentTab();
	}
	
	/**
	 * Viewing a page while the respond tab is current marks it read: its new count goes to zero in
	 * memory and in the database, and its notification is cancelled by database id. This happens
	 * even when the page has no workers.
	 */
	private void showCurrentPage(View view, ShoutInfo shoutInfo) {
		// 展示给用户
		if (view != null && shoutInfo != null && shoutInfo.workerInfos != null
				&& shoutInfo.workerInfos.size() > 0) {
			RelativeLayout noShoutTextLayout = (RelativeLayout)view.findViewById(R.id.noShoutTextLayout);
			noShoutTextLayout.setVisibility(View.GONE);
			ListView mList = (ListView) view
					.findViewById(R.id.respond_pull_refresh_list);
			mList.setVisibility(View.VISIBLE);
			// ********填充数据********//
			RespondAdapter adapter = new RespondAdapter(getActivity());
			adapter.setData(shoutInfo.workerInfos);
			mList.setAdapter(adapter);
			//Tip TextView
			TextView respondViewTipTv = (TextView)view.findViewById(R.id.respondViewTipTv);
			respondViewTipTv.setText(String.format(getString(R.string.respondViewTipStr),shoutInfo.responseCount));
			if (shoutInfo.newResponseCount > 0) {
				shoutTitleNum.setVisibility(View.VISIBLE);
				shoutTitleNum.setText("" + shoutInfo.newResponseCount);
			}
		}
		// 如果当前是respond标签,进行相关的处理
		if (getParentCurrentTab() == 2) {
			// 更新当前的shoutInfo 的新响应
			newTotal -= shoutInfo.newResponseCount;
			shoutInfo.newResponseCount = 0;
			db.updateShoutInfoNewResponseCount(shoutInfo.responseCount,
					shoutInfo.newResponseCount, shoutInfo.requestId);
			// 取消通知
			cancelNoti(shoutInfo.id);
		}
	}

	/**
	 * Called from onResume when opened by a notification, and callable from outside; it jumps to
	 * the notified request, clears that request's new count and pushes the reduced total to the
	 * parent.
	 */
	public void showFragment() {
		if (shoutInfos != null && shoutInfos.size() > 0) {
			// 设置当前页面
			setViewPaperCurrentItem();
			int i = shoutViewpaper.getCurrentItem();
			ShoutInfo shoutInfo = shoutInfos.get(i);
			// If onPageSelected already reset this request's count during the jump, the
			// subtraction here removes 0.
			newTotal -= shoutInfo.newResponseCount;
			shoutInfo.newResponseCount = 0;
			// 更新一下数据库
			db.updateShoutInfoNewResponseCount(shoutInfo.responseCount,
					shoutInfo.newResponseCount, shoutInfo.requestId);
			setNewRespondTotalNum(newTotal);
		}
	}

	private class ShoutOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageSelected(int position) {
			// Arrows use GONE here but INVISIBLE after a load; either way the first page has no
			// left arrow and the last page no right arrow.
			if (position > 0) {
				shoutleftImg.setVisibility(View.VISIBLE);
			} else {
				shoutleftImg.setVisibility(View.GONE);
			}
			if (position < mListViews.size() - 1) {
				shoutRightImg.setVisibility(View.VISIBLE);
			} else {
				shoutRightImg.setVisibility(View.GONE);
			}

			setTitleInfo(position);
			View view = mListViews.get(position);
			ShoutInfo shoutInfo = shoutInfos.get(position);
			showCurrentPage(view, shoutInfo);
			// showCurrentPage may have lowered newTotal, so the parent's badge gets the updated
			// sum.
			setNewRespondTotalNum(newTotal);
		}
	}

	/**
	 * Holds every page for the pager's whole life: destroyItem does nothing, so a page stays
	 * attached once added.
	 */
	private class ShoutPagerAdapter extends PagerAdapter {
		public List<View> views;

		public ShoutPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// addView throws when the page already has a parent, as with a page added earlier and
			// never removed; the catch ignores that and the same view is returned.
			try {
				((ViewPager) container).addView(views.get(position), 0);
			} catch (Exception e) {
			}
			return views.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, so identity comparison is enough.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shoutInfoArrow:
			if (shoutInfoLayout.getVisibility() == View.VISIBLE) {
				hideSoutInfoLayout();
			} else {
				showSoutInfoLayout();
			}
			break;
		case R.id.shoutleftImg:
			// At either end the index goes out of range; ViewPager clamps it, and the arrow there
			// is hidden anyway.
			shoutViewpaper.setCurrentItem(shoutViewpaper.getCurrentItem() - 1);
			break;
		case R.id.shoutRightImg:
			shoutViewpaper.setCurrentItem(shoutViewpaper.getCurrentItem() + 1);
			break;
		case R.id.delShoutBt:
			// The details panel is closed before the request on the current page is deleted.
			hideSoutInfoLayout();
			delShoutInfo(shoutViewpaper.getCurrentItem());
			break;
		}
	}

	/**
	 * GONE is set only when the slide-up animation ends, so the panel stays visible while it
	 * moves.
	 */
	private void hideSoutInfoLayout() {
		if (shoutInfoLayout.getVisibility() == View.VISIBLE) {
			Animation slideUp = AnimationUtils.loadAnimation(
					getActivity(), R.anim.drop_up_title);
			slideUp.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					shoutInfoLayout.setVisibility(View.GONE);
				}
			});
			shoutInfoLayout.startAnimation(slideUp);

		}
	}

	private void showSoutInfoLayout() {
		if (shoutInfoLayout.getVisibility() != View.VISIBLE) {
			// The panel becomes visible before the slide-down starts, so the animation can be
			// seen.
			shoutInfoLayout.setVisibility(View.VISIBLE);
			Animation slideDown = AnimationUtils.loadAnimation(
					getActivity(), R.anim.drop_down_title);
			shoutInfoLayout.startAnimation(slideDown);
		}
	}

	public String getNotiRequestId() {
		return notiRequestId;
	}

	public void setNotiRequestId(String notiRequestId) {
		this.notiRequestId = notiRequestId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the poll so the timer thread no longer queries and posts after the fragment is
		// gone.
		cancleTimer();
	}

}
