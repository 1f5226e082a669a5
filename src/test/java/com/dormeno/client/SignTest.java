/*
 * Checks the signing of GET requests by WebUtil. The first test follows the salt from the splash
 * screen into preferences, then shows that a wrong kept salt is refused by the StubServer while an
 * empty one is fetched again. The second catches one request in a RequestRecorder and recomputes
 * the MD5 sign over the exact query text plus the salt. The third sends 404-bound requests through
 * both WebUtil entry points. md5 gives the lowercase hex digest the sign is compared with.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dormeno.client.app.UserGuideActivity;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Signed requests (WebUtil.getString). */
public class SignTest extends AppTest {

	@Test
	public void saltIsFetchedOnceKeptAndTheServerChecksTheSign() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(splash, UserGuideActivity.class);
		assertEquals(4, app().getCategories().size());
		// The expected salt is worked out from this device's IMEI.
		String salt = StubServer.salt(CommUtil.getIEMI());
		assertEquals(salt, prefs().getRandomSalt());

		// The kept salt is used as it is, not fetched again: a wrong one makes the server refuse the sign.
		prefs().setRandomSalt("wrong");
		// A wrong kept salt makes getCategories return null instead of throwing, and the wrong
		// value stays stored.
		assertNull(Gongli7HttpApiV1.getCategories(app()));
		assertEquals("wrong", prefs().getRandomSalt());
		// Cleared, it is fetched again.
		prefs().setRandomSalt("");
		// With the salt empty, a fetch happens first and the right salt is stored again.
		assertEquals(4, Gongli7HttpApiV1.getCategories(app()).size());
		assertEquals(salt, prefs().getRandomSalt());
	}

	@Test
	public void signCoversTheExactQueryPlusSalt() throws Exception {
		prefs().setRandomSalt("s4lt");
		Map<String, String> params = new HashMap<String, String>();
		params.put("q", "a b&保洁");
		// The caller's value is replaced: the request carries CommUtil.getIEMI() instead, as
		// asserted below.
		params.put("deviceId", "mine");
		long before = System.currentTimeMillis();
		String query;
		try (RequestRecorder http = new RequestRecorder("{}")) {
			// The base URL already ends with '?', and the later check that the query does not
			// start with '&' shows the parameters follow it directly.
			assertEquals("{}", WebUtil.getString("http://127.0.0.1:" + http.port() + "/x?", params, app()));
			assertEquals(1, http.lines.size());
			String line = http.lines.get(0);
			assertTrue(line, line.startsWith("GET /x?"));
			// The request line reads "GET <path>?<query> <version>", so the query ends at the last
			// space.
			query = line.substring("GET /x?".length(), line.lastIndexOf(' '));
		}
		assertFalse(query, query.startsWith("&"));
		int at = query.indexOf("&sign=");
		// The sign is the MD5 of everything before &sign= with the salt appended.
		assertEquals(md5(query.substring(0, at) + "s4lt"), query.substring(at + "&sign=".length()));
		Map<String, String> sent = new HashMap<String, String>();
		for (String pair : query.substring(0, at).split("&")) {
			sent.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		// Exactly q, deviceId and timestamp, with the sign kept apart.
		assertEquals(3, sent.size());
		// Form encoding: the space becomes +, & becomes %26, and the Chinese text becomes its
		// UTF-8 bytes in percent form.
		assertEquals("a+b%26%E4%BF%9D%E6%B4%81", sent.get("q"));
		assertEquals(CommUtil.getIEMI(), sent.get("deviceId"));
		long timestamp = Long.parseLong(sent.get("timestamp"));
		// The timestamp is in milliseconds and taken during the call.
		assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());

		// makeGetRequest: each pair joined with "&" after the URL's own part, encoded.
		assertEquals("http://h/u?a=1&b=x+y%3D", WebUtil.makeGetRequest("http://h/u?a=1",
				Collections.singletonMap("b", "x y=")).getURI().toString());
	}

	@Test
	public void refusedRepliesGiveTheirConnectionBack() throws Exception {
		// More refusals than the pool holds connections to one server: each still gets its answer.
		String missing = Constants.SERVER_URL + "missing?";
		// Alternating calls exercise both entry points, three times each.
		for (int i = 0; i < 6; i++) {
			try {
				if (i % 2 == 0) {
					WebUtil.getString(missing, null, app());
				} else {
					WebUtil.getInputStream(missing, null);
				}
				fail();
			} catch (GongliException e) {
				assertEquals("Http request error code:404", e.getMessage());
			}
		}
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// BigInteger(1, …) reads the bytes as unsigned, and %032x pads with zeros, so a digest
		// starting with zero bytes still gives 32 digits.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
