/*
 * Removes the title bar and applies a shared window animation for every activity that extends it.
 */
package com.dormeno.client.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.dormeno.client.R;

/**
 * 所有的Activity继承此类，来自定义Activity切换效果
 */

public class BaseActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which subclasses call after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		this.getWindow().setWindowAnimations(R.style.ActivityAnimation);
	}
}
