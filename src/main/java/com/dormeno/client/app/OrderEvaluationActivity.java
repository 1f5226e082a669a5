/*
 * Lets the user rate an order and leave a comment. The order arrives as the Parcelable extra
 * "orderItem". A radio group maps praise, general and bad review to scores 5, 3 and 0, and 5 is
 * kept if nothing changes. Submit sends content, the order id as objectId, objectType "10" and the
 * score from an AsyncTask. A null result shows a success toast and closes the screen; any other
 * result is shown and the screen stays open for another attempt.
 */
package com.dormeno.client.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dormeno.client.R;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.view.CustomToast;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderEvaluationActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Read once in onCreate; submit reads orderId and workerId from it.
	 */
	private OrderItem item;
	private EditText evaluateEdt;
	private ProgressDialog progressDialog;
	/**
	 * Starts at 5 because no change event fires for the initial selection; a radio id not listed
	 * below leaves the last score in place.
	 */
	private int score = 5;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
		item = intent.getParcelableExtra("orderItem");
        
        setContentView(R.layout.order_evalution_layout);
        Button evaluationCanclebtn = (Button)findViewById(R.id.evaluationCanclebtn);
        evaluationCanclebtn.setOnClickListener(this);
        
        Button evaluationSubmitbtn = (Button)findViewById(R.id.evaluationSubmitbtn);
        evaluationSubmitbtn.setOnClickListener(this);
        
        evaluateEdt = (EditText) findViewById(R.id.evaluate_edittext);
        RadioGroup rGroup = (RadioGroup)findViewById(R.id.radioGroup);
		 //绑定Radio变化监听器  
		 rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case maps one radio id to its score: 5 for praise, 3 for general, 0 for a
				// bad review.
				switch (checkedId) {
					case R.id.praiseRadio:{
						score = 5;
						break;
					}
					case R.id.generalRadio:{
						score = 3;
						break;
					}
					case R.id.badReviewRadio:{
						score = 0;
						break;
					}
					default:
						break;
				}
			}
		});
    }
    
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.evaluationCanclebtn: {
            	finish();
                break;
            }
            case R.id.evaluationSubmitbtn:{
            	String userId = PersonalPreference.getInstance(getApplicationContext()).getUserId();
            	// Not trimmed or checked, so an empty comment is submitted as is.
            	String content = evaluateEdt.getText().toString();
            	// score is read at click time, so it holds the value from the latest radio change.
            	requestHttpAddEvaluate(item.orderId, userId, item.workerId, content, score);
            	break;
            }
            default:
                break;
        }
    }
    
	private void requestHttpAddEvaluate(final String orderId, final String userId,
			final String workerId, final String content, final int score){
    	AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

       	    @Override
            protected void onPreExecute() {
       	    	// An indeterminate, non-cancelable dialog stays until onPostExecute, so back
       	    	// cannot dismiss it while the request runs.
       	    	progressDialog = ProgressDialog.show(OrderEvaluationActivity.this, getString(R.string.waitTitle),
       	    			getString(R.string.waitMsgtip), true, false);
            }
            
            @Override
             protected String doInBackground(String... params) {
       	    	try {
       	    		Map<String, String> map = new HashMap<String, String>();
	       		    map.put("content", content);   
	       		    map.put("objectId", orderId);  
	       		    map.put("objectType", "10");
	       		    // The map holds strings, so the score is turned into text: 3 becomes "3".
	       		    map.put("score", score + "");
	       		    	
	       		    String resultStr = WebUtil.getString(Constants.ADD_EVALUATION_URL, map, OrderEvaluationActivity.this);
	       		    // A null reply skips this block and returns null below, which counts as
	       		    // success.
	       		    if (resultStr != null){
	       		    	JSONObject jsonResult = new JSONObject(resultStr).getJSONObject("rs");
		                // A rejection returns the server's msg, which onPostExecute shows while
		                // the screen stays open.
		                if (jsonResult.getInt("ok") != 1) {
		                	return jsonResult.getString("msg");
		                }
	       		    }
       	    	} catch (GongliException e) {
       	    		// The network error is shown like a rejection; the screen stays.
       	    		return e.getMessage();
				} catch (Exception e) {
       	    		// Any other failure, such as a reply without rs or ok, falls back to a generic
       	    		// error string.
       	    		e.printStackTrace();
       	    		// A reply that cannot be read is no success either.
       	    		return getString(R.string.system_error);
       	    	}
	            // null is the success marker that onPostExecute checks.
	            return null;
            }
            
            @Override
            protected void onPostExecute(String result) {
            	// The dialog is dismissed before either branch, so it never outlives the request.
            	progressDialog.dismiss();
            	if (result != null) {
            		CustomToast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                }else{
                	CustomToast.makeText(getApplicationContext(), R.string.addEvaluateSuccessTip, Toast.LENGTH_SHORT).show();
                	finish();
                }
            }

       	};
       	task.execute();
    }
}
