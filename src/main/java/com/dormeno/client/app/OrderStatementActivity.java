/*
 * Lets the user enter an order's final figures and send them as a statement: total consumption,
 * plus begin and end times picked from a date-time dialog. Submitting first shows a confirm
 * dialog. submitStatement then validates the inputs, and if they pass, requestHttpAddStatement
 * posts them in an AsyncTask that shares progressDialog with the UI thread. On success the
 * application's order-reload flag is set, the order moves on to OrderEvaluationActivity and this
 * screen closes. On failure a toast shows the message and the screen stays open.
 */
package com.dormeno.client.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderStatementActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * The order from the orderItem extra, as OrderInfoActivity sends it after a submit.
	 */
	private OrderItem item;
	private EditText orderInfoTotalConsumption;
	/**
	 * Filled only by the picker callbacks. submitStatement parses the displayed text of both time
	 * views.
	 */
	private TextView orderInfoBeginTime;
	private TextView orderInfoEndTime;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		item = getIntent().getParcelableExtra("orderItem");
		setContentView(R.layout.order_over_submit_layout);
		ImageView backView = (ImageView) findViewById(R.id.back_icon);
		backView.setOnClickListener(this);
		TextView orderInfoOverCouponTip = (TextView) findViewById(R.id.orderInfoOverCouponTip);
		TextView orderInfoItem1Textview = (TextView) findViewById(R.id.order_info_item1_textview);
		orderInfoItem1Textview.setText(item.itemWorker);
		orderInfoItem1Textview.setOnClickListener(this);
		TextView  serviceTypeTextview = (TextView) findViewById(R.id.serviceType_textview);
		serviceTypeTextview.setText(item.itemServiceTypeDesc);
		TextView orderInfoItem2Textview = (TextView) findViewById(R.id.order_info_item2_textview);
		orderInfoItem2Textview.setText(item.itemAddr);
		TextView orderInfoItem4Textview = (TextView) findViewById(R.id.order_info_item4_textview);
		// catId must parse as an int, as in OrderInfoActivity.
		String itemAgreedPrice = CommUtil.getPriceDesc(Integer.parseInt(item.catId), ""+item.itemAgreedPrice, "2");
		orderInfoItem4Textview.setText(itemAgreedPrice);
		orderInfoTotalConsumption = (EditText)findViewById(R.id.orderInfoTotalConsumption);
		orderInfoBeginTime = (TextView)findViewById(R.id.orderInfoBeginTime);
		orderInfoEndTime = (TextView)findViewById(R.id.orderInfoEndTime);
		
		orderInfoBeginTime.setOnClickListener(this);
		orderInfoEndTime.setOnClickListener(this);
		Button submitOrderBt = (Button)findViewById(R.id.submitOrderBt);
		submitOrderBt.setOnClickListener(this);
		// The coupon tip is visible only for a non-empty coupon code. A null or empty code hides
		// it with GONE, so it takes no space.
		if(item.couponCode != null && !item.couponCode.equals("")){
			orderInfoOverCouponTip.setVisibility(View.VISIBLE);
		}else{
			orderInfoOverCouponTip.setVisibility(View.GONE);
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
		switch (v.getId()) {
		case R.id.back_icon:
			finish();
			break;
		case R.id.order_info_item1_textview:
			Intent intent = new Intent(this, WorkerInfoActivity.class);
			// Passes only workerId, unlike OrderInfoActivity, which passes the worker object and a
			// from value.
			intent.putExtra("workerId", item.workerId);
			startActivity(intent);
			break;
		case R.id.orderInfoBeginTime:
			DateUtils.showDateTimePicker(this, new DateUtils.OnTimeDialogListener(){
				// The picker returns a display text and a value. The text becomes the label and
				// the value is stored as the view's tag.
				public void onOk(String textTime,String timeValue) {
					orderInfoBeginTime.setText(textTime);
					orderInfoBeginTime.setTag(timeValue);
				}
			},false);
			break;
		case R.id.orderInfoEndTime:
			DateUtils.showDateTimePicker(this, new DateUtils.OnTimeDialogListener(){
				public void onOk(String textTime,String timeValue) {
					orderInfoEndTime.setText(textTime);
					orderInfoEndTime.setTag(timeValue);
				}
			},false);
			break;
		case R.id.submitOrderBt:
				// Validation runs only after the user confirms, so an invalid entry still shows
				// the dialog first.
				DialogUtils.showConfirmDialog(this, R.string.app_name, R.string.confirmConsumptionTip, R.string.confirm,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitStatement();
					}
				});
			break;
		}
	}
	/**
	 * Checks run in order: total, begin, end, then the time span. The first failure shows its
	 * toast, focuses its field where it applies and returns, so each attempt reports one problem.
	 */
	private void submitStatement(){
		String totalConsumption = orderInfoTotalConsumption.getText().toString();
		// Whitespace-only input counts as empty. The value that is sent is the untrimmed text.
		if(totalConsumption == null || totalConsumption.trim().equals("")){
			CustomToast.makeText(getApplicationContext(), R.string.totalConsumptionNullTip, Toast.LENGTH_LONG).show();
			orderInfoTotalConsumption.requestFocus();
			return;
		}
		String beginTime = orderInfoBeginTime.getText().toString();
		if(beginTime == null || beginTime.trim().equals("")){
			CustomToast.makeText(getApplicationContext(), R.string.orderInfoBeginTimeNullTip, Toast.LENGTH_LONG).show();
			orderInfoBeginTime.requestFocus();
			return;
		}
		String endTime = orderInfoEndTime.getText().toString();
		if(endTime == null || endTime.trim().equals("")){
			CustomToast.makeText(getApplicationContext(), R.string.orderInfoEndTimeNullTip, Toast.LENGTH_LONG).show();
			orderInfoEndTime.requestFocus();
			return;
		}
		try {
			Date begin =  DateUtils.parse(beginTime);
			Date end = DateUtils.parse(endTime);
			// The end must be at least two hours after the begin. The l suffix makes the product a
			// long, 7,200,000 ms. Example: 10:00 to 11:30 gives 5,400,000 ms, which is below the
			// limit, so the error toast shows and nothing is sent. 10:00 to 12:00 gives exactly
			// 7,200,000 and passes.
			if(end.getTime() - begin.getTime() < 2*60*60*1000l){
				CustomToast.makeText(this, R.string.beginEndTimeErrorTip, Toast.LENGTH_SHORT).show();
				return;
			}else{
				// Both times are reformatted with dateFormat9, and a literal 00 is appended before
				// they are sent.
				beginTime = DateUtils.dateFormat9(begin)+"00";
				endTime = DateUtils.dateFormat9(end)+"00";
				// End time comes before start time here, matching the parameter order of
				// requestHttpAddStatement.
				requestHttpAddStatement(item.orderId, endTime, beginTime, item.itemSalaryUnitId, totalConsumption);
			}
		} catch (ParseException e) {
			// A parse failure is only logged. No toast appears and no request is sent.
			e.printStackTrace();
		}
	}
	

	/**
	 * salary is the consumption text as typed and salaryUnit is the order's itemSalaryUnitId. All
	 * five values are sent as request parameters under fixed keys.
	 */
	private void requestHttpAddStatement(final String orderId,final String endTimeStr,final String startTimeStr,final String salaryUnit,final String salary) {

		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {

				progressDialog = ProgressDialog.show(OrderStatementActivity.this, getString(R.string.waitTitle), getString(R.string.waitMsgtip), true, false);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("endTime", endTimeStr);
					map.put("orderId", orderId);
					map.put("salary", salary);
					map.put("salaryUnit", salaryUnit);
					map.put("startTime", startTimeStr);
					String resultStr = WebUtil.getString(Constants.ADD_STATEMENT_URL, map, OrderStatementActivity.this);
					if (resultStr != null) {
						JSONObject jsonResult = (new JSONObject(resultStr)).getJSONObject("rs");
						// Only ok equal to 1 counts as success, and any other value returns the
						// server's msg for the toast. A null reply skips this check and falls
						// through to null, which onPostExecute treats as success.
						if (jsonResult.getInt("ok") != 1) {
							return jsonResult.getString("msg");
						}
					} 
				} catch (GongliException e) {
					return e.getMessage();
				}catch (Exception e) {
					e.printStackTrace();
					// A reply that cannot be read is no success either.
					return getString(R.string.system_error);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				
				// Dismissed before either branch, so the dialog closes whatever the outcome.
				progressDialog.dismiss();
				if(result != null){
					CustomToast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				}else{
					CustomToast.makeText(getApplicationContext(), R.string.consumptionOrderSuccessTip, Toast.LENGTH_SHORT).show();
					// The reload flag is set only after the server accepted the statement, before
					// the screen moves on to evaluation.
					Gongli7Application.getInstance().setNeedLoadOrder(true);
					Intent intent = new Intent(OrderStatementActivity.this,OrderEvaluationActivity.class);
					intent.putExtra("orderItem", item);
					startActivity(intent);
					// Closing this screen means going back from the evaluation screen does not
					// return to the filled-in form.
					finish();
				}
			}
		};
		task.execute();
	}

}
