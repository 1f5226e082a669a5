/*
 * Displays one order's details and lets the user act on it: open the worker screen, dial the phone
 * number, and, after a confirm dialog, delete a finished order or cancel or submit an active one.
 * Each confirmed action calls requestHttpDeleteOrCancelOrder with a type code: 1 deletes, 2
 * cancels and 3 submits. That method runs an AsyncTask that shows the shared progressDialog, posts
 * the order id off the UI thread and reports the outcome back on the UI thread. When the server
 * confirms a delete or cancel, the application's order-reload flag is set and this screen closes.
 * Submit sends no request and passes the order on to OrderStatementActivity.
 */
package com.dormeno.client.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.utils.DialogUtils;
import com.dormeno.client.view.CustomToast;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows one order passed in the "orderItem" extra. An orderStatus value other than 1 selects the
 * finished-order layout with a delete button. Exactly 1 selects the active-order layout with
 * submit and cancel buttons.
 */
public class OrderInfoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * The order received from the caller. Every view and every request below reads from it.
	 */
	private OrderItem item;
	/**
	 * Shared by onPreExecute and onPostExecute of the request task, so the dialog shown before the
	 * request can be dismissed after it.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent itent = getIntent();
		// The caller must supply this extra. onCreate dereferences it at once, so a missing extra
		// ends in a NullPointerException.
		item = itent.getParcelableExtra("orderItem");
		if(item.orderStatus != 1){
			setContentView(R.layout.order_info_over_layout);
			// Only the finished-order layout registers this row as a click target. Like the worker
			// name text, it opens the worker screen.
			findViewById(R.id.order_info_item1).setOnClickListener(this);
		}else{
			setContentView(R.layout.order_info_layout);
		}
		TextView item455Textview = (TextView) findViewById(R.id.order_info_item455_textview);
		// A non-empty coupon code replaces this row's text with the used-coupon tip. A null or
		// empty code keeps the layout's default text.
		if(item.couponCode != null && !item.couponCode.equals("")){
			item455Textview.setText(R.string.usedCouponTip);
		}
		ImageView backView = (ImageView) findViewById(R.id.back_icon);
		backView.setOnClickListener(this);
		TextView orderInfoTitle = (TextView) findViewById(R.id.orderInfoTitle);
		// serviceDateStr must hold a number that parses as a long for DateUtils. Any other text
		// makes Long.parseLong throw and onCreate fails.
		String serviceDateStr = DateUtils.dateFormatSecond(Long.parseLong(item.serviceDateStr));
		orderInfoTitle.setText(serviceDateStr + " " + item.itemServiceTypeDesc );
		TextView orderInfoItem1Textview = (TextView) findViewById(R.id.order_info_item1_textview);
		orderInfoItem1Textview.setText(item.itemWorker);
		TextView orderInfoItem2Textview = (TextView) findViewById(R.id.order_info_item2_textview);
		orderInfoItem2Textview.setText(item.itemAddr);
		TextView orderInfoItem3Textview = (TextView) findViewById(R.id.order_info_item3_textview);
		orderInfoItem3Textview.setText(item.itemPhone);
		orderInfoItem3Textview.setOnClickListener(this);
		TextView orderInfoItem4Textview = (TextView) findViewById(R.id.order_info_item4_textview);
		// catId must parse as an int. The agreed price is turned into a string by concatenating it
		// with an empty string before it is formatted.
		String itemAgreedPrice = CommUtil.getPriceDesc(Integer.parseInt(item.catId), ""+item.itemAgreedPrice, "2");
		orderInfoItem4Textview.setText(itemAgreedPrice);
		if(item.orderStatus != 1){
			TextView orderInfoItem5Textview = (TextView) findViewById(R.id.order_info_item5_textview);
			orderInfoItem5Textview.setText((item.itemTotalConsumption) + "元");
			TextView orderInfoItem6Textview = (TextView) findViewById(R.id.order_info_item6_textview);
			// The work time range is shown only when a begin time exists. Otherwise a fixed
			// fallback string is displayed.
			orderInfoItem6Textview.setText(item.itemWorkBeginTime != null ? (item.itemWorkBeginTime + " - " + item.itemWorkEndTime) : "无");
			Button delOverOrderBt = (Button) findViewById(R.id.delOverOrderBt);
			delOverOrderBt.setOnClickListener(this);
			orderInfoItem1Textview.setOnClickListener(this);
		}else{
			TextView orderInfoItem7Textview = (TextView) findViewById(R.id.order_info_item7_textview);
			// itemPayType must parse as an int, which CommUtil.getPayTypeStr maps to display text.
			orderInfoItem7Textview.setText(CommUtil.getPayTypeStr(Integer.parseInt(item.itemPayType)));
			Button submitOverOrderBt = (Button) findViewById(R.id.submitOverOrderBt);
			submitOverOrderBt.setOnClickListener(this);
			Button cancelOverOrderBt = (Button) findViewById(R.id.cancelOverOrderBt);
			cancelOverOrderBt.setOnClickListener(this);
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Ids that exist in only one of the two layouts can arrive here only while that layout is
		// in use.
		switch (v.getId()) {
		case R.id.back_icon:
			finish();
			break;
		case R.id.order_info_item1:
		case R.id.order_info_item1_textview:
			Intent intent = new Intent(this, WorkerInfoActivity.class);
			// Passes the worker object and a from value of 1. OrderStatementActivity opens the
			// same screen with a workerId extra instead.
			intent.putExtra("worker", item.worker);
			intent.putExtra("from", 1);
			startActivity(intent);
			break;
		case R.id.order_info_item3_textview:
			CommUtil.Dial(this, item.itemPhone);
			break;
		case R.id.submitOverOrderBt:
			// Each action asks for confirmation first. Only the dialog's confirm callback starts
			// the request, and submit uses type 3.
			DialogUtils.showConfirmDialog(this, R.string.app_name, R.string.submitOverOrderDlgMsgStr, R.string.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestHttpDeleteOrCancelOrder(item.orderId,3);
				}
			});
			break;
		case R.id.cancelOverOrderBt:
			DialogUtils.showConfirmDialog(this, R.string.app_name, R.string.cancelOverOrderDlgMsgStr, R.string.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestHttpDeleteOrCancelOrder(item.orderId,2);
				}
			});
			break;
		case R.id.delOverOrderBt:
			DialogUtils.showConfirmDialog(this, R.string.app_name, R.string.delOverOrderDlgMsgStr, R.string.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestHttpDeleteOrCancelOrder(item.orderId,1);
				}
			});
			break;
		}

	}

	
	/**
	 * type selects the endpoint: 1 deletes, 2 cancels, and any other value sends no request.
	 * Example: with type 3, url stays empty, so doInBackground skips the network call and returns
	 * null. onPostExecute treats that null as success and opens OrderStatementActivity.
	 */
	private void requestHttpDeleteOrCancelOrder(final String orderId,final int type){
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {

				// Indeterminate and not cancelable, so the back key cannot dismiss it before
				// onPostExecute does.
				progressDialog = ProgressDialog.show(OrderInfoActivity.this, getString(R.string.waitTitle), getString(R.string.waitMsgtip), true, false);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("orderId", orderId);
					String url = "";
					if(type == 1){
						url = Constants.DELETE_ORDER_URL;
					}else if(type == 2){
						url = Constants.CANCEL_ORDER_URL;
					}
					if(url.length() > 0){
						// If WebUtil throws a GongliException, its message is returned for the
						// toast.
						String resultStr = WebUtil.getString(url, map, OrderInfoActivity.this);
						if (resultStr != null) {
							// The reply must be a JSON object whose rs object holds ok, plus msg
							// on failure. A missing key throws and ends in the system error text.
							JSONObject jsonResult = (new JSONObject(resultStr)).getJSONObject("rs");
							if (jsonResult.getInt("ok") == 1) {
								// The application-wide reload flag is set only on a confirmed
								// delete or cancel.
								Gongli7Application.getInstance().setNeedLoadOrder(true);
							}else{
								return jsonResult.getString("msg");
							}
						} 
					}
				} catch (GongliException e) {
					return e.getMessage();
				}catch (Exception e) {
					e.printStackTrace();
					return getString(R.string.system_error);
				}
				// Null means success to onPostExecute. A non-null value is a server message, the
				// network error or, for a reply that cannot be read, the system error to show.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				
				// Dismissed before either branch, so the dialog closes whatever the outcome.
				progressDialog.dismiss();
				if(result != null){
					CustomToast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				}else{
					if(type == 1){
						CustomToast.makeText(getApplicationContext(), R.string.delOrderSuccessTip, Toast.LENGTH_LONG).show();
					}else if(type == 2){
						CustomToast.makeText(getApplicationContext(), R.string.cancelOrderSuccessTip, Toast.LENGTH_LONG).show();
					}else{
						// Submit has no request of its own. It forwards the same order to
						// OrderStatementActivity, where the final figures are entered.
						Intent intent = new Intent(OrderInfoActivity.this,OrderStatementActivity.class);
						intent.putExtra("orderItem", item);
						startActivity(intent);
					}
					// Every successful outcome closes this screen, the submit hand-off included. A
					// failure leaves the screen open for another attempt.
					finish();
				}


			}

		};
		task.execute();
	}

}
