/*
 * Drives the respond tab of MainActivity against the StubServer. request() puts open requests of
 * user 1 straight into the server's maps, and each test builds the activity only after that, so
 * the first load finds them. tab, page and rows then reach through the tab host, the fragment's
 * ViewPager and each page's list to read what the screen shows. waitForResponders polls because
 * the responder list fills in asynchronously. The tests cover page order, counts, time left, the
 * unread badge and notification, the fold-out panel with delete, the arrows of a page opened from
 * a notification, and the tips shown when logged out or with nothing open.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.db.ShoutInfoDB;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The respond tab shows my open requests, their responders, counts and notifications. */
public class RespondTest extends AppTest {
	/**
	 * A long value, so every offset built from it, such as 25 * 60 * MINUTE, is computed in long
	 * arithmetic.
	 */
	static final long MINUTE = 60 * 1000L;

	/** An open request of user 1, published at addTime, that these workers answered. */
	static StubServer.ServiceRequest request(String id, int catId, String door, long addTime, String... workers)
			throws Exception {
		StubServer.ServiceRequest r = new StubServer.ServiceRequest();
		r.requestId = id;
		r.userId = "1";
		r.catId = catId;
		// The door time is given as yyyyMMddHHmm and parsed in the default time zone, so
		// "203007081400" comes back on screen as "07-08 14:00".
		r.serviceDate = new SimpleDateFormat("yyyyMMddHHmm").parse(door).getTime();
		r.addTime = addTime;
		r.description = "带工具";
		r.addressId = "a" + id;
		r.addressDetail = "北京市东城区东长安街1号";
		// The workers become the request's responders; three workers for 2002 give the "3位" texts
		// asserted below.
		r.workerIds.addAll(Arrays.asList(workers));
		// The server is also touched by its request threads, so both maps are changed under its
		// lock, as every other read of them in these tests is.
		synchronized (server) {
			server.addresses.put(r.addressId, r.addressDetail);
			server.requests.put(id, r);
		}
		return r;
	}

