/*
 * Signs a user in with a mobile number and a one-time code sent by the server. The code button
 * starts a 59-second countdown on a Timer and requests a code on a separate thread. Both report
 * back only through mhandler, which changes the UI on the main thread. The login button checks the
 * agreement box, an 11-character mobile and a non-empty code, then an AsyncTask posts them. On
 * success it stores user id, login state and mobile in PersonalPreference, sets needLoadResponse
 * on the application and leaves through startMainActivity, which opens MainActivity only when the
 * screen was started with from equal to "shout".
 */
package com.dormeno.client.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.view.CustomToast;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity  implements View.OnClickListener {
   
	private Button loginButton;
	private Button codeButton;
	private EditText username;
	private EditText vercode;
	private CheckBox chxAgree;
	
	/**
	 * The last code returned by the server, written on the request thread and read by handler case
	 * 3 to display it.
	 */
	private String code;
	
	/**
	 * Read from the launching intent; startMainActivity passes fromCurItem on as callWorker, and a
	 * successful login sets it to 1 first.
	 */
	private String from;
	private int fromCurItem;
	
	/**
	 * Countdown timer of the latest code request; it is cancelled by the tick that reaches 1, by a
	 * network error, or in onDestroy.
	 */
	private Timer timer;
	private String codeButtonText;
	/**
	 * Decremented on the Timer thread and read on the main thread by handler case 1; reset to 59
	 * for every new request.
	 */
	private int countdownSeconds = 59;
    /** 间隔时长, 每隔多少毫秒执行一次,此处为1秒 */
    private static final int TIME_FREQUENCY = 1000;
    /**
     * 1000 * 60 * 5 = 300000 ms. In requestHttpVerifyCode, a repeat request within this window
     * shows the received code on screen.
     */
    private static final long VERIFYCODE_GET_MSEC = 1000 * 60 * 5;// 300秒内重复获取无效
	
	private ProgressDialog progressDialog;
	private TextView vericodeTv;
		    
	private int requestCodeNum = 0;
	/**
	 * One listener is shared by both fields: the keyboard action, not the field, decides which
	 * button is pressed.
	 */
	TextOnEditorActionListener editorAction = new TextOnEditorActionListener();

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there.
	 * Codes: 1 shows the remaining seconds, 2 restores the button, 3 shows the code, 1000 toasts
	 * msg.obj.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The number is appended directly to the saved label, so label L with 42 seconds
				// left shows L42.
				codeButton.setText(codeButtonText+countdownSeconds);
				break;
			case 2:
				codeButton.setText(codeButtonText);
				codeButton.setEnabled(true);
				// Full alpha undoes the dimming to 150 set when the countdown started.
				codeButton.getBackground().setAlpha(255);
				break;
			case 3:
				vericodeTv.setVisibility(View.VISIBLE);
				vericodeTv.setText("您的验证码是:"+code);
				break;
			case 1000:
				CustomToast.makeText(LoginActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        
        // from may be absent and stay null; curItem defaults to 0.
        from = getIntent().getStringExtra("from");
		fromCurItem = getIntent().getIntExtra("curItem", 0);
        
        ImageView backView = (ImageView) findViewById(R.id.back_icon);
        backView.setOnClickListener(this);
        
        TextView txReadTerms = (TextView) findViewById(R.id.txReadTerms);
        txReadTerms.setOnClickListener(this);

        vericodeTv = (TextView) findViewById(R.id.vericodeTv);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);
        codeButton = (Button) findViewById(R.id.codeButton);
        codeButton.setOnClickListener(this);
        // The original label is saved before the countdown overwrites the button text, so case 2
        // can restore it.
        codeButtonText = codeButton.getText().toString();
        chxAgree = (CheckBox) findViewById(R.id.chxAgree);
       
        username = (EditText) findViewById(R.id.username);
        vercode = (EditText) findViewById(R.id.vercode);
        username.setOnEditorActionListener(editorAction);
        vercode.setOnEditorActionListener(editorAction);
        
        codeButton.setEnabled(true);
        codeButton.getBackground().setAlpha(255);
        loginButton.setEnabled(true);
        loginButton.getBackground().setAlpha(255);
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
    	Intent intent;
        switch (v.getId()) {
            case R.id.back_icon: {
            	// Returns to MainActivity only for the "shout" entry; the buttons are restored
            	// before the screen finishes.
            	startMainActivity();
            	codeButton.setEnabled(true);
                codeButton.getBackground().setAlpha(255);
                loginButton.setEnabled(true);
                loginButton.getBackground().setAlpha(255);
                finish();
                break;
            }
            case R.id.txReadTerms:{
            	intent = new Intent(LoginActivity.this,ReadTermsActivity.class);
            	startActivity(intent);
            	break;
        	}
            case R.id.codeButton: {
            	getVerifyCode();
            	break;
            }
            case R.id.loginButton: {
            	login();
                break;
            }

            default:
                break;
        }
    }

    private void login() {
    	// Checks run in the order agreement, blank mobile, mobile length, blank code, and stop at
    	// the first failure, focusing the view at fault.
    	if (!chxAgree.isChecked()) {
    		CustomToast.makeText(getApplicationContext(), R.string.noagreetip, Toast.LENGTH_LONG).show();
    		chxAgree.requestFocus();
    	} else {
    		String mobile = username.getText().toString().trim();
			if (mobile.equals("")) {
				CustomToast.makeText(getApplicationContext(), R.string.mobilenulltip, Toast.LENGTH_LONG).show();
				username.requestFocus();
			} else if(mobile.trim().length() != 11){
				CustomToast.makeText(getApplicationContext(), R.string.mobilenumerrortip, Toast.LENGTH_LONG).show();
    			username.requestFocus();
			} else {
				String tempCode = vercode.getText().toString().trim();
				if (tempCode.equals("")) {
					CustomToast.makeText(getApplicationContext(), R.string.codenulltip, Toast.LENGTH_LONG).show();
					vercode.requestFocus();
				} else {
					requestHttpLogin(mobile, tempCode);
				}
			}
    	}
    }
    
    private void requestHttpLogin(final String mobile, final String code){
    	AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

       	    @Override
            protected void onPreExecute() {
       	    	progressDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.login),
       	    			getString(R.string.waitMsgtip), true, false);
            }
            
            @Override
             protected String doInBackground(String... params) {
       	    	try {
	       	    	// A deviceToken and the fixed userAgent "2" are sent with every login.
	       	    	String deviceToken = CommUtil.getIEMI();
	       		    
	       		    Map<String, String> map = new HashMap<String, String>();
	       		    map.put("mobile", mobile);   
	       		    map.put("verifyCode", code);  
	       		    map.put("deviceToken", deviceToken);
	       		    map.put("userAgent", "2");
	       		    String resultStr = WebUtil.getString(Constants.LOGIN_URL, map, LoginActivity.this);
	       		    if (resultStr != null){
		                JSONObject jsonObject = new JSONObject(resultStr);
		                JSONObject jsonResult = jsonObject.getJSONObject("rs");
		                // A rejected login returns the server's msg for onPostExecute to show, and
		                // the preferences stay untouched.
		                if (jsonResult.getInt("ok") != 1) {
		                	return jsonResult.getString("msg");
		                }
		                
		                // Preferences are written only after rs.ok is 1; userId comes from the
		                // top-level user object, not from rs.
		                String userId = CommUtil.trimNull(jsonObject.getJSONObject("user").getString("userId"));
		                PersonalPreference pf = PersonalPreference.getInstance(getApplicationContext());
		                pf.setUserId(userId);
		                pf.setLoginState(true);
		                pf.setUserMobile(mobile);
		                  
		                Gongli7Application.getInstance().setNeedLoadResponse(true);
	       		    }
       	    	} catch (GongliException e) {
       	    		// The network error is shown like a server message; the screen stays.
       	    		return e.getMessage();
				} catch (Exception e) {
       	    		e.printStackTrace();
       	    		// A reply that cannot be read is no success either.
       	    		return getString(R.string.system_error);
       	    	}
       		    
	            // null is the success marker. It is reached after saving and also when the reply
	            // is null, so a null reply closes the screen like a success.
	            return null;
            }
            
            @Override
            protected void onPostExecute(String result) {
            	progressDialog.dismiss();
            	if (result != null) {
            		CustomToast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                }else{
                	// Forces callWorker to 1 for the MainActivity launch, which still happens only
                	// when from is "shout".
                	fromCurItem = 1;
                	startMainActivity();
                	finish();
                }
            }

       	};
       	task.execute();
    }

    private void getVerifyCode() {
    	final String mobile = username.getText().toString().trim();
		if (mobile.equals("")) {
			CustomToast.makeText(getApplicationContext(), R.string.mobilenulltip, Toast.LENGTH_LONG).show();
			username.requestFocus();
		}  else {
			// The counter is reset before the label is set, so the disabled button first shows 59.
			countdownSeconds = 59;
			codeButton.setEnabled(false);
			codeButton.getBackground().setAlpha(150);
			codeButton.setText(codeButtonText+countdownSeconds);
			timer = new Timer();
	        // The first tick comes after one second, then one every second. Ticks run on the Timer
	        // thread and only touch countdownSeconds and the handler. Starting from 59, it stops after 58
	        // ticks, when countdownSeconds reaches 1.
	        timer.schedule(new TimerTask() {
	            public void run() {
	            	countdownSeconds--;
	            	mhandler.sendEmptyMessage(1);
	            	if(countdownSeconds <= 1){
	            		timer.cancel();
	            		mhandler.sendEmptyMessage(2);
	            	}
	            }
	        }, TIME_FREQUENCY, TIME_FREQUENCY);

			// The code request blocks on the network, so it runs on a plain thread and reaches the
			// UI only through mhandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					requestHttpVerifyCode(mobile); 
				}
			}).start();
		}
	}

	private boolean requestHttpVerifyCode(String mobile) {
		requestCodeNum ++;
		boolean result = false ;
		
		if (mobile != null && !mobile.equals("")) {
			try {
	    	    CommUtil.getTimeStamp();
	    	    
	    	    Map<String, String> map = new HashMap<String, String>();
	    	    map.put("mobile", mobile);   
	    	    map.put("verifyCodeType", "1");
	       		String resultStr = WebUtil.getString(Constants.GET_VERIFYCODE_URL, map, LoginActivity.this);
				if (resultStr != null){
	                JSONObject jsonObject = new JSONObject(resultStr);
	                JSONObject jsonResult = jsonObject.getJSONObject("rs");
	                // The code is taken only when rs.ok is 1 and the top-level reply has
	                // verifyCode; otherwise nothing is shown and the stored request time stays as
	                // it was.
	                if (jsonResult.getInt("ok") == 1 && jsonObject.has("verifyCode")) {
	                	code = CommUtil.trimNull(jsonObject.getString("verifyCode"));
	                	PersonalPreference pf = PersonalPreference.getInstance(this);
	                	// Time of the previous successful request; 0 is treated as no previous
	                	// request by the check below.
	                	long time = pf.getGetVericodeTime();
	                	
	                	long temp = System.currentTimeMillis();
	                	// Example: a request 2 minutes after the last one gives 120000 < 300000,
	                	// so case 3 shows the code. After 6 minutes (360000), the code is shown
	                	// only if the mobile starts with one of the four listed prefixes.
	                	if((((temp - time < VERIFYCODE_GET_MSEC) && time != 0) || mobile.startsWith("189") || mobile.startsWith("133")
	                			|| mobile.startsWith("180") || mobile.startsWith("153"))){
	                		mhandler.sendEmptyMessage(3);
	                	}
	                	// Stored after the check, so the window is measured from the most recent
	                	// successful request, not from the first one.
	                	pf.setGetVericodeTime(System.currentTimeMillis());
			       	}
				}
			}catch (GongliException e) {
				// On a network error, case 1000 shows the message and the countdown ends at once,
				// with case 2 re-enabling the button.
				Message msg = mhandler.obtainMessage();
				msg.what = 1000;
				msg.obj  = e.getMessage();
				mhandler.sendMessage(msg);
				timer.cancel();
        		mhandler.sendEmptyMessage(2);
			}catch (Exception e) {
				// Other failures are only printed, and the countdown keeps running to its end.
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * IME_ACTION_GO presses login and IME_ACTION_DONE presses the code button; any other action
	 * returns false, so the default handling runs.
	 */
	class TextOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
            boolean flag = false;
            Button btClick = null;
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                    btClick = loginButton;
                    flag = true;
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    btClick = codeButton;
                    flag = true;
                    break;
            }

            // performClick runs the listener even on a disabled button, e.g. the code button
            // during its countdown.
            if (flag && btClick.isEnabled()) {
                btClick.performClick();
            }

            return flag;
        }
    }

	@Override
	protected void onDestroy() {
		// timer is null if no code was requested; cancelling stops further ticks from posting to a
		// destroyed screen.
		if(timer != null){
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Runs before super, so MainActivity is started before this screen finishes.
		startMainActivity();
		super.onBackPressed();
	}
	
	private void startMainActivity() {
		Intent intent = null;
		// Only the "shout" entry gets an explicit return to MainActivity; for any other entry
		// nothing is started.
		if(from != null && from.equals("shout")){
			intent = new Intent(LoginActivity.this, MainActivity.class);
			intent.putExtra("callWorker", fromCurItem);
			intent.putExtra("from", from);
			startActivity(intent);
		}
	}

}
