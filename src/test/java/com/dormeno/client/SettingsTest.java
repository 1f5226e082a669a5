/*
 * Exercises the settings tab, tab 4 of MainActivity, logged out and logged in. Each row's tap is
 * checked through the activity or intent it starts. The coupon field is checked through the
 * StubServer's coupon map and the toasts. Logout is checked through the dialog, the stored
 * preferences and the server's device token. settings() keeps the activity it builds in the static
 * main so the tests can read its started intents and type into its fields.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dormeno.client.app.AboutActivity;
import com.dormeno.client.app.FeedBackActivity;
import com.dormeno.client.app.LoginActivity;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.UserGuideActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab, and the about screen reached from it. */
public class SettingsTest extends AppTest {

	/**
	 * Set by settings() and shared, so each test calls settings() before anything else uses it.
	 */
	private static MainActivity main;

	private static View settings() {
		main = ShoutTest.mainOnTab(4);
		return ShoutTest.tab(main, "settingFragment").getView();
	}

	private static boolean shown(View root, int id) {
		// INVISIBLE and GONE both count as not shown.
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void loggedOutRowsOpenTheirScreens() throws Exception {
		View s = settings();
		assertTrue(shown(s, R.id.phoneLoginLayout));
		// Logged out, the phone, coupon and logout rows are all hidden.
		assertFalse(shown(s, R.id.phonelayout) || shown(s, R.id.couponlayout) || shown(s, R.id.login_out_btn));
		ShoutTest.click(s, R.id.phoneLoginLayout);
		next(main, LoginActivity.class);
		ShoutTest.click(s, R.id.feedbacklayout);
		next(main, FeedBackActivity.class);
		ShoutTest.click(s, R.id.helpLayout);
		next(main, UserGuideActivity.class);
		ShoutTest.click(s, R.id.evaluatelayout);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market", rate.getData().getScheme());
		assertEquals("details", rate.getData().getHost());

		ShoutTest.click(s, R.id.aboutlayout);
		AboutActivity about = next(main, AboutActivity.class);
		assertTrue(LoginTest.shows(about, R.string.aboutVersion));
		assertTrue(LoginTest.shows(about, R.string.aboutkefuTel));
		tap(about, R.id.back_icon);
		// The back icon finishes the about screen.
		assertTrue(about.isFinishing());
	}

	@Test
	public void loggedInBindsCouponsAndLogsOut() throws Exception {
		login();
		synchronized (server) {
			// Set by hand so that the last wait can show logout clearing it on the server.
			server.users.get("1").deviceToken = "device-1"; // as the login left it
		}
		View s = settings();
		assertTrue(shown(s, R.id.phonelayout) && shown(s, R.id.couponlayout) && shown(s, R.id.login_out_btn));
		assertFalse(shown(s, R.id.phoneLoginLayout));
		assertEquals("13900000001", text(s, R.id.settingPhone));

		// A blank code is refused on the device with a tip, before anything is sent.
		type(main, R.id.settingCoupon, " ");
		ShoutTest.click(s, R.id.submit);
		assertEquals(app().getString(R.string.couponnulltip), toast());
		type(main, R.id.settingCoupon, "NOSUCH");
		ShoutTest.click(s, R.id.submit);
		// The server's own message for an unknown code comes back as the toast.
		waitUntil(() -> toast().equals("优惠码不存在"));
		type(main, R.id.settingCoupon, "DM2015A1");
		ShoutTest.click(s, R.id.submit);
		waitForToast(R.string.couponSuccess);
		synchronized (server) {
			// Binding records user 1 on the coupon.
			assertEquals("1", server.coupons.get("DM2015A1").userId);
		}

		// Logout: cancel keeps the login, confirm ends it here and on the server.
		ShoutTest.click(s, R.id.login_out_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Tapping okbut closes the dialog and keeps the login, as the asserts show; it is
		// confirm() below that logs out.
		dialog.findViewById(R.id.okbut).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(prefs().getLoginState());
		ShoutTest.click(s, R.id.login_out_btn);
		confirm();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(prefs().getLoginState());
		// The cleared id and mobile read back as empty strings.
		assertEquals("", prefs().getUserId());
		assertEquals("", prefs().getUserMobile());
		assertTrue(shown(s, R.id.phoneLoginLayout));
		assertFalse(shown(s, R.id.phonelayout) || shown(s, R.id.couponlayout) || shown(s, R.id.login_out_btn));
		// The server clears the token asynchronously, so it is polled under the server's lock.
		waitUntil(() -> {
			synchronized (server) {
				return server.users.get("1").deviceToken == null;
			}
		});
	}
}
