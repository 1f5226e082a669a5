/*
 * Drives the address screen under Robolectric with a fixed stored position as the map centre and a
 * real CommonAddressDB. Each test saves entries, opens the screen and waits for the centre's name
 * and the laid-out rows. It then chooses a saved row, or the centre plus a detail text, and checks
 * the chosen coordinates in the preferences, the name cached under their MD5 key, and what was
 * saved. Delete mode is checked by ticking rows, including one scrolled off screen.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dormeno.client.app.AddressModifyActivity;
import com.dormeno.client.db.CommonAddressDB;
import com.dormeno.client.types.CommonAddress;
import com.dormeno.client.utils.MD5;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Choosing the service address; the saved addresses (CommonAddressDB). */
@Config(qualifiers = "w360dp-h800dp")
public class AddressTest extends AppTest {
	private CommonAddressDB db;

	@Before
	public void storedPosition() {
		prefs().setLatitude(39.9087);
		prefs().setLongitude(116.3975);
		db = new CommonAddressDB(app());
	}

	private boolean save(double lat, double lon, String address) {
		CommonAddress a = new CommonAddress();
		a.latitude = lat;
		a.longitude = lon;
		a.address = address;
		a.logdate = new Date();
		// Returns the insert result; inserting the same place and name a second time gives false.
		return db.insertCommonAddress(a);
	}

	/** Opens the screen and waits for the centre's address and the saved list. */
	private AddressModifyActivity open(final int saved) throws Exception {
		return open("北京市东城区东长安街", saved);
	}

	private AddressModifyActivity open(final String centre, final int saved) throws Exception {
		final AddressModifyActivity screen = Robolectric.buildActivity(AddressModifyActivity.class).setup().get();
		final ListView list = list(screen);
		// Waiting for both the adapter count and the child count makes sure the rows are laid out
		// before a test taps one.
		waitUntil(() -> LoginTest.text(screen, R.id.locationmarkeraddr).equals(centre)
				&& list.getAdapter().getCount() == saved && list.getChildCount() == saved);
		return screen;
	}

	private static ListView list(AddressModifyActivity screen) {
		return (ListView) screen.findViewById(R.id.addressList);
	}

