/*
 * Collects free-text feedback and an optional contact, then posts them to the feedback endpoint on
 * a background task. onCreate wires the back icon and the submit button to onClick, and fills the
 * contact field with the stored mobile when the user is logged in. submitFeedBack rejects blank
 * text; otherwise requestHttpFeedBack sends content, contactWay and, when logged in, userId. The
 * background step reduces the reply to one message string: an empty message shows a success toast
 * and closes the screen, and any other text is shown while the screen stays open for another try.
 */
package com.dormeno.client.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity  implements View.OnClickListener {
    private EditText feedbackEdt;
    private EditText feedbackContactInformationEdt;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the submit task.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        ImageView backView = (ImageView)findViewById(R.id.back_icon);
        backView.setOnClickListener(this);

        Button feedbackBtn = (Button)findViewById(R.id.feedback_btn);
        feedbackBtn.setOnClickListener(this);

        feedbackEdt = (EditText) findViewById(R.id.feedback_edittext);
        feedbackContactInformationEdt = (EditText) findViewById(R.id.feedback_contactInformation_edittext);
        //如果用户设置过手机号，则填上自动值
        PersonalPreference pf = PersonalPreference.getInstance(getApplicationContext());
        // Only a logged-in user has a stored mobile to offer; otherwise the contact field starts
        // empty and may be sent blank.
        if (pf.getLoginState()) {
            feedbackContactInformationEdt.setText(pf.getUserMobile());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics library needs onResume and onPause called as a pair for each screen so it
        // can time this page.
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
            case R.id.back_icon:{
                finish();
                break;
            }
            case R.id.feedback_btn:{
                submitFeedBack();
                break;
            }
            default:
                break;
        }

    }

    private void submitFeedBack(){
        // Declared final so the anonymous task can capture it; trimming means text made only of
        // spaces counts as empty and is rejected below.
        final String feedbackTxt = feedbackEdt.getText().toString().trim();
        String contactTxt = feedbackContactInformationEdt.getText().toString().trim();
        if(feedbackTxt.equals("")){
            CustomToast.makeText(FeedBackActivity.this,R.string.feedbacknulltip, Toast.LENGTH_LONG).show();
            feedbackEdt.requestFocus();
        } else {
            //后台提交请求
            requestHttpFeedBack(feedbackTxt,contactTxt);
        }
    }

    private void requestHttpFeedBack(final String content, final String contact){
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // An indeterminate, non-cancelable dialog (true, false) stays up until
                // onPostExecute, so back cannot dismiss it while the request runs.
                progressDialog = ProgressDialog.show(FeedBackActivity.this, getString(R.string.waitTitle),
                        getString(R.string.waitMsgtip), true, false);
            }

            @Override
            protected String doInBackground(String... params) {
                // An empty string is the success marker that onPostExecute checks; each failure
                // branch below overwrites it with the text to show.
                String message = "";
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("content",content);
                    map.put("contactWay",contact);


                    PersonalPreference pf = PersonalPreference.getInstance(FeedBackActivity.this);
                    if (pf.getLoginState()) {
                        map.put("userId",pf.getUserId());
                    }

                    String resultStr = WebUtil.getString(Constants.FEEDBACK_URL, map, FeedBackActivity.this);
                    // A null reply leaves message empty, and so does a reply whose rs.ok is 1;
                    // both are reported as success.
                    if (resultStr != null){
                        JSONObject jsonResult = new JSONObject(resultStr).getJSONObject("rs");
                        if (jsonResult.getInt("ok") != 1) {
                            // rs.msg carries the server's reason: for example
                            // {"rs":{"ok":0,"msg":"..."}} sets message to that text.
                            message = CommUtil.trimNull(jsonResult.getString("msg"));
                        }
                    }
                } catch (GongliException e) {
                    // Network-layer errors carry their own text, which is shown as is.
                    message = e.getMessage();

                } catch (Exception e) {
                    // Any other failure, such as a reply without rs or ok, falls back to a generic
                    // error string.
                    message = getString(R.string.system_error);
                }
                return message;
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                // Null is checked as well as empty; only a non-empty result keeps the screen open.
                if (result != null && !result.equals("")) {
                    CustomToast.makeText(FeedBackActivity.this, result, Toast.LENGTH_LONG).show();
                } else {
                    CustomToast.makeText(FeedBackActivity.this, R.string.feedbackSuccess, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        task.execute();
    }
}
