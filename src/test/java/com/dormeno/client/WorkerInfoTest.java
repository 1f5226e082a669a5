/*
 * Robolectric tests for WorkerInfoActivity, reached four ways. It can be opened by tapping a
 * worker in the main screen's near list, by an intent with from 1 and a Worker object, by one with
 * from 2 plus a ServiceResponseInfo and a ShoutInfo, or by one carrying only a workerId. The
 * helpers build and set up the activity, then call idle() so work it posted runs before any check.
 * Checks find views by id under the window's decor view and read the intents the screen started
 * through Robolectric's shadowOf.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.PlaceOrderActivity;
import com.dormeno.client.app.WorkerInfoActivity;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.ServiceResponseInfo;
import com.dormeno.client.types.ShoutInfo;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A worker's details. */
public class WorkerInfoTest extends AppTest {

	/**
	 * setup() takes the activity through create, start and resume with the given intent.
	 */
	private static WorkerInfoActivity open(Intent intent) {
		WorkerInfoActivity info = Robolectric.buildActivity(WorkerInfoActivity.class, intent).setup().get();
		idle();
		return info;
	}

	private static Intent intent() {
		return new Intent(app(), WorkerInfoActivity.class);
	}

	/**
	 * The decor view holds the whole window, so lookups by id search every view of the activity.
	 */
	private static View root(WorkerInfoActivity info) {
		return info.getWindow().getDecorView();
	}

	/** Row i of a list with a header or footer, as the list shows it. */
	private static View row(ListView list, int i) {
		// ListView.getAdapter includes header and footer rows, so position 0 is the header when
		// there is one. Passing null as convertView builds a fresh row, which lets rows that are
		// not on screen be read.
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void showsTheWorkerTappedInTheNearList() throws Exception {
		MainActivity main = NearTest.nearLoaded();
		MainScreenTest.nearList(main).performItemClick(null, 1, 0); // worker 101, the nearest
		WorkerInfoActivity info = next(main, WorkerInfoActivity.class);

		assertEquals("黄桂兰", text(root(info), R.id.worker_info_name));
		// getRating returns a float, so a delta is needed; 0 demands exactly 4 stars.
		assertEquals(4, ((RatingBar) info.findViewById(R.id.rb_star)).getRating(), 0);
		// Sex, age, schooling and home place, joined by bars with padding spaces.
		assertEquals("女  | 28岁  | 初中  | 河南信阳", text(root(info), R.id.worker_info_other));
		assertEquals("工作经验：2年", text(root(info), R.id.worker_info_worktimes));
		ImageView head = (ImageView) info.findViewById(R.id.worker_info_icon);
		// The head image arrives after the screen opens, so the test waits until the drawable's
		// class is exactly BitmapDrawable.
		waitUntil(() -> head.getDrawable().getClass() == BitmapDrawable.class);
		assertEquals(1, ((ViewGroup) info.findViewById(R.id.user_sign_list)).getChildCount());
		View desc = info.findViewById(R.id.user_sign_list_desc);
		assertEquals(View.GONE, desc.getVisibility());
		// The arrow toggles the description: hidden at first, shown after one tap, hidden again
		// after the second.
		tap(info, R.id.user_sign_list_arrow);
		assertEquals(View.VISIBLE, desc.getVisibility());
		assertEquals("身份证：已认证", text(root(info), R.id.user_sign_list_desc).trim());
		tap(info, R.id.user_sign_list_arrow);
		assertEquals(View.GONE, desc.getVisibility());

		// Three tabs over the pager: introduction, service items, evaluations.
		assertTrue(text(root(info), R.id.selfIntroductionTextView).startsWith("熟悉各类地面材质"));
		TabHost tabs = (TabHost) info.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) info.findViewById(R.id.vPager);
		// Clicking tab 1 must also turn the pager to page 1. The tab's background must then be
		// drawable zlbjon, which the shadow reports as the resource it was created from.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.zlbjon,
				shadowOf(tabs.getTabWidget().getChildTabViewAt(1).getBackground()).getCreatedFromResId());
		// Row 0 of the items list is a header labelled 服务报价, and service items start at row 1.
		ListView items = (ListView) info.findViewById(R.id.serviceItemListView);
		assertEquals("服务报价", text(row(items, 0), R.id.siPriceDesc));
		assertEquals("保洁", text(row(items, 1), R.id.siname));
		// The same wording as CommUtil.getPriceDesc gives for category 1, here with a price range.
		assertEquals("35-45元/小时，2小时起价。", text(row(items, 1), R.id.siPriceDesc));