	private static void tapRow(ListView list, int position) {
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	private void choose(AddressModifyActivity screen, String detail) {
		type(screen, R.id.detailedAddress_edittext, detail);
		tap(screen, R.id.addressModify_btn);
		assertTrue(screen.isFinishing());
	}

	private static String addressAt(double lat, double lon) {
		// The cache key is the MD5 of the two doubles joined by a colon, in Java's
		// double-to-string form.
		return prefs().getLocationAddr(MD5.hexdigest32(lat + ":" + lon));
	}

	@Test
	public void chosenAddressIsUsedAndSaved() throws Exception {
		save(39.9140, 116.4105, "北京市东城区王府井大街");
		AddressModifyActivity screen = open(1);
		tapRow(list(screen), 0);
		choose(screen, "8号");
		assertEquals(39.9140, prefs().getLastModifyAddrLatitude(), 0);
		assertEquals(116.4105, prefs().getLastModifyAddrLongitude(), 0);
		assertEquals("北京市东城区王府井大街8号", addressAt(39.9140, 116.4105));
		// Choosing a saved row with a detail saves the combined text as a new entry, so one entry
		// becomes two.
		assertEquals(2, db.getAllCommonAddress().size());

		// The map centre with detail text; then it shows that name and, chosen again, is not
		// saved twice.
		choose(open(2), "1号");
		// The first choice saved the centre with its detail as the third entry. Reopened, the
		// centre shows that combined name, and choosing it again with no detail saves nothing.
		choose(open("北京市东城区东长安街1号", 3), "");
		assertEquals(39.9087, prefs().getLastModifyAddrLatitude(), 0);
		assertEquals(116.3975, prefs().getLastModifyAddrLongitude(), 0);
		assertEquals("北京市东城区东长安街1号", addressAt(39.9087, 116.3975));
		List<CommonAddress> saved = db.getAllCommonAddress();
		assertEquals(3, saved.size());
		assertEquals("北京市东城区东长安街1号", saved.get(2).address);
		assertFalse(save(39.9087, 116.3975, "北京市东城区东长安街1号"));

		// Dragging the map about 0.06 degrees east names the new centre, which is chosen.
		final AddressModifyActivity dragged = open("北京市东城区东长安街1号", 3);
		View map = dragged.findViewById(R.id.map);
		// Down at x 100, then move and up at x 55, all at y 100: a horizontal drag to the left.
		for (int[] at : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 55 },
				{ MotionEvent.ACTION_UP, 55 } }) {
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, at[0], at[1], 100, 0));
		}
		waitUntil(() -> LoginTest.text(dragged, R.id.locationmarkeraddr).equals("北京市朝阳区建国门外大街"));
		choose(dragged, "");
		assertEquals(116.459, prefs().getLastModifyAddrLongitude(), 0.001);
		assertEquals("北京市朝阳区建国门外大街",
				addressAt(prefs().getLastModifyAddrLatitude(), prefs().getLastModifyAddrLongitude()));

		// The shout screen shows the chosen address.
		login();
		ShoutTest.categoriesLoaded();
		assertEquals("北京市朝阳区建国门外大街", text(ShoutTest.shoutTab(), R.id.txServiceAddrChoice));
	}

	@Test
	public void deleteModeDeletesTheTickedOnes() throws Exception {
		save(39.9140, 116.4105, "北京市东城区王府井大街");
		save(39.9120, 116.3740, "北京市西城区西单北大街");
		save(39.9335, 116.4545, "北京市朝阳区三里屯路");
		final AddressModifyActivity screen = open(3);
		final ListView list = list(screen);
		// The delete button toggles the mode: the first tap changes its label and switches to
		// multiple choice, and the second deletes the ticked rows and switches back to single
		// choice.
		tap(screen, R.id.deleteAddrBt);
		assertEquals(app().getString(R.string.deleteAddrOverStr), LoginTest.text(screen, R.id.deleteAddrBt));
		assertEquals(AbsListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
		tapRow(list, 0);
		tapRow(list, 2);
		tap(screen, R.id.deleteAddrBt);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("北京市西城区西单北大街", ((CommonAddress) list.getAdapter().getItem(0)).address);
		assertEquals(1, db.getAllCommonAddress().size());
		assertEquals(app().getString(R.string.deletebtText), LoginTest.text(screen, R.id.deleteAddrBt));
		assertEquals(AbsListView.CHOICE_MODE_SINGLE, list.getChoiceMode());

		// Deleting the last one empties the list.
		tap(screen, R.id.deleteAddrBt);
		tapRow(list, 0);
		tap(screen, R.id.deleteAddrBt);
		waitUntil(() -> list.getAdapter().getCount() == 0);
		assertEquals(app().getString(R.string.deletebtText), LoginTest.text(screen, R.id.deleteAddrBt));

		// A row ticked and then scrolled off the screen is deleted too.
		for (int i = 0; i < 12; i++) {
			// Latitudes differ by 0.001, so each of the twelve entries is a distinct place.
			save(39.90 + i / 1000.0, 116.40, "北京市东城区" + i + "号");
		}
		AddressModifyActivity many = Robolectric.buildActivity(AddressModifyActivity.class).setup().get();
		final ListView rows = list(many);
		waitUntil(() -> rows.getAdapter().getCount() == 12 && rows.getChildCount() > 0);
		tap(many, R.id.deleteAddrBt);
		tapRow(rows, 0);
		// With the fixed screen size, not all twelve rows fit, so scrolling to the last one moves
		// row 0 off screen while it stays ticked.
		rows.setSelection(11);
		waitUntil(() -> rows.getFirstVisiblePosition() > 0 && rows.getLastVisiblePosition() == 11);
		tapRow(rows, 11);
		tap(many, R.id.deleteAddrBt);
		waitUntil(() -> rows.getAdapter().getCount() == 10);
		List<CommonAddress> left = db.getAllCommonAddress();
		assertEquals(10, left.size());
		// Entries 0 and 11 are gone, and the rest come back in insertion order.
		assertEquals("北京市东城区1号", left.get(0).address);
		assertEquals("北京市东城区10号", left.get(9).address);
	}
}
