package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dormeno.client.app.LoginActivity;
import com.dormeno.client.app.OrderEvaluationActivity;
import com.dormeno.client.app.OrderStatementActivity;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 14: the statement of a finished service; a network error is no success (also at login). */
public class StatementTest extends AppTest {

	/** Taps a time field and sets its date-time picker to 2030-01-03 at the given time. */
	static void pick(Activity screen, int field, int hour, int minute) {
		tap(screen, field);
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2030, 0, 3);
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		confirm();
	}

	private static void submit(Activity screen) {
		tap(screen, R.id.submitOrderBt);
		confirm();
	}

	/** Waits until the task's progress dialog is gone: its onPostExecute has run. */
	private static void waitForTheTask() throws Exception {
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
			assertEquals(120, order.statement.salary);
			assertEquals(1, order.statement.salaryUnit);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
			assertEquals(format.parse("203001030900").getTime(), order.statement.startTime);
			assertEquals(format.parse("203001031100").getTime(), order.statement.endTime);
		}
	}

	@Test
	public void unreachableServerShowsTheErrorAndTheScreenStays() throws Exception {
		OrderStatementActivity statement = open();
		prefs().setLoginState(false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		server.stop();
		type(statement, R.id.orderInfoTotalConsumption, "120");
		pick(statement, R.id.orderInfoBeginTime, 9, 0);
		pick(statement, R.id.orderInfoEndTime, 11, 0);
		submit(statement);
		waitForTheTask();
		assertEquals(app().getString(R.string.net_fail_http_error), toast());
		assertEquals(null, shadowOf(statement).getNextStartedActivity());
		assertFalse(statement.isFinishing());
		synchronized (server) {
			assertEquals(null, server.orders.get("3001").statement);
		}

		ShadowToast.reset();
		LoginTest.login(login, "13900000001", "123456");
		waitForTheTask();
		assertEquals(app().getString(R.string.net_fail_http_error), toast());
		assertFalse(login.isFinishing());
		assertFalse(prefs().getLoginState());
	}

	@Test
	public void emptyFieldsAndTooShortWorkAreRefused() throws Exception {
		OrderStatementActivity statement = open();
		submit(statement);
		assertEquals(app().getString(R.string.totalConsumptionNullTip), toast());
		type(statement, R.id.orderInfoTotalConsumption, "120");
		submit(statement);
		assertEquals(app().getString(R.string.orderInfoBeginTimeNullTip), toast());
		pick(statement, R.id.orderInfoBeginTime, 9, 0);
		submit(statement);
		assertEquals(app().getString(R.string.orderInfoEndTimeNullTip), toast());
		pick(statement, R.id.orderInfoEndTime, 10, 59);
		submit(statement);
		assertEquals(app().getString(R.string.beginEndTimeErrorTip), toast());
		idle();
		assertEquals(null, shadowOf(statement).getNextStartedActivity());
		synchronized (server) {
			assertEquals(null, server.orders.get("3001").statement);
		}
	}
}
