package com.dormeno.client;

import static org.junit.Assert.assertEquals;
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

import com.dormeno.client.app.UserGuideActivity;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 22: off Wi-Fi the preferred APN's proxy carries the requests, on Wi-Fi none. */
public class ApnProxyTest extends AppTest {
	private static RequestRecorder proxy;

	/** The telephony carriers table: APN 2 (preferred) has the recording proxy, APN 1 a dead one. */
	public static class Carriers extends ContentProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().endsWith("/preferapn")) {
				MatrixCursor preferred = new MatrixCursor(new String[] { "_id" });
				preferred.addRow(new Object[] { 2 });
				return preferred;
			}
			MatrixCursor all = new MatrixCursor(new String[] { "_id", "name", "apn", "type", "mcc", "mnc",
					"current", "proxy", "port" });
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

	/** Switches the active network and builds the client again, as a new WebUtil does. */
	private static void network(int type) {
		shadowOf(app().getConnectivityManager()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		new WebUtil();
	}

	@After
	public void noProxyForOtherTests() throws Exception {
		WebUtil.setProxy(null);
		proxy.close();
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
		assertTrue(proxy.lines.get(asked - 1), proxy.lines.get(asked - 1).startsWith("GET " + Constants.GET_ALLCATEGORIES_URL));

		network(ConnectivityManager.TYPE_WIFI);
		assertEquals("保洁", Gongli7HttpApiV1.getCategories(app()).get(0).catName);
		assertEquals(asked, proxy.lines.size());
	}
}
