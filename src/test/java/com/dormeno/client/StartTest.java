/*
 * Checks the launcher path: SplashActivity's notice dialog, the category load into both the
 * application and the CategoryDB table, the four-page UserGuideActivity with its dots, and the
 * main screen. Later launches and failures are covered as well. A repeat launch reads the stored
 * categories with the server stopped. A guide opened once first-open is recorded closes without
 * starting anything. The notice's negative button finishes the app. An unreachable server shows
 * the network error but still moves on to the guide.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.UserGuideActivity;
import com.dormeno.client.db.CategoryDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher and the user guide. */
public class StartTest extends AppTest {

	private SplashActivity launch() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	private static AlertDialog notice() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void firstLaunchLoadsCategoriesThenGuideThenMain() throws Exception {
		SplashActivity splash = launch();
		// The notify box starts checked, and accepting stores it as getNotNotifyForever().
		assertTrue(((CheckBox) notice().findViewById(R.id.chx_notNotify)).isChecked());
		notice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		UserGuideActivity guide = next(splash, UserGuideActivity.class);
		assertEquals(4, app().getCategories().size());
		assertEquals("保洁", app().getCategories().get(0).catName);
		assertEquals(4, new CategoryDB(app()).getAllEffectiveCategory().size());
		assertTrue(prefs().getNotNotifyForever());

		// The guide: four pages, the dots follow the page, the last page's button opens the main screen.
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vGuidePagers);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.guide_dots);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		// On page 3, dot2 marks the current page and dot1 the others.
		assertEquals(R.drawable.dot2, shadowOf(((ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dot1, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		guide.findViewById(R.id.enter_button).performClick();
		next(guide, MainActivity.class);
		assertTrue(guide.isFinishing());
		// Entering the main screen from the guide records the first open.
		assertFalse(prefs().getUserFirstOpenClient());

		// A later launch within 7 days reads the table: with the server gone there is no error.
		server.stop();
		SplashActivity again = launch();
		// The categories come from the table kept by the first launch, so the list still has 4.
		next(again, MainActivity.class);
		assertEquals(4, app().getCategories().size());
	}

	@Test
	public void guideFromHelpJustCloses() throws Exception {
		// With the first open recorded, the guide's button closes it without starting the main
		// screen.
		prefs().setUserFirstOpenClient();
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		((ViewPager) guide.findViewById(R.id.vGuidePagers)).setCurrentItem(3);
		guide.findViewById(R.id.enter_button).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(null, shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void cancelEndsTheApp() {
		SplashActivity splash = launch();
		notice().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(splash.isFinishing());
		// Cancelling before any load leaves the categories null, not empty.
		assertEquals(null, app().getCategories());
	}

	@Test
	public void unreachableServerShowsTheErrorAndMovesOn() throws Exception {
		server.stop();
		SplashActivity splash = launch();
		notice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(splash, UserGuideActivity.class);
		// The failure shows the network error, yet the app still goes on to the guide.
		assertEquals(app().getString(R.string.net_fail_http_error), toast());
	}
}