		pager.setCurrentItem(2); // a swipe moves the tab along
		idle();
		assertEquals(2, tabs.getCurrentTab());
		View evalTab = tabs.getTabWidget().getChildTabViewAt(2);
		// The evaluation count in the tab title is filled in later, so the test waits until it
		// reads 2.
		waitUntil(() -> text(evalTab, R.id.tabText).equals("客户评价(2)"));
		ListView evals = (ListView) info.findViewById(R.id.customerEvaluationListView);
		// Row 0 is a summary counting good, middling and bad reviews: one good, one middling and
		// no bad ones.
		assertEquals("好评(1)", text(row(evals, 0), R.id.praise));
		assertEquals("中评(1)", text(row(evals, 0), R.id.general));
		assertEquals("差评(0)", text(row(evals, 0), R.id.badReview));
		// Reviewers show as phone numbers with their last seven digits masked.
		assertEquals("1370*******", text(row(evals, 1), R.id.evname)); // newest first
		assertEquals("准时到达，厨房清洁一般。", text(row(evals, 1), R.id.evinfo));
		assertEquals("1390*******", text(row(evals, 2), R.id.evname));
	}

	@Test
	public void shareAndCallWorker() throws Exception {
		login();
		// From 1 with a Worker object fetched for id 102 by Gongli7HttpApiV1.getWorker.
		WorkerInfoActivity info = open(intent().putExtra("from", 1).putExtra("worker",
				Gongli7HttpApiV1.getWorker("102", app())));
		// Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
		tap(info, R.id.share_btn);
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// On this path, calling the worker finishes the screen and starts MainActivity.
		tap(info, R.id.callWorkerStr);
		assertTrue(info.isFinishing());
		MainActivity main = next(info, MainActivity.class);
		// The tab switch runs after MainActivity is set up, so idle() must come before tab 1 is
		// checked.
		idle();
		assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void fromAResponseOffersOrderAndCall() throws Exception {
		ServiceResponseInfo response = new ServiceResponseInfo();
		response.worker = Gongli7HttpApiV1.getWorker("103", app());
		ShoutInfo shout = new ShoutInfo();
		shout.requestId = "1001";
		shout.logdate = new Date();
		// From 2 with a response and a shout: the worker is shown from response.worker, and the
		// shout is kept for the order.
		WorkerInfoActivity info = open(intent().putExtra("from", 2).putExtra("serviceResponseInfo", response)
				.putExtra("shoutInfo", shout));
		assertEquals("宋春花", text(root(info), R.id.worker_info_name));
		// On this path the call-worker text is hidden and the worker_info_icon_rz badge is shown.
		assertEquals(View.GONE, info.findViewById(R.id.callWorkerStr).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.worker_info_icon_rz).getVisibility());

		tap(info, R.id.callTelephoneBt);
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// ACTION_CALL places the call directly, without the dialer screen.
		assertEquals("tel:13610023757", call.getDataString());

		tap(info, R.id.submitOrderBt);
		Intent order = shadowOf(info).getNextStartedActivity();
		assertEquals(PlaceOrderActivity.class.getName(), order.getComponent().getClassName());
		// The ShoutInfo handed in is passed on to PlaceOrderActivity, checked by its requestId.
		assertEquals("1001", ((ShoutInfo) order.getParcelableExtra("shoutInfo")).requestId);
	}

	@Test
	public void onlyAWorkerIdFetchesTheWorker() throws Exception {
		// Each row gives a worker id, the name expected once fetched, and the price text of the
		// last service item. Worker 111 shows 面议 (to be negotiated) instead of a price.
		String[][] expected = { { "105", "傅凤霞", "3500-4500元/月，1个月起价" }, { "111", "曾翠萍", "面议" } };
		for (String[] worker : expected) {
			WorkerInfoActivity info = open(intent().putExtra("workerId", worker[0]));
			// Only the id is sent, so the name shows only after the screen has fetched the worker.
			waitUntil(() -> text(root(info), R.id.worker_info_name).equals(worker[1]));
			TabHost tabs = (TabHost) info.findViewById(android.R.id.tabhost);
			// Here tab 1 is selected through the TabHost, not by a click.
			tabs.setCurrentTab(1);
			idle();
			ListView items = (ListView) info.findViewById(R.id.serviceItemListView);
			// count - 2 skips the final position, so it reads the row just before the last one.
			assertEquals(worker[2], text(row(items, items.getAdapter().getCount() - 2), R.id.siPriceDesc));
		}
	}
}
