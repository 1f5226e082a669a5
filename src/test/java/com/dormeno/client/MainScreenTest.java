/*
 * Tests MainActivity as the splash would leave it, with categories already loaded. It covers the
 * icon and fragment of each bottom tab, the sliding category menu and how it reloads the Near
 * list, the mark on the chosen row while rows are recycled, errors arriving after the screen is
 * destroyed, Back, and the tab chosen by intent extras. The static helpers open, tab, nearList and
 * tip are reused by NearTest and the other test classes.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.fragment.CatagoryListFragment;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.Category;
import com.dormeno.client.types.Group;
import com.dormeno.client.view.pullrefresyview.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's tabs, the category menu, Back, and the tab asked for by the intent. */
public class MainScreenTest extends AppTest {
	/**
	 * ON, OFF and TAGS are parallel arrays indexed by tab position 0 to 4.
	 */
	private static final int[] ON = { R.drawable.near, R.drawable.shout, R.drawable.respond, R.drawable.order,
			R.drawable.setting };
	private static final int[] OFF = { R.drawable.near_normal, R.drawable.shout_normal, R.drawable.respond_normal,
			R.drawable.order_normal, R.drawable.setting_normal };
	private static final String[] TAGS = { "nearFragment", "shoutFragment", "respondFragment", "orderFragment",
			"settingFragment" };

	/** MainActivity as the splash leaves the app: the categories loaded. */
	static ActivityController<MainActivity> open(Intent intent) throws Exception {
		// Loaded only when absent, so a test that set its own categories keeps them. The call is a
		// synchronous request to the server.
		if (app().getCategories() == null) {
			app().setCategories(Gongli7HttpApiV1.getCategories(app()));
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Runs the work posted during setup, such as the first fragment transactions.
		idle();
		return controller;
	}

	static ActivityController<MainActivity> open() throws Exception {
		return open(new Intent(app(), MainActivity.class));
	}

	static Fragment tab(MainActivity main, String tag) {
		// The tab fragments are children of the fragment tagged mainFragment, so its child manager
		// must be searched.
		return main.getSupportFragmentManager().findFragmentByTag("mainFragment").getChildFragmentManager()
				.findFragmentByTag(tag);
	}

	static ListView nearList(MainActivity main) {
		return ((PullToRefreshListView) tab(main, "nearFragment").getView().findViewById(R.id.near_pull_refresh_list))
				.getRefreshableView();
	}

	/** The Near list's header, the tip "category + total". */
	static String tip(MainActivity main) {
		ListView list = nearList(main);
		// Position 0 of the adapter is the header, a TextView.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	private static void assertSelected(MainActivity main, int selected) {
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(selected, host.getCurrentTab());
		for (int i = 0; i < ON.length; i++) {
			// getCreatedFromResId gives the drawable resource each tab icon was built from.
			int icon = shadowOf(host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabImage).getBackground())
					.getCreatedFromResId();
			assertEquals("tab " + i, i == selected ? ON[i] : OFF[i], icon);
		}
		assertNotNull(tab(main, TAGS[selected]));
	}

	@Test
	public void tabsShowTheSelectedIconAndScreen() throws Exception {
		login();
		MainActivity main = open().get();
		assertSelected(main, 0);
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab 0 starts selected, so clicking from 4 down to 0 makes every click a change of tab.
		for (int i = ON.length - 1; i >= 0; i--) {
			host.getTabWidget().getChildTabViewAt(i).performClick();
			idle();
			assertSelected(main, i);
		}
	}

	@Test
	public void categoryMenuReloadsTheNearList() throws Exception {
		MainActivity main = open().get();
		// The default category with its server total of 25.
		waitUntil(() -> tip(main).equals("附近的保洁共25位"));

		tap(main, R.id.catagory_icon);
		idle();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		ListView menu = ((CatagoryListFragment) main.getSupportFragmentManager().findFragmentByTag("catagoryFragment"))
				.getListView();
		// The title row and the category rows below it.
		assertEquals(5, menu.getChildCount());
		assertEquals(app().getString(R.string.catagorylisttitle), text(menu.getChildAt(0), R.id.row_title));
		assertEquals("保姆", text(menu.getChildAt(2), R.id.row_title));

		// Position 2 is 保姆; the menu closes and the tip reloads to its total of 6.
		shadowOf(menu).performItemClick(2);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		waitUntil(() -> tip(main).equals("附近的保姆共6位"));
	}

	/** Opens the category menu and scrolls it to the row at that position. */
	private static ListView menuAt(MainActivity main, int position) throws Exception {
		tap(main, R.id.catagory_icon);
		ListView menu = ((CatagoryListFragment) main.getSupportFragmentManager().findFragmentByTag("catagoryFragment"))
				.getListView();
		scroll(menu, position);
		return menu;
	}

