/*
 * Tests posting a service request from the shout tab, tab 1. categoriesLoaded puts the server's
 * categories into the application, shoutTab waits until the address is filled in, and pickTime
 * drives the date-time dialog. The first test posts a full request and checks every field the
 * StubServer stored, then the later switch to the respond tab. The second checks the refusals for
 * a missing address, a missing time and a past time, and that a logged-out tab opens login.
 * mainOnTab, tab and click are also used by SettingsTest.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.dormeno.client.app.LoginActivity;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.types.Category;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Posting a request from the shout tab. */
public class ShoutTest extends AppTest {

	/** The server's categories in the application, as SplashActivity leaves them. */
	static void categoriesLoaded() throws Exception {
		List<Category> list = new ArrayList<Category>();
		// Only catId and catName are copied into each Category.
		for (JSONObject json : server.categories.values()) {
			Category c = new Category();
			c.catId = json.getInt("catId");
			c.catName = json.getString("catName");
			list.add(c);
		}
		app().setCategories(list);
	}

	static TabHost tabs(MainActivity main) {
		return (TabHost) main.findViewById(android.R.id.tabhost);
	}

	static MainActivity mainOnTab(int tab) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setCurrentTab switches tabs directly, and idle lets that tab's fragment attach.
		tabs(main).setCurrentTab(tab);
		idle();
		return main;
	}

	static Fragment tab(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag("mainFragment").getChildFragmentManager()
				.findFragmentByTag(tag);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	static View shoutTab() throws Exception {
		final View shout = tab(mainOnTab(1), "shoutFragment").getView();
		// The address is filled in asynchronously, so the tab is returned only once it is
		// non-empty.
		waitUntil(() -> text(shout, R.id.txServiceAddrChoice).length() > 0);
		return shout;
	}

	/** Picks a door time in the date-time dialog, years from now; returns it as yyyyMMddHHmm. */
	private static String pickTime(View shout, int years) {
		click(shout, R.id.doorTimeChoice);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The year is offset from the current one, so a positive years gives a future door time
		// and a negative one a past time. The day and time stay 03-08 09:30, so year Y returns
		// "Y03080930".
		int year = Calendar.getInstance().get(Calendar.YEAR) + years;
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, Calendar.MARCH, 8);
		((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentHour(9);
		((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentMinute(30);
		confirm();
		idle();
		return year + "03080930";
	}

	@Test
	public void postsTheRequestThenShowsResponses() throws Exception {
		login();
		// The stored fix; the server receives it scaled by 10^4 as integers: 39.9087 becomes
		// 399087 and 116.3975 becomes 1163975.
		prefs().setLatitude(39.9087);
		prefs().setLongitude(116.3975);
		categoriesLoaded();
		View shout = shoutTab();
		MainActivity main = (MainActivity) shout.getContext();
		// The defaults are the address of the stored fix and the category 保洁.
		assertEquals("北京市东城区东长安街", text(shout, R.id.txServiceAddrChoice));
		assertEquals("保洁", text(shout, R.id.serviceTypeChoice));

		click(shout, R.id.serviceTypeChoice);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The category list is the first child of the dialog's body.
		ListView rows = (ListView) ((ViewGroup) dialog.findViewById(R.id.bodyVG)).getChildAt(0);
		// Clicking row 1 (保姆) closes the dialog and stores service type 1, while the server later
		// gets catId 2.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("保姆", text(shout, R.id.serviceTypeChoice));
		assertEquals(1, prefs().getServiceType());

		String time = pickTime(shout, 1);
		assertEquals(time.substring(0, 4) + "-03-08 09:30", text(shout, R.id.doorTimeChoice));
		type(main, R.id.otherRequirementsEt, "带上吸尘器");
		click(shout, R.id.shoutBt);
		waitForToast(R.string.publishShoutInfoSuccessDlgTip);
		synchronized (server) {
			assertEquals(1, server.requests.size());
			StubServer.ServiceRequest r = server.requests.values().iterator().next();
			assertEquals("1", r.userId);
			assertEquals("13900000001", r.mobile);
			assertEquals(2, r.catId);
			assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse(time).getTime(), r.serviceDate);
			assertEquals("北京市东城区东长安街", r.addressDetail);
			assertEquals("带上吸尘器", r.description);
			assertEquals(399087, r.lat);
			assertEquals(1163975, r.lon);
			// The district of the location fix the near tab got, 东城区.
			assertEquals("110101", r.locationId);
		}
		// After success the door time is cleared. The tab is still 1 here and changes to the
		// respond tab only later.
		assertEquals("", text(shout, R.id.doorTimeChoice));
		assertEquals(1, tabs(main).getCurrentTab());
		waitUntil(() -> tabs(main).getCurrentTab() == 2);
	}

	@Test
	public void loginFirstAndNoTimeOrAddressIsNotSent() throws Exception {
		categoriesLoaded();
		// Logging in reopens the main screen on this tab, here before any location fix: no address.
		login();
		Intent fromLogin = new Intent(app(), MainActivity.class).putExtra("from", "shout").putExtra("callWorker", 1);
		// Built with the extras of that return; the tab lookup below relies on them opening the
		// shout tab.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, fromLogin).setup().get();
		View shout = tab(main, "shoutFragment").getView();
		// With no fix yet the address is empty.
		assertEquals("", text(shout, R.id.txServiceAddrChoice));
		String time = pickTime(shout, 1);
		click(shout, R.id.shoutBt);
		// A time without an address is refused locally.
		assertEquals(app().getString(R.string.publishShoutInfoNoTimeOrAddressTip), toast());
		// A door time in the past is refused.
		pickTime(shout, -1);
		assertEquals(app().getString(R.string.timeErrorTip), toast());
		// The refused past time leaves the earlier pick in the field.
		assertEquals(time.substring(0, 4) + "-03-08 09:30", text(shout, R.id.doorTimeChoice));

		// Logged out, the tab opens the login screen.
		prefs().setLoginState(false);
		MainActivity other = mainOnTab(1);
		next(other, LoginActivity.class);
		// Logged in, with the address of the stored fix, but no time.
		login();
		// The same activity's shout fragment is read after login; its address now comes from the
		// stored fix.
		final View otherShout = tab(other, "shoutFragment").getView();
		waitUntil(() -> text(otherShout, R.id.txServiceAddrChoice).length() > 0);
		click(otherShout, R.id.shoutBt);
		assertEquals(app().getString(R.string.publishShoutInfoNoTimeOrAddressTip), toast());
		// Sleeping and then idling gives any send that had started time to reach the server before
		// the check that none did.
		Thread.sleep(300);
		idle();
		synchronized (server) {
			assertTrue(server.requests.isEmpty());
		}
	}
}
