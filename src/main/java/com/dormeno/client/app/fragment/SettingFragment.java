/*
 * A settings screen whose rows open the login, feedback, guide and about screens, an app-store
 * listing, a coupon-binding request and logout. onResume and loginOut switch between the logged-in
 * rows (logout button, phone, coupon) and the phone-login row, using the login state in
 * PersonalPreference. Coupon binding runs in an AsyncTask that holds progressDialog open from
 * onPreExecute until onPostExecute. Logout clears the stored user data and updates the views at
 * once, then notifies the server on a separate thread, which reports failures through mHandler.
 */
package com.dormeno.client.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.app.AboutActivity;
import com.dormeno.client.app.BaseActivity;
import com.dormeno.client.app.FeedBackActivity;
import com.dormeno.client.app.LoginActivity;
import com.dormeno.client.app.UserGuideActivity;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.DialogUtils;
import com.dormeno.client.view.CustomToast;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener {
    private ScrollView settingView;
    private Button logBtn;
    private Button submitBtn;
    private EditText settingCoupon;
    private TextView settingPhone;
    private RelativeLayout phoneLoginLayout;
    private RelativeLayout phonelayout;
    private RelativeLayout couponlayout;
    private ProgressDialog progressDialog;

    /**
     * Receives what 1000 from the logout thread and shows its obj as a long toast on the main
     * thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    CustomToast.makeText(getActivity(), (String) msg.obj,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        settingView = (ScrollView) inflater.inflate(R.layout.setting_fragment, container, false);
        initView();

        return settingView;
    }

    private void initView() {
        logBtn = (Button) settingView.findViewById(R.id.login_out_btn);
        logBtn.setOnClickListener(this);
        submitBtn = (Button) settingView.findViewById(R.id.submit);
        submitBtn.setOnClickListener(this);
        settingCoupon = (EditText) settingView.findViewById(R.id.settingCoupon);
        // The keyboard's Done action goes through performClick, so it takes the same onClick path
        // as tapping submit. Only Done is consumed, and other actions return false.
        settingCoupon.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitBtn.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        settingPhone = (TextView) settingView.findViewById(R.id.settingPhone);
        phoneLoginLayout = (RelativeLayout) settingView.findViewById(R.id.phoneLoginLayout);
        phoneLoginLayout.setOnClickListener(this);
        phonelayout = (RelativeLayout) settingView.findViewById(R.id.phonelayout);
        phoneLoginLayout.setOnClickListener(this);
        couponlayout = (RelativeLayout) settingView.findViewById(R.id.couponlayout);
        phoneLoginLayout.setOnClickListener(this);

        RelativeLayout helpLayout = (RelativeLayout) settingView.findViewById(R.id.helpLayout);
        helpLayout.setOnClickListener(this);
        RelativeLayout evaluatelayout = (RelativeLayout) settingView.findViewById(R.id.evaluatelayout);
        evaluatelayout.setOnClickListener(this);
        RelativeLayout aboutlayout = (RelativeLayout) settingView.findViewById(R.id.aboutlayout);
        aboutlayout.setOnClickListener(this);
        RelativeLayout feedbacklayout = (RelativeLayout) settingView.findViewById(R.id.feedbacklayout);
        feedbacklayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only reveals the logged-in rows and fills the phone number. Nothing here hides them
        // again, and loginOut does that itself.
        if (PersonalPreference.getInstance(getActivity()).getLoginState()) {
            logBtn.setVisibility(View.VISIBLE);
            phonelayout.setVisibility(View.VISIBLE);
            couponlayout.setVisibility(View.VISIBLE);
            phoneLoginLayout.setVisibility(View.GONE);
            settingPhone.setText(PersonalPreference.getInstance(getActivity()).getUserMobile());
        }


    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, and ids without a case are ignored.
        switch (v.getId()) {
            case R.id.phoneLoginLayout:
                startActiviy(LoginActivity.class);
                break;
            case R.id.submit:
                couponSubmit();
                break;
            case R.id.feedbacklayout:
                startActiviy(FeedBackActivity.class);
                break;
            case R.id.evaluatelayout:
                evaluate();
                break;
            case R.id.helpLayout:
                startActiviy(UserGuideActivity.class);
                break;
            case R.id.aboutlayout:
                startActiviy(AboutActivity.class);
                break;
            case R.id.login_out_btn:
                loginOut();
                break;
        }

    }

    private void couponSubmit() {
        // Trimmed first, so a code of only spaces counts as empty, shows the tip and puts focus
        // back in the field.
        String coupon = settingCoupon.getText().toString().trim();
        if (coupon.equals("")) {
            CustomToast.makeText(getActivity(), R.string.couponnulltip, Toast.LENGTH_LONG).show();
            settingCoupon.requestFocus();
        } else {
            requestHttpCoupon(coupon);
        }
    }

    private void requestHttpCoupon(final String coupon) {
        new AsyncTask<String, Integer, String>() {
            protected void onPreExecute() {
                // Indeterminate and not cancelable, so the dialog stays up until onPostExecute
                // dismisses it.
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.waitTitle), getString(R.string.waitMsgtip),
                        true, false);
            }

            // Returns the server's msg when rs.ok is not 1, the network error, or the system error
            // for a reply that cannot be read. Otherwise it returns null, and onPostExecute then
            // shows the success toast.
            protected String doInBackground(String... params) {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("code", coupon);
                    // The request carries the entered code and the stored user id.
                    map.put("userId", PersonalPreference.getInstance(getActivity()).getUserId());
                    String resultStr = WebUtil.getString(Constants.BIND_COUPON_CODE_URL, map, getActivity());
                    // A null reply skips the check and reaches the final return null.
                    if (resultStr != null) {
                        // The reply must be an object whose "rs" object holds an int "ok" and, on
                        // failure, a "msg". A missing key throws a JSONException, which the
                        // generic catch turns into the system-error text.
                        JSONObject jsonResult = new JSONObject(resultStr).getJSONObject("rs");
                        if (jsonResult.getInt("ok") != 1) {
                            return CommUtil.trimNull(jsonResult.getString("msg"));
                        }
                    }
                } catch (GongliException e) {
                    return e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    return Gongli7Application.getInstance().getString(R.string.system_error);
                }
                return null;
            }

            protected void onPostExecute(String result) {
                // The dialog is closed before either toast is shown. A non-null result is an error
                // text, and null means success.
                progressDialog.dismiss();
                if (result != null) {
                    CustomToast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                } else {
                    CustomToast.makeText(getActivity(), R.string.couponSuccess, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    private void loginOut() {
        // Logout runs only from the confirm button's listener, so dismissing the dialog changes
        // nothing.
        DialogUtils.showConfirmDialog(getActivity(), R.string.app_name, R.string.exitLoginTip,

                R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PersonalPreference pf = PersonalPreference.getInstance(getActivity());
                        // Read before the preferences are cleared, so the server call still sends
                        // the old user id.
                        final String userId = pf.getUserId();
                        // The local state is cleared and the views are switched right away,
                        // without waiting for the server.
                        pf.setUserId("");
                        pf.setLoginState(false);
                        pf.setUserMobile("");
                        pf.setUdid("");
                        logBtn.setVisibility(View.GONE);
                        phonelayout.setVisibility(View.GONE);
                        couponlayout.setVisibility(View.GONE);
                        phoneLoginLayout.setVisibility(View.VISIBLE);
                        // The network call runs off the main thread. Its reply is ignored, and
                        // only a GongliException reaches the user, as a toast through mHandler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("userId", userId);
                                try {
                                    WebUtil.getString(Constants.USER_UPATE_URL, map, getActivity());
                                } catch (GongliException e) {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 1000;
                                    msg.obj = e.getMessage();
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                });

    }

    /**
     * Limited to BaseActivity subclasses, and starts the screen from the hosting activity with a
     * plain intent.
     */
    private void startActiviy(Class<? extends BaseActivity> aClass) {
        Activity activity = getActivity();
        Intent intent = new Intent(getActivity(), aClass);
        activity.startActivity(intent);
    }

    /**
     * Opens an app-store details page through a market: URI parsed with no flags. A parse failure
     * is only printed.
     */
    private void evaluate() {

        try {
            Intent intent = Intent
                    .parseUri(
                            "market://details?id=com.sunway.livewallpaper.chinesepainting.lite",
                            0);
            getActivity().startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

}