	/** Taps the tab's indicator and returns the tab's fragment. */
	static Fragment tab(MainActivity main, int index, String tag) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Clicking the indicator view goes through the tab widget as a tap would, and idle() lets
		// the resulting fragment switch run before the lookup.
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		return shown(main, tag);
	}

	static Fragment shown(MainActivity main, String tag) {
		// Tab fragments live in the child fragment manager of the fragment tagged mainFragment,
		// not in the activity's own manager.
		Fragment mainFragment = main.getSupportFragmentManager().findFragmentByTag("mainFragment");
		return mainFragment.getChildFragmentManager().findFragmentByTag(tag);
	}

	/** The page of the i-th request (pages are kept by the adapter), or null before they load. */
	static View page(View respond, int i) {
		ViewPager pager = (ViewPager) respond.findViewById(R.id.shoutViewpaper);
		// While the pager has no adapter, the requests have not loaded yet; index i must be below
		// the adapter's count.
		return pager.getAdapter() == null ? null : (View) pager.getAdapter().instantiateItem(pager, i);
	}

	/** Waits until the request's page lists its responders (the fragment polls 1 s after loading). */
	static void waitForResponders(final View respond, final int i) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The page is looked up again on every poll, because the pager gets its adapter
				// only when the requests load; the list turning VISIBLE then marks the responders
				// as shown.
				return page(respond, i) != null && rows(page(respond, i)).getVisibility() == View.VISIBLE;
			}
		});
	}

	static ListView rows(View page) {
		return (ListView) page.findViewById(R.id.respond_pull_refresh_list);
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void requestsResponsesCountsAndNotification() throws Exception {
		login();
		// Ages are offsets from now, so the time-left texts do not depend on when the test runs.
		long now = System.currentTimeMillis();
		// 2001 is 25 hours old; further down its page is expected to read 即将失效.
		request("2001", 2, "203005060930", now - 25 * 60 * MINUTE, "129");
		// 2002 is 89.5 minutes old, and the expected 22小时30分钟 fits a 24-hour life shown without
		// seconds: 24 h − 1 h 29 m 30 s = 22 h 30 m 30 s. The spare half minute keeps the text
		// from dropping to 29 minutes while the test runs.
		request("2002", 1, "203007081400", now - 90 * MINUTE + 30000, "101", "102", "103");
		// Built after seeding, so the first load already finds both requests.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		final View respond = tab(main, 2, "respondFragment").getView();
		waitForResponders(respond, 0);
		// Newest request first: "1/2", its date and category, notified workers, time left.
		assertEquals("1/2", text(respond, R.id.shoutNum));
		// 2002 has catId 1, shown as 保洁, and the title takes the door time as MM-dd HH:mm.
		assertEquals("07-08 14:00 保洁", text(respond, R.id.shoutTitle));
		View first = page(respond, 0);
		assertEquals("已通知附近3位服务人员", text(first, R.id.respondWaitingNumWorkerTv1));
		assertEquals("距失效还有22小时30分钟", text(first, R.id.respondWaitingTimeEndTv));
		// The same time left appears both on the page and in the tab's header.
		assertEquals("距失效还有22小时30分钟", text(respond, R.id.txOverTime));
		assertEquals("共有3位服务人员响应了您的需求", text(first, R.id.respondViewTipTv));
		ListView list = rows(first);
		// The list has a header, so the responders' own count comes from the wrapped adapter, and
		// positions in the outer adapter start at 1: position 1 is the first responder and 3 is
		// the last.
		assertEquals(3, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("黄桂兰", text(list.getAdapter().getView(1, null, list), R.id.info_name));
		assertEquals("宋春花", text(list.getAdapter().getView(3, null, list), R.id.info_name));
		// Its 3 new responses show on the title and are read; the other request's 1 is on the badge.
		assertEquals("3", text(respond, R.id.shoutTitleNum));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The badge sits in the indicator of tab 2, the respond tab.
		View badge = tabs.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabNum);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", text(badge, R.id.tabNum));
		// Opens the app's own table of requests, which the tab updates, to read the counters it
		// kept.
		ShoutInfoDB db = new ShoutInfoDB(app());
		// Showing 2002 reset its new-response count to 0 while its total stays 3; 2001, not yet
		// shown, still counts 1.
		assertEquals(0, db.getShoutInfoByRequestId("2002").newResponseCount);
		assertEquals(3, db.getShoutInfoByRequestId("2002").responseCount);
		assertEquals(1, db.getShoutInfoByRequestId("2001").newResponseCount);

		// Only the unread request keeps a notification; its tap opens that request.
		int id = db.getShoutInfoByRequestId("2001").id;
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		Notification noti = shadowOf(notifications()).getNotification(id);
		// The ticker joins the door time, 保姆 for catId 2, and the unread count.
		assertEquals("05-06 09:30 保姆 有1条新响应", noti.tickerText.toString());
		// The shadow gives back the intent the pending intent wraps, so the tap can be replayed.
		Intent tap = shadowOf(noti.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// MainActivity is singleTask: the running screen gets the intent.
		controller.pause().newIntent(tap).resume();
		idle();
		// The intent selects the notified request, page 2 of 2. Showing it clears its unread
		// count, which hides the badge.
		assertEquals("2/2", text(respond, R.id.shoutNum));
		assertEquals("05-06 09:30 保姆", text(respond, R.id.shoutTitle));
		assertEquals("即将失效", text(page(respond, 1), R.id.respondWaitingTimeEndTv));
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertEquals(0, db.getShoutInfoByRequestId("2001").newResponseCount);
		// The left arrow steps back one page, to 2002.
		respond.findViewById(R.id.shoutleftImg).performClick();
		assertEquals("1/2", text(respond, R.id.shoutNum));

		// The arrow unfolds the request panel and folds it again.
		View arrow = respond.findViewById(R.id.shoutInfoArrow);
		final View panel = respond.findViewById(R.id.shoutInfoLayout);
		// Unfolded, the panel shows the current request as seeded: category, full door time,
		// address detail and description.
		arrow.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("保洁", text(panel, R.id.serviceTypeChoice));
		assertEquals("2030-07-08 14:00", text(panel, R.id.doorTimeChoice));
		assertEquals("北京市东城区东长安街1号", text(panel, R.id.txServiceAddrChoice));
		assertEquals("带工具", text(panel, R.id.txOtherRequirementsChoice));
		arrow.performClick();
		// Folding is polled for rather than asserted at once, because the panel does not reach
		// GONE in the same step as the click.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return panel.getVisibility() == View.GONE;
			}
		});

		// Delete ends the shown request on the server; the tab reloads with the other one.
		arrow.performClick();
		panel.findViewById(R.id.delShoutBt).performClick();
		waitForToast(R.string.delRequestMsg);
		synchronized (server) {
			assertTrue(server.requests.get("2002").terminated);
		}
		// The reload is asynchronous; the count reaching 1/1 shows that the list was fetched again
		// without 2002.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(respond, R.id.shoutNum).equals("1/1");
			}
		});
		assertEquals("05-06 09:30 保姆", text(respond, R.id.shoutTitle));
		// The remaining request's responders load on the new page 0.
		waitForResponders(respond, 0);
	}

	@Test
	public void notifiedLastPageShowsItsTitleAndArrows() throws Exception {
		login();
		long now = System.currentTimeMillis();
		// 2002 is newer, so it comes first, and the notified 2001 is the last page, 2 of 2.
		request("2001", 2, "203005060930", now - 120 * MINUTE, "129");
		request("2002", 1, "203007081400", now - 60 * MINUTE, "101");
		// An intent naming request 2001 with the noti extra starts the activity directly, as a
		// notification tap would.
		Intent noti = new Intent(app(), MainActivity.class).putExtra("noti", "1").putExtra("requestId", "2001");
		View respond = shown(Robolectric.buildActivity(MainActivity.class, noti).setup().get(), "respondFragment")
				.getView();
		waitForResponders(respond, 1);
		// On the last page the left arrow shows and the right one is GONE.
		assertEquals(View.VISIBLE, respond.findViewById(R.id.shoutleftImg).getVisibility());
		assertEquals(View.GONE, respond.findViewById(R.id.shoutRightImg).getVisibility());
		// The next frame lays the title bar out without the right arrow.
		View bar = respond.findViewById(R.id.shoutTitleLayout);
		// The bar is measured exactly at its current size; widths of 0 afterwards would mean the
		// number and title lost their room when the right arrow went.
		bar.measure(View.MeasureSpec.makeMeasureSpec(bar.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(bar.getHeight(), View.MeasureSpec.EXACTLY));
		bar.layout(bar.getLeft(), bar.getTop(), bar.getRight(), bar.getBottom());
		assertEquals("2/2", text(respond, R.id.shoutNum));
		assertEquals("05-06 09:30 保姆", text(respond, R.id.shoutTitle));
		assertTrue(respond.findViewById(R.id.shoutNum).getWidth() > 0);
		assertTrue(respond.findViewById(R.id.shoutTitle).getWidth() > 0);
	}

	@Test
	public void loginTipThenNoRequestTip() throws Exception {
		// No login() here, so the tab starts logged out.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final View respond = tab(controller.get(), 2, "respondFragment").getView();
		assertEquals(View.VISIBLE, respond.findViewById(R.id.noShoutTextLayout).getVisibility());
		assertEquals(app().getString(R.string.nologintip), text(respond, R.id.noShoutText));
		// Logged out, the pager is INVISIBLE, not GONE, while the tip layout shows.
		assertEquals(View.INVISIBLE, respond.findViewById(R.id.shoutViewpaper).getVisibility());

		// Logged in (as LoginActivity leaves it) with no open request: the layout's own texts.
		login();
		// Sets the flag the tab checks to load again; the pause and resume then play out a return
		// from the login screen.
		app().setNeedLoadResponse(true);
		controller.pause().resume();
		waitUntil(() -> text(respond, R.id.noShoutText).equals(app().getString(R.string.noShoutTip)));
		assertEquals(app().getString(R.string.noShoutTipStr), text(respond, R.id.noShoutTipText));
	}
}
