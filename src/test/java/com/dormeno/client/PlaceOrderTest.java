/*
 * Walks the flow from the respond tab to a placed order. A request with two responders is seeded,
 * a responder row opens the worker screen, and its submit button opens PlaceOrderActivity.
 * submit() types a price, confirms, and delivers the resulting intent to the running MainActivity
 * through its controller. The test then checks the form's prefilled fields and coupons, a
 * validation toast, the door-time picker, what the stub server stored, and that the orders tab
 * lists new orders first.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.PlaceOrderActivity;
import com.dormeno.client.app.WorkerInfoActivity;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Placing an order with a worker who responded to my request. */
public class PlaceOrderTest extends AppTest {

	/** Submits with the price and confirms; MainActivity is singleTask, so the running one opens. */
	private static MainActivity submit(PlaceOrderActivity place, String price, ActivityController<MainActivity> main)
			throws Exception {
		type(place, R.id.orderPayPriceEt, price);
		tap(place, R.id.submitOrderBt);
		confirm();
		// The activity is started only after the server call returns, so the recorded start is
		// polled.
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		// Started intents are only recorded, so the running MainActivity is paused, given the
		// intent through newIntent and resumed, as a singleTask activity would be.
		main.pause().newIntent(shadowOf(place).getNextStartedActivity()).resume();
		// Runs the main looper's pending work so the activity is settled before it is returned.
		idle();
		return main.get();
	}

	@Test
	public void orderWithTheFirstCouponOpensTheOrderTab() throws Exception {
		login();
		synchronized (server) {
			// Both coupons are given to user 1, so the form must list two of them.
			server.coupons.get("DM2015A1").userId = "1";
			server.coupons.get("DMNEW88").userId = "1";
		}
		RespondTest.request("2001", 1, "203007081400", System.currentTimeMillis(), "101", "102");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View respond = RespondTest.tab(main, 2, "respondFragment").getView();
		RespondTest.waitForResponders(respond, 0);
		ListView rows = RespondTest.rows(RespondTest.page(respond, 0));
		rows.performItemClick(null, 1, 1);
		WorkerInfoActivity worker = next(main, WorkerInfoActivity.class);
		tap(worker, R.id.submitOrderBt);
		final PlaceOrderActivity place = next(worker, PlaceOrderActivity.class);

		View screen = place.getWindow().getDecorView();
		assertEquals("黄桂兰", text(screen, R.id.order_info_item1_textview));
		assertEquals("保洁", text(screen, R.id.serviceTypeChoice));
		assertEquals("2030-07-08 14:00", text(screen, R.id.doorTimeChoice));
		assertEquals("北京市东城区东长安街1号", text(screen, R.id.txServiceAddrChoice));
		assertEquals("13900000001", text(screen, R.id.orderInfoPhoneEt));
		// The price field starts empty, so the description begins with the unit.
		assertEquals("元/小时，2小时起价。", text(screen, R.id.orderPayPriceTv));
		final RadioGroup coupons = (RadioGroup) place.findViewById(R.id.radioGroupPlaceOrder);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return coupons.getChildCount() == 2;
			}
		});
		// The coupon row only shows once coupons exist.
		assertEquals(View.VISIBLE, place.findViewById(R.id.order_info_item8).getVisibility());
		RadioButton first = (RadioButton) coupons.getChildAt(0);
		assertEquals("优惠劵DM2015A1,完工后立减10元", first.getText().toString());
		// The first coupon is checked by default, and the order below must carry its code.
		assertTrue(first.isChecked());

		// Mistake: no price.
		tap(place, R.id.submitOrderBt);
		assertEquals(app().getString(R.string.orderPayPriceNullTip), toast());
		// The missing price is caught before any confirmation dialog is shown.
		assertEquals(null, ShadowDialog.getLatestDialog());

		// The door time can be changed.
		StatementTest.pick(place, R.id.doorTimeChoice, 9, 0);
		assertEquals("2030-01-03 09:00", text(screen, R.id.doorTimeChoice));
		MainActivity orders = submit(place, "35", controller);
		assertEquals(app().getString(R.string.addCouponOrderSuccessTip), toast());
		assertTrue(place.isFinishing());
		StubServer.Order order;
		synchronized (server) {
			// The newest order is taken as the map's last key, which relies on the map keeping
			// insertion order.
			order = server.orders.get(server.orders.keySet().toArray()[server.orders.size() - 1]);
			assertTrue(server.coupons.get("DM2015A1").used);
		}
		assertEquals("2001", order.requestId);
		assertEquals("101", order.workerId);
		assertEquals(1, order.catId);
		assertEquals(35, order.agreedSalary);
		assertEquals("DM2015A1", order.couponCode);
		assertEquals("13900000001", order.mobile);
		assertEquals("北京市东城区东长安街1号", order.addressDetail);
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("203001030900").getTime(), order.serviceDate);
		// The orders tab opens and lists it first.
		assertEquals(3, ((TabHost) orders.findViewById(android.R.id.tabhost)).getCurrentTab());
		// Three rows: the two seeded orders plus the new one, which must come first.
		assertEquals(order.orderId, OrderFragmentTest.waitForOrders(orders, 3).getItem(0).orderId);

		// A second order shows on the orders tab that already lists the first.
		tap(worker, R.id.submitOrderBt);
		submit(next(worker, PlaceOrderActivity.class), "40", controller);
		Object second;
		synchronized (server) {
			second = server.orders.keySet().toArray()[server.orders.size() - 1];
		}
		assertEquals(second, OrderFragmentTest.waitForOrders(orders, 4).getItem(0).orderId);
	}
}
