/*
 * Reuses AboutActivity's back icon and analytics and changes only the layout, so read_terms_layout
 * must also contain back_icon.
 */
package com.dormeno.client.app;

import com.dormeno.client.R;

/**
 * 用户服务条款，从登录界面的条款链接打开，条款文字在布局里；返回键关闭，与AboutActivity相同。
 */
public class ReadTermsActivity extends AboutActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.read_terms_layout;
    }
}
