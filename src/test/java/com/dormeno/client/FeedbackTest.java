/*
 * Sends feedback once as the seeded logged-in user and once anonymously. It checks the contact
 * field's prefill, the refusal of blank text, and the content, contact and user id the server
 * recorded.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dormeno.client.app.FeedBackActivity;
import com.dormeno.client.app.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Feedback from the settings tab. */
public class FeedbackTest extends AppTest {

	/**
	 * Index 0, because each test starts with a fresh server holding no feedback.
	 */
	private static StubServer.Feedback sent() {
		synchronized (server) {
			return server.feedbacks.get(0);
		}
	}

	@Test
	public void feedbackIsSentWithTheMobileAndCloses() throws Exception {
		login();
		MainActivity main = ShoutTest.mainOnTab(4);
		ShoutTest.click(ShoutTest.tab(main, "settingFragment").getView(), R.id.feedbacklayout);
		final FeedBackActivity feedback = next(main, FeedBackActivity.class);
		// The contact field is prefilled with the logged-in mobile.
		assertEquals("13900000001", LoginTest.text(feedback, R.id.feedback_contactInformation_edittext));
		type(feedback, R.id.feedback_edittext, "阿姨很准时");
		tap(feedback, R.id.feedback_btn);
		waitUntil(() -> feedback.isFinishing());
		assertEquals(app().getString(R.string.feedbackSuccess), toast());
		assertEquals("阿姨很准时", sent().content);
		assertEquals("13900000001", sent().contactWay);
		assertEquals("1", sent().userId);
	}

	@Test
	public void emptyTextIsRefusedAndAnonymousHasNoContact() throws Exception {
		final FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		assertEquals("", LoginTest.text(feedback, R.id.feedback_contactInformation_edittext));
		// Whitespace only counts as empty and is refused.
		type(feedback, R.id.feedback_edittext, "  ");
		tap(feedback, R.id.feedback_btn);
		// The refusal needs no server, so running the looper once is enough.
		idle();
		assertEquals(app().getString(R.string.feedbacknulltip), toast());
		assertFalse(feedback.isFinishing());
		synchronized (server) {
			assertTrue(server.feedbacks.isEmpty());
		}

		type(feedback, R.id.feedback_edittext, "希望多些育儿嫂");
		tap(feedback, R.id.feedback_btn);
		waitUntil(() -> feedback.isFinishing());
		assertEquals("希望多些育儿嫂", sent().content);
		// Anonymous: an empty contact and no user id at all.
		assertEquals("", sent().contactWay);
		assertNull(sent().userId);
	}
}
