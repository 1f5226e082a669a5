/*
 * Tests OrderOverSubmitActivity, opened with an active order the way the info screen opens it: it
 * must show the worker, category, address and bare agreed salary. Submitting with confirmation
 * must start OrderEvaluationActivity with the same order.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.dormeno.client.app.OrderEvaluationActivity;
import com.dormeno.client.app.OrderOverSubmitActivity;
import com.dormeno.client.types.OrderItem;

import org.junit.Test;

/** The order finish form. */
public class OrderOverSubmitTest extends AppTest {

	@Test
	public void showsTheOrderAndGoesOnToTheEvaluation() throws Exception {
		login();
		OrderFragmentTest.order("3001", stubserver.StubServer.ORDER_ACTIVE, "203001031000", null);
		OrderOverSubmitActivity form = OrderInfoTest.open(OrderOverSubmitActivity.class, OrderInfoTest.item("3001"));
		View screen = form.getWindow().getDecorView();
		assertEquals("高玉梅", text(screen, R.id.order_info_item1_textview));
		assertEquals("保洁", text(screen, R.id.serviceType_textview));
		assertEquals("北京市西城区金融街5号", text(screen, R.id.order_info_item2_textview));
		// Unlike the info screen's price description, this field holds only the agreed salary
		// number.
		assertEquals("30", text(screen, R.id.order_info_item4_textview));
		tap(form, R.id.submitOrderBt);
		confirm();
		OrderEvaluationActivity evaluation = next(form, OrderEvaluationActivity.class);
		assertEquals("3001", evaluation.getIntent().<OrderItem>getParcelableExtra("orderItem").orderId);
		// The form stays open after handing over to the evaluation, while the info screen closes
		// after finishing.
		assertFalse(form.isFinishing());
	}
}
