/*
 * Drives LoginActivity. It requests a code, waits out the countdown tick, and logs in with the
 * code the server recorded; the preferences and the stored device token are then checked. Further
 * tests cover the number prefixes that show the code at once, the terms screen, and each refusal,
 * including a request made while the server is stopped. The static helpers text, shows and login
 * are reused by other test classes.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.dormeno.client.app.LoginActivity;
import com.dormeno.client.app.ReadTermsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Login with an SMS code, and the terms screen reached from it. */
public class LoginTest extends AppTest {

	private static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * The code is shown on screen only when vericodeTv is visible; otherwise it goes by SMS.
	 */
	private static boolean codeShown(LoginActivity login) {
		return login.findViewById(R.id.vericodeTv).getVisibility() == View.VISIBLE;
	}

	/**
	 * The code the server issued for that mobile, read under its lock.
	 */
	private static String serverCode(String mobile) {
		synchronized (server) {
			return server.verifyCodes.get(mobile);
		}
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** True if some view of the screen shows the string. */
	static boolean shows(Activity activity, int stringId) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, app().getString(stringId),
				View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/**
	 * The idle lets a local refusal's toast show before the caller reads it.
	 */
	static void login(LoginActivity login, String mobile, String code) {
		type(login, R.id.username, mobile);
		type(login, R.id.vercode, code);
		tap(login, R.id.loginButton);
		idle();
	}

	@Test
	public void codeThenLoginStoresTheUser() throws Exception {
		final LoginActivity login = open();
		type(login, R.id.username, "13900000001");
		tap(login, R.id.codeButton);
		final String getCode = app().getString(R.string.getCode);
		assertFalse(login.findViewById(R.id.codeButton).isEnabled());
		// The countdown starts at 59 with the button disabled; waitUntil advances the looper
		// clock, so 58 comes due.
		assertEquals(getCode + "59", text(login, R.id.codeButton));
		waitUntil(() -> text(login, R.id.codeButton).equals(getCode + "58"));
		// Not a listed prefix, first request: the code goes by SMS only.
		waitUntil(() -> prefs().getGetVericodeTime() != 0);
		idle();
		assertFalse(codeShown(login));

		// Asked again within 5 minutes (the screen opened again): now the code is shown.
		final LoginActivity again = open();
		type(again, R.id.username, "13900000001");
		tap(again, R.id.codeButton);
		waitUntil(() -> codeShown(again));
		String code = serverCode("13900000001");
		assertEquals("您的验证码是:" + code, text(again, R.id.vericodeTv));

		// Agreement is ticked by default, so the login needs no tap.
		assertTrue(((CheckBox) again.findViewById(R.id.chxAgree)).isChecked());
		login(again, "13900000001", code);
		waitUntil(() -> again.isFinishing());
		assertTrue(prefs().getLoginState());
		assertEquals("1", prefs().getUserId());
		assertEquals("13900000001", prefs().getUserMobile());
		synchronized (server) {
			assertNotNull(server.users.get("1").deviceToken);
		}
	}

	@Test
	public void listedPrefixesShowTheCodeAtOnce() throws Exception {
		for (final String prefix : new String[] { "189", "133", "180", "153" }) {
			// Clears the stored time each round, so the code is shown because of the prefix alone
			// and not as a repeat request.
			prefs().setGetVericodeTime(0);
			final LoginActivity login = open();
			// A three-digit prefix and eight digits make an 11-digit mobile.
			type(login, R.id.username, prefix + "00000009");
			tap(login, R.id.codeButton);
			waitUntil(() -> codeShown(login));
			// The prefix is the assertion message, naming the round that failed.
			assertEquals(prefix, "您的验证码是:" + serverCode(prefix + "00000009"), text(login, R.id.vericodeTv));
		}
	}

	@Test
	public void termsLinkOpensTheTermsThatGoBack() throws Exception {
		LoginActivity login = open();
		tap(login, R.id.txReadTerms);
		ReadTermsActivity terms = next(login, ReadTermsActivity.class);
		assertTrue(shows(terms, R.string.readTermsTitle));
		assertTrue(shows(terms, R.string.readTermsInfo));
		tap(terms, R.id.back_icon);
		assertTrue(terms.isFinishing());
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		LoginActivity login = open();
		// Unticks the default agreement.
		tap(login, R.id.chxAgree);
		login(login, "13900000001", "123456");
		assertEquals(app().getString(R.string.noagreetip), toast());

		tap(login, R.id.chxAgree);
		login(login, "", "123456");
		assertEquals(app().getString(R.string.mobilenulltip), toast());
		// Ten digits: the length check refuses it before anything is sent.
		login(login, "1390000000", "123456");
		assertEquals(app().getString(R.string.mobilenumerrortip), toast());
		login(login, "13900000001", "");
		assertEquals(app().getString(R.string.codenulltip), toast());
		// No code was asked for: the server refuses and its message is shown.
		login(login, "13900000001", "123456");
		// The server's own message is the toast.
		waitUntil(() -> "验证码错误".equals(toast()));
		assertFalse(prefs().getLoginState());
		assertFalse(login.isFinishing());

		// "Get code" without a mobile, and with the server unreachable (the button comes back).
		type(login, R.id.username, "");
		tap(login, R.id.codeButton);
		assertEquals(app().getString(R.string.mobilenulltip), toast());
		assertTrue(login.findViewById(R.id.codeButton).isEnabled());
		// With nothing listening on the port, the request fails with the HTTP error toast.
		server.stop();
		type(login, R.id.username, "13900000001");
		tap(login, R.id.codeButton);
		waitForToast(R.string.net_fail_http_error);
		// The button comes back by a message sent after the error's.
		waitUntil(() -> login.findViewById(R.id.codeButton).isEnabled());
		// The countdown number is gone from the label.
		assertEquals(app().getString(R.string.getCode), text(login, R.id.codeButton));
	}
}
