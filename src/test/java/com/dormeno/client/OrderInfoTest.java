/*
 * Tests OrderInfoActivity for active orders and for finished or cancelled ones. item() fetches
 * user 1's first page of orders through the same HTTP call the orders tab uses, and open() starts
 * a screen with that OrderItem in the "orderItem" extra. OrderOverSubmitTest and ParcelTest reuse
 * both helpers. Each test taps a button, confirms the dialog, and then checks the next started
 * activity, a toast, or the stub server's map under its lock.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dormeno.client.app.OrderInfoActivity;
import com.dormeno.client.app.OrderStatementActivity;
import com.dormeno.client.app.WorkerInfoActivity;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.OrderItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** An order's details and what can be done with it. */
public class OrderInfoTest extends AppTest {

	/** User 1's order as the orders tab receives it. */
	static OrderItem item(String orderId) throws Exception {
		// Only page "1" is searched, so an order beyond the first page ends in an AssertionError
		// rather than a null return.
		for (OrderItem item : Gongli7HttpApiV1.queryOrder("1", "1", app())) {
			if (item.orderId.equals(orderId)) {
				return item;
			}
		}
		throw new AssertionError("no order " + orderId);
	}

	/** Opens a screen the way the app does, with the order in the "orderItem" extra. */
	static <T extends Activity> T open(Class<T> screen, OrderItem item) {
		Intent intent = new Intent(app(), screen).putExtra("orderItem", item);
		// setup() runs the activity through create and resume, so the fields are filled before the
		// assertions read them.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String shown(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void activeOrderDialsFinishesAndCancels() throws Exception {
		login();
		OrderFragmentTest.order("3001", StubServer.ORDER_ACTIVE, "203001031000", "DM2015A1");
		OrderItem item = item("3001");
		OrderInfoActivity info = open(OrderInfoActivity.class, item);
		assertEquals("01-03 10:00 保洁", shown(info, R.id.orderInfoTitle));
		assertEquals("高玉梅", shown(info, R.id.order_info_item1_textview));
		assertEquals("北京市西城区金融街5号", shown(info, R.id.order_info_item2_textview));
		assertEquals("30元/小时，2小时起价。", shown(info, R.id.order_info_item4_textview));
		// When a coupon code is set, the coupon row shows the fixed usedCouponTip text, not the
		// code.
		assertEquals(app().getString(R.string.usedCouponTip), shown(info, R.id.order_info_item455_textview));
		assertEquals("现金支付", shown(info, R.id.order_info_item7_textview));

		tap(info, R.id.order_info_item3_textview);
		// getNextStartedActivity removes the dial intent from the recorded queue, so the later
		// next() call sees the statement screen.
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13610015838", dial.getDataString());

		// "Finish" goes to the statement.
		tap(info, R.id.submitOverOrderBt);
		confirm();
		assertEquals("3001", next(info, OrderStatementActivity.class).getIntent()
				.<OrderItem>getParcelableExtra("orderItem").orderId);
		// Handing over to the statement also closes the info screen.
		assertTrue(info.isFinishing());

		// "Cancel" cancels it on the server.
		info = open(OrderInfoActivity.class, item);
		tap(info, R.id.cancelOverOrderBt);
		confirm();
		waitForToast(R.string.cancelOrderSuccessTip);
		synchronized (server) {
			assertEquals(StubServer.ORDER_CANCELLED, server.orders.get("3001").orderStatus);
		}
		assertTrue(info.isFinishing());
		// A successful cancel also sets the app's isNeedLoadOrder flag.
		assertTrue(app().isNeedLoadOrder());
	}

	@Test
	public void overOrderShowsTotalOpensWorkerAndDeletes() throws Exception {
		login();
		OrderFragmentTest.order("3001", StubServer.ORDER_CANCELLED, "203001031000", null);
		OrderInfoActivity cancelled = open(OrderInfoActivity.class, item("3001"));
		// A cancelled order has no statement, so the total is 0 and the work-time row shows the
		// fallback text.
		assertEquals("0元", shown(cancelled, R.id.order_info_item5_textview));
		assertEquals("无", shown(cancelled, R.id.order_info_item6_textview));

		OrderInfoActivity info = open(OrderInfoActivity.class, item("1"));
		assertEquals("90元", shown(info, R.id.order_info_item5_textview));
		assertEquals("2015-03-10 09:00 - 2015-03-10 12:00", shown(info, R.id.order_info_item6_textview));
		// The tap goes to the worker row itself, not to its text view, and opens
		// WorkerInfoActivity.
		tap(info, R.id.order_info_item1);
		WorkerInfoActivity worker = next(info, WorkerInfoActivity.class);
		assertEquals("黄桂兰", shown(worker, R.id.worker_info_name));

		// Deleting only flags the order on the server, as the lookup below shows; the entry stays
		// in the map.
		tap(info, R.id.delOverOrderBt);
		confirm();
		waitForToast(R.string.delOrderSuccessTip);
		synchronized (server) {
			assertTrue(server.orders.get("1").deleted);
		}
		assertTrue(info.isFinishing());
	}
}
