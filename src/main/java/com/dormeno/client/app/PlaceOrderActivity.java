/*
 * Shows a confirmation screen for ordering a service from one worker, filled from a
 * ServiceResponseInfo and a ShoutInfo passed as Intent extras. onCreate fills the fields and
 * starts a background coupon query. Each coupon it returns becomes a radio button, and checking a
 * button stores that coupon's code in couponCode. Submitting checks the price, asks for
 * confirmation, then requestHttpAddOrder posts the order fields on a background task. On success
 * it flags responses and orders for reloading in the application object and returns to
 * MainActivity.
 */
package com.dormeno.client.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.types.CouponCode;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.ServiceResponseInfo;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.types.WorkerInfo;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.utils.DialogUtils;
import com.dormeno.client.view.CustomToast;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 确认服务单界面
 * 
 */
public class PlaceOrderActivity extends BaseActivity implements View.OnClickListener {

	private TextView txServiceAddrChoice,serviceTypeChoice;

	private EditText orderPayPriceEt,orderInfoPhoneEt;

	private TextView doorTimeChoice;

	private ProgressDialog progressDialog;

	private TextView orderPayPriceTv;

	private TextView orderInfoOverCouponTip;

	private ServiceResponseInfo serviceResponseInfo;

	private WorkerInfo worker;

	private ShoutInfo shoutInfo;
	
	private LinearLayout couponLayout;
	
	private RadioGroup coponRadioGroup;
	
	/**
	 * Stays empty until a coupon radio button is checked; it is sent unchanged as the order's
	 * couponCode.
	 */
	private String couponCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent itent = getIntent();
		serviceResponseInfo = itent
				.getParcelableExtra("serviceResponseInfo");
		shoutInfo = itent.getParcelableExtra("shoutInfo");
		// The serviceResponseInfo extra must be present, because worker is read from it here and
		// its workerName and workerId are used later.
		worker = serviceResponseInfo.worker;
		setContentView(R.layout.place_order_layout);

		// set order
		TextView workerNameTv = (TextView) findViewById(R.id.order_info_item1_textview);
		workerNameTv.setText(worker.workerName);
		orderInfoOverCouponTip = (TextView) findViewById(R.id.orderInfoOverCouponTip);
		orderPayPriceTv = (TextView) findViewById(R.id.orderPayPriceTv);

		orderPayPriceEt = (EditText) findViewById(R.id.orderPayPriceEt);
		orderInfoPhoneEt = (EditText) findViewById(R.id.orderInfoPhoneEt);
		orderInfoPhoneEt.setText(PersonalPreference.getInstance(
				getApplicationContext()).getUserMobile());

		ImageView backView = (ImageView) findViewById(R.id.back_icon);
		backView.setOnClickListener(this);
		Button modifyAddrBt = (Button) findViewById(R.id.modifyAddrBt);
		modifyAddrBt.setVisibility(View.INVISIBLE);

		serviceTypeChoice = (TextView) findViewById(R.id.serviceTypeChoice);
		serviceTypeChoice.setText(shoutInfo.serviceName);
		
		doorTimeChoice = (TextView) findViewById(R.id.doorTimeChoice);
		// The door time shown to the user comes from the request's serviceTime, formatted by
		// DateUtils.
		String time = DateUtils.dateFormat(new Date(shoutInfo.serviceTime));
		doorTimeChoice.setText(time);
		// Removes dashes, spaces and colons from the shown time and appends seconds, so a text
		// shaped like "ab-cd ef:gh" becomes the tag "abcdefgh00".
		String tagTime = time.replace("-", "").replace(" ", "").replace(":", "")+"00";
		// The tag, not the shown text, is what submitOrder sends as serviceDate; the date picker
		// in onClick replaces both together.
		doorTimeChoice.setTag(tagTime);
		doorTimeChoice.setOnClickListener(this);

