/*
 * Tests OrderStatementActivity, which sends a finished service's total and its begin and end
 * times, and how sending screens treat failures. open logs in, seeds order 3001 as active and
 * opens the statement screen for it. pick and submit drive the date-time dialog and the confirm
 * dialog, and waitForTheTask waits on the latest dialog as the progress dialog. The tests cover a
 * recorded statement, a stopped server, a non-JSON reply served on the server's own port to every
 * sending screen, and the local refusals. Each checks the StubServer's order, evaluation, request
 * and coupon state afterwards.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dormeno.client.app.LoginActivity;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.OrderEvaluationActivity;
import com.dormeno.client.app.OrderInfoActivity;
import com.dormeno.client.app.OrderStatementActivity;
import com.dormeno.client.app.PlaceOrderActivity;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The statement of a finished service; a network error, or a reply that is not the server's,
 * is no success (also at login and the other screens that send).
 */
public class StatementTest extends AppTest {

	/** Taps a time field and sets its date-time picker to 2030-01-03 at the given time. */
	static void pick(Activity screen, int field, int hour, int minute) {
		tap(screen, field);
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2030, Calendar.JANUARY, 3);
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		confirm();
	}

	private static void submit(Activity screen) {
		tap(screen, R.id.submitOrderBt);
		// Submitting first asks for confirmation.
		confirm();
	}

	/** Waits until the task's progress dialog is gone: its onPostExecute has run. */
	private static void waitForTheTask() throws Exception {
		// Must run right after the action that showed the progress dialog; otherwise an older
		// dialog is waited on.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
	}

	private OrderStatementActivity open() throws Exception {
		login();
		OrderFragmentTest.order("3001", StubServer.ORDER_ACTIVE, "203001031000", null);
		return OrderInfoTest.open(OrderStatementActivity.class, OrderInfoTest.item("3001"));
	}

	@Test
	public void statementIsRecordedThenTheEvaluationOpens() throws Exception {
		OrderStatementActivity statement = open();
		type(statement, R.id.orderInfoTotalConsumption, "120");
		pick(statement, R.id.orderInfoBeginTime, 9, 0);
		pick(statement, R.id.orderInfoEndTime, 11, 0);
		assertEquals("2030-01-03 09:00", text(statement.getWindow().getDecorView(), R.id.orderInfoBeginTime));
		submit(statement);
		next(statement, OrderEvaluationActivity.class);
		assertEquals(app().getString(R.string.consumptionOrderSuccessTip), toast());
		StubServer.Order order = server.orders.get("3001");
		synchronized (server) {
			assertEquals(StubServer.ORDER_OVER, order.orderStatus);
			// The 120 typed in is recorded as the salary, with unit 1.
			assertEquals(120, order.statement.salary);
			assertEquals(1, order.statement.salaryUnit);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
			// The picked times are compared as epoch milliseconds parsed the same way.
			assertEquals(format.parse("203001030900").getTime(), order.statement.startTime);
			assertEquals(format.parse("203001031100").getTime(), order.statement.endTime);
		}
	}

	@Test
	public void unreachableServerShowsTheErrorAndTheScreenStays() throws Exception {
		OrderStatementActivity statement = open();
		// Logged out, with a login screen built while the server is still up, to try logging in
		// later without a server.
		prefs().setLoginState(false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		server.stop();
		type(statement, R.id.orderInfoTotalConsumption, "120");
		pick(statement, R.id.orderInfoBeginTime, 9, 0);
		pick(statement, R.id.orderInfoEndTime, 11, 0);
		submit(statement);
		waitForTheTask();
		assertEquals(app().getString(R.string.net_fail_http_error), toast());
		// The failure starts no next screen, keeps this one open and leaves the order without a
		// statement.
		assertEquals(null, shadowOf(statement).getNextStartedActivity());
		assertFalse(statement.isFinishing());
		synchronized (server) {
			assertEquals(null, server.orders.get("3001").statement);
		}

		// Clears the toasts so that toast() below reads the login's.
		ShadowToast.reset();
		LoginTest.login(login, "13900000001", "123456");
		waitForTheTask();
		assertEquals(app().getString(R.string.net_fail_http_error), toast());
		assertFalse(login.isFinishing());
		// The failed login leaves the state logged out.
		assertFalse(prefs().getLoginState());
	}

	/**
	 * A Wi-Fi sign-in page that answers every request in the server's place: each screen that
	 * sends shows the system error and stays, and the server records nothing.
	 */
	@Test
	public void replyThatIsNotJsonIsNoSuccess() throws Exception {
		OrderStatementActivity statement = open();
		OrderItem item = OrderInfoTest.item("3001");
		OrderEvaluationActivity evaluation = OrderInfoTest.open(OrderEvaluationActivity.class, item);
		OrderInfoActivity info = OrderInfoTest.open(OrderInfoActivity.class, item);
		// The request and its response are fetched through the API while the server is up, to fill
		// the place-order screen's extras.
		RespondTest.request("2001", 1, "203007081400", System.currentTimeMillis(), "101");
		Intent order = new Intent(app(), PlaceOrderActivity.class)
				.putExtra("serviceResponseInfo", Gongli7HttpApiV1.queryResponse("2001", app()).get(0))
				.putExtra("shoutInfo", Gongli7HttpApiV1.queryRequest("1", "", app()).get(0));
		PlaceOrderActivity place = Robolectric.buildActivity(PlaceOrderActivity.class, order).setup().get();
		// Every screen is built before the server stops, because building them loads from it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View respond = RespondTest.tab(main, 2, "respondFragment").getView();
		RespondTest.waitForResponders(respond, 0);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Counts taken beforehand, to show later that nothing was added.
		int orders = server.orders.size();
		int evaluations = server.evaluations.size();
		server.stop();
		// The recorder takes the stopped server's port, so every request the app sends gets the
		// HTML page.
		int port = Uri.parse(Constants.SERVER_URL).getPort();
		try (RequestRecorder portal = new RequestRecorder("<html><title>Wi-Fi 登录</title></html>", port)) {
			type(statement, R.id.orderInfoTotalConsumption, "120");
			pick(statement, R.id.orderInfoBeginTime, 9, 0);
			pick(statement, R.id.orderInfoEndTime, 11, 0);
			submit(statement);
			assertStays(statement);
			assertEquals(null, shadowOf(statement).getNextStartedActivity());

			tap(evaluation, R.id.evaluationSubmitbtn);
			assertStays(evaluation);
			tap(info, R.id.cancelOverOrderBt);
			// Cancelling the order first asks for confirmation.
			confirm();
			assertStays(info);
			type(place, R.id.orderPayPriceEt, "35");
			submit(place);
			assertStays(place);

			respond.findViewById(R.id.shoutInfoArrow).performClick();
			respond.findViewById(R.id.delShoutBt).performClick();
			assertStays(main);
			// Reuses RespondTest.tab to reach tab 4 in the same main screen.
			View settings = RespondTest.tab(main, 4, "settingFragment").getView();
			type(main, R.id.settingCoupon, "DM2015A1");
			ShoutTest.click(settings, R.id.submit);
			assertStays(main);

			LoginTest.login(login, "13900000001", "123456");
			assertStays(login);
		}
		// Once the recorder closes, the server state is unchanged by all the attempts above.
		synchronized (server) {
			assertEquals(null, server.orders.get("3001").statement);
			assertEquals(StubServer.ORDER_ACTIVE, server.orders.get("3001").orderStatus);
			assertEquals(orders, server.orders.size());
			assertEquals(evaluations, server.evaluations.size());
			assertFalse(server.requests.get("2001").terminated);
			assertEquals(null, server.coupons.get("DM2015A1").userId);
		}
	}

	/** The task's reply was the system error, shown while the screen stays open. */
	private static void assertStays(Activity screen) throws Exception {
		// Also clears the toasts, so the next screen's check starts empty.
		waitForTheTask();
		assertEquals(app().getString(R.string.system_error), toast());
		assertFalse(screen.isFinishing());
		ShadowToast.reset();
	}

	@Test
	public void emptyFieldsAndTooShortWorkAreRefused() throws Exception {
		OrderStatementActivity statement = open();
		// The checks run in order: total first, then begin time, end time and finally the span.
		submit(statement);
		assertEquals(app().getString(R.string.totalConsumptionNullTip), toast());
		type(statement, R.id.orderInfoTotalConsumption, "120");
		submit(statement);
		assertEquals(app().getString(R.string.orderInfoBeginTimeNullTip), toast());
		pick(statement, R.id.orderInfoBeginTime, 9, 0);
		submit(statement);
		assertEquals(app().getString(R.string.orderInfoEndTimeNullTip), toast());
		// A span of 1 h 59 min is refused while 09:00 to 11:00 passes in the first test, so the
		// shortest accepted work lies between the two.
		pick(statement, R.id.orderInfoEndTime, 10, 59);
		submit(statement);
		assertEquals(app().getString(R.string.beginEndTimeErrorTip), toast());
		idle();
		// None of the refusals sends anything or starts another screen.
		assertEquals(null, shadowOf(statement).getNextStartedActivity());
		synchronized (server) {
			assertEquals(null, server.orders.get("3001").statement);
		}
	}
}
