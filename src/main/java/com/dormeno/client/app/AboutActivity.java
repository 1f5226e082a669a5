/*
 * Shows a static information screen whose only control is the back icon, which closes it, and
 * reports each resume and pause to Umeng analytics. Subclasses change the screen by overriding
 * getLayoutId, because onCreate inflates whatever layout that method returns.
 */
package com.dormeno.client.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dormeno.client.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们：版本、联系方式和版权，文字都在布局里。ReadTermsActivity换用条款的布局。
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Every layout returned by getLayoutId must contain back_icon, or findViewById returns
        // null and setOnClickListener throws.
        ImageView backView = (ImageView) findViewById(R.id.back_icon);
        backView.setOnClickListener(this);
    }

    protected int getLayoutId() {
        return R.layout.about_layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng needs onResume and onPause in pairs to measure the time spent on this screen.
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
            default:
                break;
        }
    }
}
