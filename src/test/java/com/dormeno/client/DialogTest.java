/*
 * Checks the CommonDialog rules on dialogs hosted by an AboutActivity. It covers whether the title
 * shows, which buttons appear, that the confirming button runs its callback and closes the dialog,
 * and that building twice moves the content view into the newer dialog.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dormeno.client.app.AboutActivity;
import com.dormeno.client.utils.DialogUtils;
import com.dormeno.client.view.CommonDialog;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The CommonDialog rules under the confirmations (the logout one is in SettingsTest). */
public class DialogTest extends AppTest {

	@Test
	public void titleAndButtonsFollowWhatIsGiven() {
		Activity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
		final AtomicInteger deleted = new AtomicInteger();
		// Counts the calls, so the test can prove the callback runs exactly once.
		Dialog noTitle = DialogUtils.showShoutInfoDeleteConfirmDialog(host, v -> deleted.incrementAndGet());
		assertEquals(View.GONE, noTitle.findViewById(R.id.titleVG).getVisibility());
		assertEquals(app().getString(R.string.dialogShoutInfoDeleteTip), text(noTitle.getWindow().getDecorView(), R.id.message));
		assertEquals(app().getString(R.string.deletebtText), text(noTitle.getWindow().getDecorView(), R.id.cancelbut));
		confirm();
		// Lets the dismissal queued by the click run before isShowing is read.
		idle();
		assertEquals(1, deleted.get());
		assertFalse(noTitle.isShowing());

		// A tip: titled, one button that just closes.
		Dialog tip = DialogUtils.showTipDialog(host, R.string.app_name, R.string.noNewVersion);
		assertEquals(View.VISIBLE, tip.findViewById(R.id.titleVG).getVisibility());
		assertEquals(app().getString(R.string.app_name), text(tip.getWindow().getDecorView(), R.id.title));
		// okbut is hidden, so the tip's one button is cancelbut, the one confirm() clicks.
		assertEquals(View.GONE, tip.findViewById(R.id.okbut).getVisibility());
		confirm();
		idle();
		assertFalse(tip.isShowing());
	}

	@Test
	public void aSecondCreateTakesTheViewAlong() {
		Activity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView body = new TextView(host);
		CommonDialog.AlertDlgBuilder builder = new CommonDialog.AlertDlgBuilder(host).setView(body);
		// This first dialog already adopts body. The second create must take it over into its own
		// bodyVG; Android refuses to add a view that still has a parent.
		builder.create();
		assertEquals(builder.create().findViewById(R.id.bodyVG), body.getParent());
	}
}
