/*
 * Shows a summary of an order (worker, service type, address and the agreed price) with fields for
 * total consumption and work times, plus a submit button. Confirming the submit dialog forwards
 * the order from the orderItem extra to OrderEvaluationActivity without any network call. This
 * activity does not call finish there, so it stays on the back stack.
 */
package com.dormeno.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeno.client.R;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.utils.DialogUtils;
import com.umeng.analytics.MobclickAgent;

public class OrderOverSubmitActivity extends BaseActivity implements View.OnClickListener{
	private OrderItem item;
	private EditText orderInfoTotalConsumption;
	private EditText orderInfoBeginTime;
	private EditText orderInfoEndTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before setContentView. The text setters below dereference it, so the caller must
		// supply the extra.
		item = getIntent().getParcelableExtra("orderItem");
		setContentView(R.layout.order_over_submit_layout);
		ImageView backView = (ImageView) findViewById(R.id.back_icon);
		backView.setOnClickListener(this);
		TextView view = (TextView) findViewById(R.id.orderInfoOverCouponTip);
		TextView orderInfoItem1Textview = (TextView) findViewById(R.id.order_info_item1_textview);
		orderInfoItem1Textview.setText(item.itemWorker);
		TextView  serviceTypeTextview = (TextView) findViewById(R.id.serviceType_textview);
		serviceTypeTextview.setText(item.itemServiceTypeDesc);
		TextView orderInfoItem2Textview = (TextView) findViewById(R.id.order_info_item2_textview);
		orderInfoItem2Textview.setText(item.itemAddr);
		TextView orderInfoItem4Textview = (TextView) findViewById(R.id.order_info_item4_textview);
		// The agreed price is shown as stored here, while the other order screens format it with
		// CommUtil.getPriceDesc.
		orderInfoItem4Textview.setText(item.itemAgreedPrice);
		orderInfoTotalConsumption = (EditText)findViewById(R.id.orderInfoTotalConsumption);
		orderInfoBeginTime = (EditText)findViewById(R.id.orderInfoBeginTime);
		orderInfoEndTime = (EditText)findViewById(R.id.orderInfoEndTime);
		Button submitOrderBt = (Button)findViewById(R.id.submitOrderBt);
		submitOrderBt.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent can track the screen's session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon:
			finish();
			break;
		case R.id.submitOrderBt:
			DialogUtils.showConfirmDialog(this, R.string.app_name, R.string.submitOverOrderDlgMsgStr, R.string.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs only from the dialog's confirm callback. The evaluation screen receives
					// the same order under the same extra key.
					Intent intent = new Intent(OrderOverSubmitActivity.this,OrderEvaluationActivity.class);
					intent.putExtra("orderItem", item);
					startActivity(intent);
				}
			});
			
			break;
		}

	}

}
