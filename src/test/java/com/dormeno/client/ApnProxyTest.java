/*
 * Replaces the telephony carriers provider with fakes and sets the active network through the
 * connectivity shadow. A RequestRecorder acts as the proxy, so the test can see which requests
 * passed through it. A second test uses a writable carriers table to check APN lookup, the row
 * rewrites done by closing and reopening an APN, and the WAP check on a network that gives no
 * extra info.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dormeno.client.apn.APNManager;
import com.dormeno.client.app.UserGuideActivity;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Off Wi-Fi the preferred APN's proxy carries the requests, on Wi-Fi none. */
public class ApnProxyTest extends AppTest {
	/**
	 * Static because Robolectric creates the provider itself, and Carriers reads the port from
	 * here.
	 */
	private static RequestRecorder proxy;

	/** The telephony carriers table: APN 2 (preferred) has the recording proxy, APN 1 a dead one. */
	public static class Carriers extends ContentProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The preferred-APN query answers _id 2, and every other query lists both rows.
			if (uri.getPath().endsWith("/preferapn")) {
				MatrixCursor preferred = new MatrixCursor(new String[] { "_id" });
				preferred.addRow(new Object[] { 2 });
				return preferred;
			}
			MatrixCursor all = new MatrixCursor(new String[] { "_id", "name", "apn", "type", "mcc", "mnc",
					"current", "proxy", "port" });
			// If the client picked APN 1, requests would go to port 1 and never reach the
			// recorder.
			all.addRow(new Object[] { 1, "net", "cmnet", "default", "460", "00", "1", "127.0.0.1", "1" });
			all.addRow(new Object[] { 2, "wap", "cmwap", "default", "460", "00", "1", "127.0.0.1", "" + proxy.port() });
			return all;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A carriers table that keeps what the APN switches write, by _id; every row is preferred. */
	public static class Table extends Carriers {
		/**
		 * Static, so it is shared across provider instances and tests; the test clears it before
		 * filling it.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor all = new MatrixCursor(new String[] { "_id", "name", "apn", "type", "mcc", "mnc", "current",
					"proxy", "port" });
			for (Object[] row : rows) {
				all.addRow(row);
			}
			return all;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			for (Object[] row : rows) {
				// args[0] is taken as the _id, and only the apn and type columns are written.
				if (row[0].toString().equals(args[0])) {
					row[2] = values.getAsString("apn");
					row[3] = values.getAsString("type");
				}
			}
			return 1;
		}
	}

	/** Switches the active network and builds the client again, as a new WebUtil does. */
	private static void network(int type) {
		shadowOf(app().getConnectivityManager()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		new WebUtil();
	}

	@After
	public void noProxyForOtherTests() throws Exception {
		// The proxy is set through a static method, so clearing it keeps later tests off the
		// recorder.
		WebUtil.setProxy(null);
		if (proxy != null) {
			proxy.close();
		}
	}

	@Test
	public void mobileUsesThePreferredApnProxyAndWifiNone() throws Exception {
		proxy = new RequestRecorder("{'rs':{'ok':1},'categories':[{'catId':9,'catName':'代理'}]}");
		Robolectric.setupContentProvider(Carriers.class, "telephony");
		network(ConnectivityManager.TYPE_MOBILE);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(splash, UserGuideActivity.class);
		// The categories came from the proxy, asked with absolute URIs as a proxy is.
		assertEquals("代理", app().getCategories().get(0).catName);
		int asked = proxy.lines.size();
		// A request sent to a proxy names the full URL, so the last line starts with the
		// categories URL rather than a bare path.
		assertTrue(proxy.lines.get(asked - 1), proxy.lines.get(asked - 1).startsWith("GET " + Constants.GET_ALLCATEGORIES_URL));

		network(ConnectivityManager.TYPE_WIFI);
		// On Wi-Fi the categories come from elsewhere, and the recorder gets no new line.
		assertEquals("保洁", Gongli7HttpApiV1.getCategories(app()).get(0).catName);
		assertEquals(asked, proxy.lines.size());
	}

	@Test
	public void apnRowsComeBackAsTheyWereAndRowsWithoutValuesPass() {
		Table.rows.clear();
		Table.rows.add(new Object[] { 1, "彩信", null, "mms", "460", "01", "0", null, null });
		Table.rows.add(new Object[] { 2, "互联网", "Internet", "default,supl", "460", null, "0", null, null });
		Table.rows.add(new Object[] { 3, "中国联通", "internet", "default", "460", "01", "1", null, null });
		Robolectric.setupContentProvider(Table.class, "telephony");
		// The lookup ignores case: INTERNET matches row 3's internet, while row 2 is skipped for
		// its missing mnc.
		APNManager apns = new APNManager(app());
		// Row 1 has no apn, row 2 no mnc: row 3 is the first that qualifies.
		assertEquals("3", apns.getApnIdByApn("INTERNET"));
		apns.closeAPN();
		// closeAPN added a suffix to row 2's apn; openAPN takes it off again, leaves the type
		// alone, and row 3's apn reads as before.
		assertEquals("Internetsohuting", Table.rows.get(1)[2]);
		apns.openAPN();
		assertEquals("Internet", Table.rows.get(1)[2]);
		assertEquals("default,supl", Table.rows.get(1)[3]);
		assertEquals("internet", Table.rows.get(2)[2]);

		// A mobile network that reports no extra info (its APN name) is no WAP network.
		shadowOf(app().getConnectivityManager()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(WebUtil.isNet("cmwap"));
	}
}
