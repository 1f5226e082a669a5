/*
 * Exercises the Near tab. The location fix loads 20 workers (the header tip, the rows, headshots
 * and badges are checked); reaching the end loads page 2 and then reports the last worker;
 * pull-down refreshes back to page 1. Further tests cover a failed page being retried, the last
 * page arriving after the screen is destroyed, map markers and their info window, and the
 * no-network text. Scrolling is simulated by setSelection plus a direct call to the scroll
 * listener, and pulling by synthetic touch events.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.maps.model.Marker;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.WorkerInfoActivity;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.view.pullrefresyview.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The workers near me, as a list and on the map. */
public class NearTest extends AppTest {

	/** The Near tab once the location fix has loaded the first page. */
	static MainActivity nearLoaded() throws Exception {
		MainActivity main = MainScreenTest.open().get();
		ListView list = MainScreenTest.nearList(main);
		waitUntil(() -> list.getAdapter().getCount() == 22); // header + 20 workers + footer
		return main;
	}

	private static View row(ListView list, int i) {
		// Skips the header rows so that i is the worker's index.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static int rows(ListView list) {
		// The wrapped adapter counts the workers only, without the header and footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The user flings to the footer: the list is laid out at its end and reports the stop. */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		idle();
		// setSelection reports no scroll state, so the listener is told of the stop directly, as
		// it would be after a fling.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger drags the list's top down far and lifts. */
	static void pullDown(PullToRefreshListView view) {
		// All events share one down time and come 50 ms apart. The move to y 60 starts the drag,
		// the move to 900 pulls far past the refresh threshold, and the up releases there.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { 10, 60, 900, 900 };
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
		}
	}