	/** Row by row, as a finger scrolls: the rows that leave the screen serve those that come in. */
	private static void scroll(ListView menu, int position) throws Exception {
		waitUntil(() -> menu.getChildCount() > 0);
		while (menu.getFirstVisiblePosition() != position) {
			// One step toward the target. From 0 toward 20 it goes 1, 2 and so on up to 20. next
			// is declared inside the loop so each lambda captures its own value.
			int next = menu.getFirstVisiblePosition() + (position > menu.getFirstVisiblePosition() ? 1 : -1);
			menu.setSelection(next);
			waitUntil(() -> menu.getFirstVisiblePosition() == next);
		}
	}

	/** Row 0 is the title; of the category rows on the screen only the chosen one is marked. */
	private static void assertMarked(ListView menu, int chosen) {
		for (int i = 0; i < menu.getChildCount(); i++) {
			int position = menu.getFirstVisiblePosition() + i;
			View mark = menu.getChildAt(i).findViewById(R.id.row_checked);
			if (position == 0) {
				assertNull(mark);
			} else {
				assertNotNull("row " + position, mark);
				assertEquals("row " + position, position == chosen ? View.VISIBLE : View.INVISIBLE, mark.getVisibility());
			}
		}
	}

	@Test
	public void longCategoryMenuMarksTheChosenRowOnly() throws Exception {
		// Forty categories make the menu longer than the screen, so rows are recycled as it
		// scrolls.
		Group<Category> many = new Group<Category>();
		for (int i = 1; i <= 40; i++) {
			Category c = new Category();
			c.catId = i;
			c.catName = "类" + i;
			many.add(c);
		}
		app().setCategories(many);
		MainActivity main = open().get();
		ListView menu = menuAt(main, 20);
		// Category 1 is chosen at first, so none of the rows from position 20 on may carry a mark
		// left over from a recycled row.
		assertMarked(menu, 1);
		// The child at index 2 is position 22 while 20 is first on screen.
		menu.performItemClick(menu.getChildAt(2), 22, 22);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertMarked(menuAt(main, 0), 22);
		// menu is the same ListView, now scrolled to the top, so child 3 is position 3.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		assertMarked(menuAt(main, 0), 3);
		scroll(menu, 20);
		assertMarked(menu, 3);
	}

	@Test
	public void failuresAfterLeavingAreNotShown() throws Exception {
		login();
		ActivityController<MainActivity> controller = open();
		MainActivity main = controller.get();
		// 22 is the header, 20 workers and the footer.
		waitUntil(() -> nearList(main).getAdapter().getCount() == 22);
		OrderFragmentTest.openOrders(main, 2);
		// A null active network means offline, so both reloads below fail at once.
		shadowOf(app().getConnectivityManager()).setActiveNetworkInfo(null);
		// The orders and the Near list load again and fail at once; the errors wait on the main
		// thread while the user leaves.
		NearTest.pullDown(OrderFragmentTest.orderList(main));
		main.refreshCatagoryData(app().getCategories().get(1));
		// Gives the failing requests time to post their errors before the screen is destroyed.
		Thread.sleep(500);
		controller.pause().stop().destroy();
		// The waiting errors run after destroy; the test passes if nothing throws.
		idle();
	}

	@Test
	public void backClosesTheMenuThenAsksToExit() throws Exception {
		MainActivity main = open().get();
		main.toggle();
		// The first Back only closes the open menu: no dialog, no finish.
		main.onBackPressed();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		// The second Back shows the exit dialog, and confirming it finishes the activity.
		confirm();
		assertTrue(main.isFinishing());
	}

	@Test
	public void intentExtrasChooseTheTab() throws Exception {
		login();
		// These notification extras select tab 2.
		Intent noti = new Intent(app(), MainActivity.class).putExtra("noti", "1").putExtra("requestId", "1001");
		assertSelected(open(noti).get(), 2);

		// singleTask: the worker page's "call worker" reaches the running screen as a new intent.
		ActivityController<MainActivity> running = open();
		// A pause, new intent and resume is how a singleTask activity already running receives an
		// intent.
		running.pause().newIntent(new Intent(app(), MainActivity.class).putExtra("from", "workerInfo")
				.putExtra("callWorker", 1)).resume();
		idle();
		assertSelected(running.get(), 1);

		// The user picks another tab; a return (a worker page closes) keeps it.
		((TabHost) running.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		// A pause and resume with no new intent must leave the user's tab as it is.
		running.pause().resume();
		idle();
		assertSelected(running.get(), 3);
	}
}
