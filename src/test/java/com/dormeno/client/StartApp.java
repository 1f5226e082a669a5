/*
 * Builds the app's launcher under Robolectric with native graphics and walks it as a user would:
 * accept the notice, page through the guide if it appears, enter the main screen and let it run.
 * follow turns each started intent into the next built activity. run advances the main looper and
 * real time together, so that background threads can answer. shot renders a view tree into a
 * 480-pixel-wide PNG under target/screens.
 */
package com.dormeno.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.UserGuideActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: README command (c). Robolectric hosts the app: the manifest's launcher,
 * SplashActivity, starts against the running stand-in server (README command (b)), the user taps
 * through to MainActivity, and a PNG of each screen reached is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * A relative path, resolved against the working directory.
	 */
	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		// Creates the folder so that the FileOutputStream in shot can create its files.
		SCREENS.mkdirs();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shot(splash.getWindow().getDecorView(), "1-splash");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		shot(notice.getWindow().getDecorView(), "2-notice");
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Activity activity = follow(splash);
		// The guide comes up only when the splash screen starts it; otherwise follow has already
		// returned the main screen.
		if (activity instanceof UserGuideActivity) {
			ViewPager pager = (ViewPager) activity.findViewById(R.id.vGuidePagers);
			for (int page = 0; page < 4; page++) {
				pager.setCurrentItem(page);
				// Lets the page change settle before the shot.
				run(100);
				shot(activity.getWindow().getDecorView(), "3-guide-" + (page + 1));
			}
			activity.findViewById(R.id.enter_button).performClick();
			activity = follow(activity);
		}
		// The near tab waits for the location fix and the server's workers.
		run(3000);
		shot(activity.getWindow().getDecorView(), "4-main");
		System.out.println("Screens written to " + SCREENS.getAbsolutePath() + "; last screen: "
				+ activity.getClass().getSimpleName());
	}

	private static Activity follow(Activity from) throws Exception {
		Intent intent = null;
		// Polls up to 500 times, 20 ms apart (about 10 seconds), for the screen to start its next
		// activity.
		for (int i = 0; i < 500 && intent == null; i++) {
			run(20);
			intent = shadowOf(from).getNextStartedActivity();
		}
		Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The next activity is built with the started intent, so it sees that intent's extras.
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	/** Lets the main looper and the app's background threads run for about ms milliseconds. */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			// idleFor moves the looper's clock forward, and the sleep gives the app's other
			// threads real time; both are needed because their replies are posted back to the
			// looper.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static void shot(View root, String name) throws Exception {
		// The width is fixed at 480 exactly, and the height is measured up to 800, so short
		// screens are not padded.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, 480, root.getMeasuredHeight());
		// createBitmap refuses a height of 0, so a view measured at 0 still gets a bitmap one
		// pixel high.
		Bitmap bitmap = Bitmap.createBitmap(480, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
