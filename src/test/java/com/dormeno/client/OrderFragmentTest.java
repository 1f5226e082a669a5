/*
 * Tests the orders tab of MainActivity against the stub server. order() seeds an order into the
 * server's shared map under its lock, openOrders() switches to the tab, and waitForOrders() polls
 * the list's adapter until it holds the expected count. The tests then check row views built by
 * the adapter, a pull-down refresh, a tap on a row, and the empty-state watermark. Other test
 * classes reuse order(), orderList() and waitForOrders() to seed orders and observe the tab.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.OrderInfoActivity;
import com.dormeno.client.app.adapter.OrderAdapter;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.view.pullrefresyview.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** The orders tab. */
public class OrderFragmentTest extends AppTest {

	/** An order of user 1 with worker 102 for cleaning (category 1) at door (yyyyMMddHHmm). */
	static StubServer.Order order(String id, int status, String door, String coupon) throws Exception {
		StubServer.Order o = new StubServer.Order();
		o.orderId = id;
		o.userId = "1";
		o.mobile = "13900000001";
		o.workerId = "102";
		o.catId = 1;
		o.addressDetail = "北京市西城区金融街5号";
		o.agreedSalary = 30;
		o.payType = "1";
		o.couponCode = coupon;
		// The door string is parsed in the default time zone, so serviceDate holds the epoch
		// milliseconds of that local time, which the tab turns back into month-day hour:minute
		// text.
		o.serviceDate = new SimpleDateFormat("yyyyMMddHHmm").parse(door).getTime();
		o.orderStatus = status;
		// The same map is read by the stub server while it answers the app's requests, so every
		// write holds the server's lock.
		synchronized (server) {
			server.orders.put(id, o);
		}
		return o;
	}

	static PullToRefreshListView orderList(MainActivity main) {
		return (PullToRefreshListView) RespondTest.shown(main, "orderFragment").getView().findViewById(R.id.orderListView);
	}

	/** Opens the orders tab and waits until it lists that many orders. */
	static OrderAdapter openOrders(MainActivity main, int count) throws Exception {
		RespondTest.tab(main, 3, "orderFragment");
		return waitForOrders(main, count);
	}

	static OrderAdapter waitForOrders(MainActivity main, final int count) throws Exception {
		ListView list = orderList(main).getRefreshableView();
		// getAdapter() returns the HeaderViewListAdapter wrapper, so it has to be unwrapped to
		// reach the OrderAdapter the tab fills.
		final OrderAdapter orders = (OrderAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The tab loads its orders asynchronously, so the count is polled rather than read once.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return orders.getCount() == count;
			}
		});
		return orders;
	}

	private static View row(OrderAdapter orders, int i) {
		// A null convertView makes the adapter build a fresh row on each call, so every assertion
		// below inflates its own view.
		return orders.getView(i, null, null);
	}

	@Test
	public void ordersWithTheirStateRefreshAndOpen() throws Exception {
		login();
		order("3001", StubServer.ORDER_CANCELLED, "203001021000", null);
		order("3002", StubServer.ORDER_ACTIVE, "203001031000", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Four rows: the two orders seeded here plus the two finished ones the server already
		// holds for user 1.
		OrderAdapter orders = openOrders(main, 4);
		// Newest first: active, cancelled, then the seeded finished ones.
		assertEquals("01-03 10:00 保洁", text(row(orders, 0), R.id.item_desc));
		// An active row shows overTextView1 and hides overTextView, while cancelled and finished
		// rows put their status text in overTextView.
		assertEquals(View.VISIBLE, row(orders, 0).findViewById(R.id.overTextView1).getVisibility());
		assertEquals(View.GONE, row(orders, 0).findViewById(R.id.overTextView).getVisibility());
		assertEquals("01-02 10:00 保洁", text(row(orders, 1), R.id.item_desc));
		assertEquals("已取消", text(row(orders, 1), R.id.overTextView));
		assertEquals("04-15 10:00 保洁", text(row(orders, 2), R.id.item_desc));
		assertEquals("已完成", text(row(orders, 2), R.id.overTextView));

		// Pull-down refresh shows an order placed meanwhile.
		order("3003", StubServer.ORDER_ACTIVE, "203001041000", null);
		PullToRefreshListView pull = orderList(main);
		// Down, a 600-pixel drag and up make the pull gesture; the test relies on that distance
		// starting a refresh, because the next step waits for a fifth order.
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
		orders = waitForOrders(main, 5);
		// Once the fifth row has arrived, the refresh must have ended.
		assertFalse(pull.isRefreshing());

		// A tap opens that order.
		pull.getRefreshableView().performItemClick(null, 0, 0);
		// The title shows the door time of the order added during the refresh, so the tap reached
		// the newest order.
		OrderInfoActivity info = next(main, OrderInfoActivity.class);
		assertEquals("01-04 10:00 保洁", text(info.getWindow().getDecorView(), R.id.orderInfoTitle));
	}

	@Test
	public void theAskedPageOfOrdersComes() throws Exception {
		// User 1's two seeded orders fill page 1 of 150.
		assertEquals(2, Gongli7HttpApiV1.queryOrder("1", "1", app()).size());
		// The second argument is the page number, and page 2 is empty because user 1 has only two
		// orders.
		assertEquals(0, Gongli7HttpApiV1.queryOrder("1", "2", app()).size());
	}

	@Test
	public void noOrdersShowTheWatermark() throws Exception {
		login();
		// Orders are flagged as deleted rather than removed, so the empty state depends on the
		// server leaving flagged orders out of its answer.
		synchronized (server) {
			for (StubServer.Order o : server.orders.values()) {
				o.deleted = true;
			}
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View tab = RespondTest.tab(main, 3, "orderFragment").getView();
		// The empty title only appears once loading has finished; after that the watermark must be
		// shown and the list hidden.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tab.findViewById(R.id.noOrderTitle).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, tab.findViewById(R.id.watermark_7km).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.orderListView).getVisibility());
	}
}
