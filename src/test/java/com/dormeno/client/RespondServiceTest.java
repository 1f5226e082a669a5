/*
 * Tests RespondService, which checks the stub server for responses to the user's requests.
 * runService() handles one intent synchronously, after which ShoutInfoDB rows and notifications
 * can be read. The tests also check the database's 24-hour window and that MainActivity schedules
 * the service with an alarm while the respond tab is not polling.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.db.ShoutInfoDB;
import com.dormeno.client.types.ShoutInfo;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/** The background check of responses, and its schedule. */
public class RespondServiceTest extends AppTest {

	private static void runService() {
		// handleIntent runs the service's work on the test thread, so its results are stored
		// before this returns.
		Robolectric.buildIntentService(RespondService.class, new Intent(app(), RespondService.class)).handleIntent();
	}

	@Test
	public void countsNewResponsesAndNotifiesThem() throws Exception {
		login();
		long now = System.currentTimeMillis();
		StubServer.ServiceRequest first = RespondTest.request("2001", 1, "203007081400", now, "101", "102");
		RespondTest.request("2002", 2, "203005060930", now, "129");
		runService();
		ShoutInfoDB db = new ShoutInfoDB(app());
		ShoutInfo row = db.getShoutInfoByRequestId("2001");
		assertEquals(2, row.responseCount);
		assertEquals(2, row.newResponseCount);
		// One notification for each request that has responses, 2001 and 2002.
		assertEquals(2, shadowOf(RespondTest.notifications()).getAllNotifications().size());

		// One more worker answers: the unread count grows by one.
		synchronized (server) {
			// Adding a worker id to the server's list, under its lock, simulates a new response.
			first.workerIds.add("103");
		}
		runService();
		row = db.getShoutInfoByRequestId("2001");
		assertEquals(3, row.responseCount);
		// The unread count grows from 2 to 3: the previous 2 unread plus the one new response.
		assertEquals(3, row.newResponseCount);
		// The notification id is the row's id, so the check updates the same notification instead
		// of adding another.
		Notification noti = shadowOf(RespondTest.notifications()).getNotification(row.id);
		assertEquals("07-08 14:00 保洁 有3条新响应", noti.tickerText.toString());

		// Its tap opens the app on the respond tab, on that request's page, and reads it.
		Intent tap = shadowOf(noti.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		idle();
		View respond = RespondTest.shown(main, "respondFragment").getView();
		RespondTest.waitForResponders(respond, 1);
		// Page index 1 is shown as 2 of 2 pages.
		assertEquals("2/2", text(respond, R.id.shoutNum));
		assertEquals("07-08 14:00 保洁", text(respond, R.id.shoutTitle));
		// Showing that request's page resets its unread count and cancels its notification.
		assertEquals(0, db.getShoutInfoByRequestId("2001").newResponseCount);
		assertEquals(null, shadowOf(RespondTest.notifications()).getNotification(row.id));
	}

	@Test
	public void shoutTableKeepsTheLast24Hours() {
		ShoutInfoDB db = new ShoutInfoDB(app());
		long now = System.currentTimeMillis();
		for (String id : new String[] { "2001", "2002" }) {
			ShoutInfo info = new ShoutInfo();
			info.requestId = id;
			info.serviceAddr = "北京市东城区东长安街1号";
			// One row is 23 hours old, inside the window, and the other 25 hours old, outside it.
			info.logdate = new Date(now - (id.equals("2001") ? 23 : 25) * 3600 * 1000L);
			db.insertShoutInfo(info);
		}
		// Rows are stored without the user's mobile ("0").
		List<ShoutInfo> open = db.getAllEffectiveShoutInfo("0");
		assertEquals(1, open.size());
		assertEquals("2001", open.get(0).requestId);
	}

	@Test
	public void scheduledUntilTheRespondTabPolls() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// An interval of 3 × 60 × 1000 = 180000 ms, which is three minutes.
		assertEquals(3 * 60 * 1000, alarm.interval);
		assertEquals(RespondService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		RespondTest.tab(controller.get(), 2, "respondFragment");
		// Opening the respond tab cancels the alarm.
		assertEquals(0, alarms.getScheduledAlarms().size());

		// Leaving the app hands the check back to the service.
		controller.get().finish();
		// Destroying the activity brings the alarm back.
		controller.pause().stop().destroy();
		assertEquals(1, alarms.getScheduledAlarms().size());
	}
}
