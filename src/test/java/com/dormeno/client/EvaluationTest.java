/*
 * Logs in, seeds finished order 3001, then rates it three times through OrderEvaluationActivity.
 * After each submit it checks the request the server recorded. Finally it opens the worker's
 * evaluations tab, where the counts and the newest-first order must reflect the four ratings on
 * the server.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.dormeno.client.app.OrderEvaluationActivity;
import com.dormeno.client.app.WorkerInfoActivity;
import com.dormeno.client.types.OrderItem;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Rating a finished order. */
public class EvaluationTest extends AppTest {

	@Test
	public void praiseGeneralBadAreSentAndTheWorkerShowsThem() throws Exception {
		login();
		OrderFragmentTest.order("3001", StubServer.ORDER_OVER, "203001031000", null);
		OrderItem item = OrderInfoTest.item("3001");
		// Taps per evaluation, the score sent, the text.
		int[][] taps = { { R.id.generalRadio }, { R.id.badReviewRadio }, { R.id.badReviewRadio, R.id.praiseRadio } };
		// In order: general 3, bad 0, praise 5.
		int[] scores = { 3, 0, 5 };
		for (int i = 0; i < taps.length; i++) {
			// A fresh screen each round, because a successful submit finishes the activity.
			final OrderEvaluationActivity evaluation = OrderInfoTest.open(OrderEvaluationActivity.class, item);
			for (int radio : taps[i]) {
				tap(evaluation, radio);
			}
			type(evaluation, R.id.evaluate_edittext, "评价" + i);
			tap(evaluation, R.id.evaluationSubmitbtn);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return evaluation.isFinishing();
				}
			});
			assertEquals(app().getString(R.string.addEvaluateSuccessTip), toast());
			synchronized (server) {
				// The last entry is this round's, since each round adds one.
				StubServer.Evaluation sent = server.evaluations.get(server.evaluations.size() - 1);
				assertEquals("3001", sent.orderId);
				assertEquals("102", sent.workerId);
				assertEquals(scores[i], sent.score);
				assertEquals("评价" + i, sent.content);
			}
		}

		// The worker's evaluations tab: the seeded bad one plus these three, newest first.
		Intent intent = new Intent(app(), WorkerInfoActivity.class).putExtra("worker", item.worker).putExtra("from", 1);
		final WorkerInfoActivity worker = Robolectric.buildActivity(WorkerInfoActivity.class, intent).setup().get();
		((TabHost) worker.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The praise label changes only once the counts have loaded, so the other labels
				// are read after it.
				return text(worker.getWindow().getDecorView(), R.id.praise).equals("好评(1)");
			}
		});
		assertEquals("中评(1)", text(worker.getWindow().getDecorView(), R.id.general));
		// The seeded bad review plus round 1's, alongside round 0's general and round 2's praise:
		// 4 rows.
		assertEquals("差评(2)", text(worker.getWindow().getDecorView(), R.id.badReview));
		ListView list = (ListView) worker.findViewById(R.id.customerEvaluationListView);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		assertEquals(4, rows.getWrappedAdapter().getCount());
		assertEquals("评价2", text(rows.getWrappedAdapter().getView(0, null, list), R.id.evinfo));
	}
}