		txServiceAddrChoice = (TextView) findViewById(R.id.txServiceAddrChoice);
		txServiceAddrChoice.setText(shoutInfo.serviceAddr);
		
		Button submitOrderBt = (Button) findViewById(R.id.submitOrderBt);
		submitOrderBt.setOnClickListener(this);
		
		String desStr = CommUtil.getPriceDesc(shoutInfo.serviceType,"","2");
		orderPayPriceTv.setText(desStr);
		
		couponLayout = (LinearLayout) findViewById(R.id.order_info_item8);
		coponRadioGroup = (RadioGroup) findViewById(R.id.radioGroupPlaceOrder);
		// The checked id resolves to the RadioButton whose tag holds the CouponCode set in
		// requestHttpQueryCouponCode. A button with no tag leaves couponCode holding the previous
		// choice.
		coponRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				CouponCode code = (CouponCode)rb.getTag();
				if(code != null)
					couponCode = code.couponCode;
				
			}
		});
		String userId = PersonalPreference.getInstance(getApplicationContext()).getUserId();
		// The coupon query runs once, here, and fills the radio group when it returns.
		requestHttpQueryCouponCode(userId,worker.workerId);

	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon: // finish current activity
			finish();
			break;
		case R.id.submitOrderBt: // save SO
			submitOrder();
			break;
		case R.id.doorTimeChoice: // modify door time
			DateUtils.showDateTimePicker(this, new DateUtils.OnTimeDialogListener() {

				@Override
				public void onOk(String textTime, String textTimeTag) {
					// Text and tag are set together so the submitted service date always matches
					// what is displayed.
					doorTimeChoice.setText(textTime);
					doorTimeChoice.setTag(textTimeTag);
				}
			},true);
			break;
		default:
			break;
		}

	}

	private void submitOrder() {
		final String agreedSalary = orderPayPriceEt.getText().toString();
		// A blank or whitespace-only price stops submission with a toast and moves focus to the
		// price field; the phone number is not checked here.
		if(agreedSalary == null || agreedSalary.trim().equals("")){
			CustomToast.makeText(getApplicationContext(), R.string.orderPayPriceNullTip, Toast.LENGTH_LONG).show();
			orderPayPriceEt.requestFocus();
			return ;
		}
		final String serviceDateStr = doorTimeChoice.getTag().toString();
		final String userId = PersonalPreference.getInstance(getApplicationContext()).getUserId();
		final String mobile = orderInfoPhoneEt.getText().toString();
		// Price, date tag, user id and mobile are captured now, while couponCode is read from the
		// field only when the confirm button is pressed. catId is the service type as text, and
		// payType is fixed to "1".
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				requestHttpAddOrder(shoutInfo.addressId,agreedSalary,shoutInfo.serviceType+"",couponCode,serviceDateStr,userId,worker.workerId,"1",mobile);
			}
		};
		DialogUtils.showConfirmDialog(this, R.string.app_name, R.string.submitOrderDlgMsgStr, R.string.confirm, listener);
	}


	private void requestHttpAddOrder(final String addressId, final String agreedSalary, final String catId,
			final String couponCode, final String serviceDateStr,final String userId,final String workerId,final String payType,final String mobile) {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				// The dialog is indeterminate and not cancelable, so the screen is blocked until
				// onPostExecute dismisses it.
				progressDialog = ProgressDialog.show(PlaceOrderActivity.this,
						PlaceOrderActivity.this
								.getString(R.string.waitTitle),
						PlaceOrderActivity.this
								.getString(R.string.waitMsgtip), true, false);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					Map<String,String> map = new HashMap<String,String>();
					// requestId from the original request links the new order to it; the other
					// keys are the form fields passed in.
					map.put("requestId", shoutInfo.requestId);
					map.put("addressId", addressId);
					map.put("agreedSalary",agreedSalary);
					map.put("catId", catId);
					map.put("couponCode", couponCode);
					map.put("payType", payType);
					map.put("serviceDate", serviceDateStr);
					map.put("userId", userId);
					map.put("workerId", workerId);
					map.put("mobile", mobile);
					String requestUrl = Constants.ADD_ORDER_URL;
					String resultStr = WebUtil.getString(requestUrl, map, PlaceOrderActivity.this);
					// The server's message is returned when rs.ok is not 1, and the network error or,
					// for a reply that cannot be read, the system error from the catches below. A
					// null return is treated as success by onPostExecute.
					if(resultStr != null){
						// The reply must be JSON holding an "rs" object with "ok" and "msg"; any
						// parse failure falls into the generic catch.
						JSONObject result = new JSONObject(resultStr).getJSONObject("rs");
						if(result.getInt("ok") != 1){
							return result.getString("msg");
						}
					}
					
				} catch (GongliException e) {
					return e.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					return getString(R.string.system_error);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// The dialog is dismissed before either outcome is handled.
				progressDialog.dismiss();
				if (result != null){
					CustomToast.makeText(getApplicationContext(),result,
							Toast.LENGTH_LONG).show();
				}else{
					// Here couponCode is the method parameter captured at submit time, not the
					// field. A non-empty code picks the coupon success message.
					if(couponCode != null && !couponCode.equals(""))
						CustomToast.makeText(getApplicationContext(),
							R.string.addCouponOrderSuccessTip,
							Toast.LENGTH_LONG).show();
					else
						CustomToast.makeText(getApplicationContext(),
								R.string.addOrderSuccessTip,
								Toast.LENGTH_LONG).show();
					
					// These flags are set before MainActivity starts, so it reloads responses and
					// orders.
					Gongli7Application.getInstance().setNeedLoadResponse(true);
					Gongli7Application.getInstance().setNeedLoadOrder(true);
					Intent intent = new Intent(PlaceOrderActivity.this,MainActivity.class);
					intent.putExtra("from", "placeorder");
					intent.putExtra("callWorker", 3);
					startActivity(intent);
					finish();
				}
			}

		}.execute();
	}
	
	
	private void requestHttpQueryCouponCode(final String userId,final String workerId){
		new AsyncTask<String,Integer,List<CouponCode>>(){
			@Override
			protected List<CouponCode> doInBackground(String... params) {
				// Any exception leaves group null, so onPostExecute adds no coupon buttons.
				Group<CouponCode> group = null;
				try{
					
					group = Gongli7HttpApiV1.queryCouponCode(userId, workerId, PlaceOrderActivity.this);
				}catch(Exception e){
					e.printStackTrace();
				}
				return group;
			}
			
			@Override
			protected void onPostExecute(List<CouponCode> result) {
				// A null or empty list adds nothing and leaves the coupon layout's visibility
				// unchanged.
				if(result != null && result.size() != 0){
					for (int i = 0; i < result.size(); i++) {
						CouponCode code = result.get(i);
						RadioButton r = (RadioButton) LayoutInflater.from(PlaceOrderActivity.this).inflate(R.layout.radio_button_layout, null);
						// Each button is wrap-content wide and a fixed 50 pixels tall, with a top
						// margin taken from dimens.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT ,50);
						params.topMargin = PlaceOrderActivity.this.getResources().getDimensionPixelSize(R.dimen.order_info_item_radiobutton_margintop);
						String formatStr = "优惠劵%1$s,完工后立减%2$s元";
						// The label shows the coupon code followed by its value.
						r.setText(String.format(formatStr, code.couponCode,code.value));
						r.setTag(code);
						coponRadioGroup.addView(r, params);
						// Checking the first button fires the group's listener, so the first
						// coupon is selected and stored in couponCode without any user action.
						if (i == 0) {
							r.setChecked(true);
							
						}
					}
					couponLayout.setVisibility(View.VISIBLE);
				}
			}
		
		}.execute();
	}
	
	
}
