/*
 * Decodes a drawable resource through the application instance, so no Activity context is needed;
 * each call decodes the resource again.
 */
package com.dormeno.client.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dormeno.client.Gongli7Application;

public class Utils {

	/**
	 * 解码默认图片（加载中或没有头像时显示）。
	 */
	public static Bitmap initDefaultBitmap(int resId) {
		return BitmapFactory.decodeResource(Gongli7Application.getInstance().getResources(), resId);
	}
}
