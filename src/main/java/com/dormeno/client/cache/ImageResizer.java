/*
 * Adds power-of-two sampled decoding to ImageWorker and sets the target to a square half the
 * screen width. Subclasses still supply processBitmap, which can call the static decoder with
 * mImageWidth and mImageHeight.
 */
package com.dormeno.client.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.FileDescriptor;

/**
 * 按目标尺寸取样解码图片的 ImageWorker。
 */
public abstract class ImageResizer extends ImageWorker {

	public ImageResizer(Context context) {
		super(context);
		// 目标尺寸取屏幕宽度的一半，更大的图片按2的幂缩小解码
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mImageWidth = dm.widthPixels / 2;
		// The height also uses widthPixels, giving a square target. On a screen 720 pixels wide,
		// both are 360.
		mImageHeight = dm.widthPixels / 2;
	}

	/**
	 * 从文件描述符解码图片，宽高都不小于目标尺寸的前提下按2的幂取样缩小。
	 *
	 * @param cache 图片缓存（此处未用）
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight, ImageCache cache) {
		// 先只读尺寸
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

		// Decoding happens in two passes: the first fills only outWidth and outHeight without
		// allocating pixels, and those values choose the sample size for the second pass.
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Example: a 2000x1500 image against 360x360 goes to 2 (1000x750) and then 4
			// (500x375). It stops there, because 8 would give 187 rows, fewer than 360. A request
			// of zero or less keeps 1, which decodes at full size.
			while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
