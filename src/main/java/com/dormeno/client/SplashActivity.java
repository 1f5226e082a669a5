/*
 * Starts the app by showing a notice dialog unless the user opted out, then loading the category
 * list on a background thread. When loading finishes it hands control back to the UI thread
 * through mHandler, which opens either the user guide or MainActivity. Categories come from the
 * server when the local copy is older than seven days and a network is available, or when none are
 * in memory; otherwise they come from CategoryDB. Either way the list is stored in
 * Gongli7Application.
 */
package com.dormeno.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dormeno.client.app.BaseActivity;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.UserGuideActivity;
import com.dormeno.client.db.CategoryDB;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.types.Category;
import com.dormeno.client.types.Group;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.view.CustomToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	
	/**
	 * Runs on the main thread. Message 1 means loading has finished and picks the next screen;
	 * message 1000 carries error text in obj to show as a toast. Both activity starts also finish
	 * this activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case 1:
				if (PersonalPreference.getInstance(SplashActivity.this).getUserFirstOpenClient()) {
					startUserGuide();
				} else {
					startMainActivity();
				}
				break;
			case 1000:
				CustomToast.makeText(SplashActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 604,800,000 ms; the product fits in int.
	 */
	private static final long SEVEN_DAY_MSEC = 1000 * 60 * 60 * 24 * 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		if (!PersonalPreference.getInstance(getApplicationContext()).getNotNotifyForever()) {
			createNotifyDlg();
		} else {
			initData();
		}
	}
	
	private void initData() {
		// 如果本地没有，或者已经超过7天 从服务器更新一次
		new Thread(new Runnable() {
			@Override
			public void run() {
				long time = PersonalPreference.getInstance(getApplicationContext()).getGetCategoriesTime();
				long temp = System.currentTimeMillis();
				// Because && binds tighter than ||, this reads as (older than seven days and
				// connected) or nothing in memory, so with nothing in memory the server is tried
				// even when offline.
				if (temp - time > SEVEN_DAY_MSEC && WebUtil.isConnected() || Gongli7Application.getInstance().getCategories()==null) {
					Group<Category> group = null;
					try {
						group = Gongli7HttpApiV1.getCategories(SplashActivity.this);
					} catch (GongliException e) {
						// A failed fetch only posts a toast; group stays null, the stored rows and
						// timestamp are left alone, and message 1 below still moves on to the next
						// screen.
						Message msg = mHandler.obtainMessage();
						msg.what = 1000;
						msg.obj = e.getMessage();
						mHandler.sendMessage(msg);
					}
					if (group != null && group.size() > 0) {
						CategoryDB db =  new CategoryDB(getApplicationContext());
						try {
							db.open();
							// The fetch time is saved only after every insert succeeds, so a
							// failed insert leaves the old timestamp and the server is asked again
							// on the next launch.
							db.deleteAllCategory();
							for (Category category : group) {
								db.insertCategory(category);
							}
							PersonalPreference.getInstance(getApplicationContext()).setGetCategoriesTime(temp);
							Gongli7Application.getInstance().setCategories(group);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.close();
						}
						
					}
					mHandler.sendEmptyMessage(1);
				} else {
					// 从本地读取
					CategoryDB db =  new CategoryDB(getApplicationContext());
					List<Category> categories = db.getAllEffectiveCategory();
					Gongli7Application.getInstance().setCategories(categories);
					// Posted 200 ms late, so the splash stays visible at least that long even when
					// loading from the database.
					mHandler.sendEmptyMessageDelayed(1, 200);
				}				
			}
		}).start();
	}
	
	private void createNotifyDlg() {
		final CheckBox chxBox;
		
		View view = LayoutInflater.from(this).inflate(R.layout.flowrate_notify, null);
		chxBox = (CheckBox)view.findViewById(R.id.chx_notNotify);
		// Checked by default, so confirming without touching it stores the opt-out and the dialog
		// is skipped on later launches.
		chxBox.setChecked(true); 
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.notNotifyTitle)
		.setView(view)
		.setCancelable(true)
		.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (chxBox.isChecked()) {
							PersonalPreference.getInstance(getApplicationContext()).setNotNotifyForever(true);
						}
						dialog.dismiss();
						initData();
					}
				})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				initData();
			}
		})
		.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener(){             
				// Declining kills the whole process rather than only finishing this activity.
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SplashActivity.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes every key, so the dialog's own back-key cancel never
				// fires; a first back press finishes the activity without loading categories.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					SplashActivity.this.finish();
				}
				return true;
			}
		})
		.show();
	}
	
	public void startMainActivity() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		SplashActivity.this.startActivity(intent);
		SplashActivity.this.finish();
	}
	
	public void startUserGuide() {
		Intent intent = new Intent(SplashActivity.this, UserGuideActivity.class);
		SplashActivity.this.startActivity(intent);
		SplashActivity.this.finish();
	}
	
	/**
	 * Sends deviceId and sign to the random-salt endpoint. When rs.ok is 1 the randomSalt value is
	 * stored in PersonalPreference; otherwise rs.msg becomes the returned text, which stays empty
	 * on success or on a network or JSON error.
	 */
	private void RandomSaltSign(final String iMei, final String sign) {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String message = "";
				Map<String, String> map = new HashMap<String, String>();
				map.put("deviceId", iMei);
				map.put("sign", sign);
				try {
					String resultStr = WebUtil.getString(Constants.GET_RANDOMSALT, map, SplashActivity.this);
					if (resultStr != null) {
						JSONObject jsonObj = new JSONObject(resultStr);
						JSONObject jsonResult = jsonObj.getJSONObject("rs");
						if (jsonResult.getInt("ok") == 1) {
							String salt = CommUtil
									.trimNull(jsonResult
											.getString("randomSalt"));
							PersonalPreference pf = PersonalPreference
									.getInstance(SplashActivity.this);
							pf.setRandomSalt(salt);
						} else {
							message = CommUtil.trimNull(jsonResult
									.getString("msg"));
						}
					}
				} catch (GongliException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return message;
			}
		}.execute();
	}
}
