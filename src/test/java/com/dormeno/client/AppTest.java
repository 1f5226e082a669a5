/*
 * Base for the Robolectric screen tests. Before each test it nulls the app's PersonalPreference
 * and ImageFetcher singletons, binds the preferences to the new Application, and starts a
 * StubServer on the port of Constants.SERVER_URL. The server is kept in a static so that the next
 * test and @AfterClass can stop it. The protected helpers drive screens the way a user does.
 * waitUntil is the core: it pumps the main looper and sleeps in turns, and next, waitForToast and
 * the subclasses' helpers build on it.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dormeno.client.cache.ImageFetcher;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.utils.Constants;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Each test gets a fresh stand-in server on the manifest's SERVER_URL port and a fresh app; the
 * helpers do what a user does (tap, wait for the screen) and read what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * One per test class, since each Robolectric sandbox loads its own copy. Subclasses read its
	 * recorded lists under synchronized (server), because the server's threads add to them.
	 */
	protected static StubServer server;

	@Before
	public void freshServerAndApp() throws Exception {
		// The app keeps these singletons in statics, while each test has a new Application.
		clearStatic(PersonalPreference.class, "instance");
		clearStatic(ImageFetcher.class, "instance");
		// Bound to this test's app before a thread left from the last test can bind the old one.
		PersonalPreference.getInstance(app());
		// The last test's server still holds the port, so it must stop before a new one binds it.
		if (server != null) {
			server.stop();
		}
		server = StubServer.start(Uri.parse(Constants.SERVER_URL).getPort());
	}

	/** A test class in another Robolectric sandbox starts its own server on the same port. */
	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Reflection onto a private static. If the field is renamed, getDeclaredField throws
	 * NoSuchFieldException and every test fails in setup instead of sharing state.
	 */
	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static Gongli7Application app() {
		return (Gongli7Application) RuntimeEnvironment.getApplication();
	}

	/**
	 * Called afresh each time. After freshServerAndApp, the first call is the one that created the
	 * instance bound to this test's app.
	 */
	protected static PersonalPreference prefs() {
		return PersonalPreference.getInstance(app());
	}

	/** The seeded user 13900000001 (userId 1), logged in as LoginActivity leaves it. */
	protected static void login() {
		prefs().setUserId("1");
		prefs().setUserMobile("13900000001");
		prefs().setLoginState(true);
	}

	/** Runs the main looper, and lets background threads work, until the condition holds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// A 15-second wall-clock limit. The condition is checked before the limit, so it is always
		// tried at least once. A condition that turns true on the third round returns after about
		// 120 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Advances the looper's clock too, so delayed messages come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Real time for background threads to answer and post their results before the looper
			// is run again.
			Thread.sleep(20);
		}
	}

	/** Waits until the activity starts another one, then opens that one as the framework would. */
	protected static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
		// peek leaves the intent in place. getNextStartedActivity below consumes it, so a later
		// call sees the next start.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The intent is passed through so the new activity sees its extras; setup runs create,
		// start and resume.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The text of the latest CustomToast. */
	protected static String toast() {
		assertNotNull("no toast", ShadowToast.getLatestToast());
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastShow)).getText().toString();
	}

	protected static void waitForToast(final int stringId) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The null check comes first: toast() asserts there is a toast, and its
				// AssertionError would end the wait instead of letting it go on.
				return ShadowToast.getLatestToast() != null && toast().equals(app().getString(stringId));
			}
		});
	}

	/** Taps the confirming button of the latest CommonDialog (on API 14+ it is R.id.cancelbut). */
	protected static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Throws NullPointerException if no dialog has been shown yet.
		dialog.findViewById(R.id.cancelbut).performClick();
	}

	protected static void idle() {
		// Runs only the tasks due now, without advancing the clock, unlike waitUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * root may be an activity's decor view, a dialog window or a list row.
	 */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