	@Test
	public void fixLoadsTheNearestWorkersPageByPage() throws Exception {
		MainActivity main = nearLoaded();
		ListView list = MainScreenTest.nearList(main);
		// The fix's coordinates are stored in the preferences.
		assertEquals(39.9087, prefs().getLatitude(), 1e-9);
		assertEquals(116.3975, prefs().getLongitude(), 1e-9);
		assertEquals("附近的保洁共25位", MainScreenTest.tip(main));

		View first = row(list, 0); // worker 101: headshot h01, an ID card
		assertEquals("黄桂兰", text(first, R.id.info_name));
		assertEquals("女", text(first, R.id.info_sex));
		assertEquals("28岁", text(first, R.id.info_age));
		assertEquals(1, ((ViewGroup) first.findViewById(R.id.user_sign_list)).getChildCount());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.info_icon_rz).getVisibility());
		ImageView head = (ImageView) first.findViewById(R.id.info_icon);
		// The exact class BitmapDrawable means the downloaded headshot has replaced the
		// placeholder subclass.
		waitUntil(() -> head.getDrawable().getClass() == BitmapDrawable.class);
		View third = row(list, 2); // worker 103: no headshot, ID card, insurance, health card
		assertEquals(3, ((ViewGroup) third.findViewById(R.id.user_sign_list)).getChildCount());
		assertEquals(View.VISIBLE, third.findViewById(R.id.info_icon_rz).getVisibility());
		assertEquals(R.drawable.info_icon_default,
				shadowOf(((ImageView) third.findViewById(R.id.info_icon)).getDrawable()).getCreatedFromResId());

		// The end of the list loads page 2 (the last 5); the end after it finds nothing more.
		scrollToEnd(list);
		// Page 2 adds the last 5: 20 + 5 = 25.
		waitUntil(() -> rows(list) == 25);
		assertEquals("宋春花", text(row(list, 2), R.id.info_name));
		scrollToEnd(list);
		// Asking past the last page adds nothing; only the last-worker toast shows.
		waitForToast(R.string.last_worker);
		assertEquals(25, rows(list));

		// Pull-down refresh shows page 1 again.
		list.setSelection(0);
		idle();
		PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.near_pull_refresh_list);
		pullDown(pull);
		assertTrue(pull.isRefreshing());
		// The refresh replaces the list with page 1 only.
		waitUntil(() -> !pull.isRefreshing() && rows(list) == 20);
		// Paging starts over after the refresh: the end loads page 2 again.
		scrollToEnd(list);
		waitUntil(() -> rows(list) == 25);
	}

	@Test
	public void aPageThatFailedIsAskedForAgain() throws Exception {
		MainActivity main = nearLoaded();
		ListView list = MainScreenTest.nearList(main);
		// The footer is the last position, fetched before the failure so its visibility can be
		// watched.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		ConnectivityManager cm = app().getConnectivityManager();
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		scrollToEnd(list);
		waitForToast(R.string.no_net_error);
		// After the failure the footer hides and the 20 rows stay.
		waitUntil(() -> footer.getVisibility() == View.GONE);
		assertEquals(20, rows(list));
		// Back online, the end of the list brings page 2.
		shadowOf(cm).setActiveNetworkInfo(online);
		scrollToEnd(list);
		waitUntil(() -> rows(list) == 25);
	}

	@Test
	public void theLastPageAfterLeavingShowsNothing() throws Exception {
		ActivityController<MainActivity> controller = MainScreenTest.open();
		ListView list = MainScreenTest.nearList(controller.get());
		waitUntil(() -> list.getAdapter().getCount() == 22);
		scrollToEnd(list);
		waitUntil(() -> rows(list) == 25);
		// The end once more asks past the last page; the answer waits on the main thread while
		// the user leaves.
		scrollToEnd(list);
		// Gives the empty answer time to arrive before the screen is destroyed; the test passes if
		// nothing throws.
		Thread.sleep(500);
		controller.pause().stop().destroy();
		idle();
	}

	@Test
	public void mapMarkersOpenTheWorker() throws Exception {
		MainActivity main = nearLoaded();
		// The right button switches to the map and marks itself on.
		tap(main, R.id.catagory_bt_right);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mapLayout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.listviewLayout).getVisibility());
		assertEquals(R.drawable.catagory_bt_right_on,
				shadowOf(main.findViewById(R.id.catagory_bt_right).getBackground()).getCreatedFromResId());

		ViewGroup map = (ViewGroup) main.findViewById(R.id.map);
		// One child per worker of page 1.
		assertEquals(20, map.getChildCount());
		View marker101 = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			// A marker's title is its worker's id.
			if ("101".equals(((Marker) map.getChildAt(i).getTag()).getTitle())) {
				marker101 = map.getChildAt(i);
			}
		}
		marker101.performClick();
		// The info window is added after the 20 markers, at index 20.
		View window = map.getChildAt(20);
		assertEquals("黄桂兰", text(window, R.id.custome_info_name));
		assertEquals("28岁", text(window, R.id.custome_info_age));
		window.performClick();
		WorkerInfoActivity info = next(main, WorkerInfoActivity.class);
		assertEquals("黄桂兰", text(info.getWindow().getDecorView(), R.id.worker_info_name));

		tap(main, R.id.catagory_bt_left);
		assertEquals(View.VISIBLE, main.findViewById(R.id.listviewLayout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.mapLayout).getVisibility());
	}

	@Test
	public void noNetworkTextOpensTheSettings() throws Exception {
		// Fetched before going offline, because MainScreenTest.open would otherwise try to load
		// them without a network.
		app().setCategories(Gongli7HttpApiV1.getCategories(app())); // loaded while online
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = MainScreenTest.open().get();
		View noNet = main.findViewById(R.id.noNetTextView);
		assertEquals(View.VISIBLE, noNet.getVisibility());
		waitForToast(R.string.no_net_error);
		noNet.performClick();
		// The text opens the system wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// Back online: the text goes away.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast makes the app check the connection again and hide the text.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.GONE, noNet.getVisibility());
	}
}
