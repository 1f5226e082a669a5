/*
 * Wraps an LRU memory cache of bitmaps keyed by image address. Sizes are counted in KB, so the
 * limit in ImageCacheParams is a KB budget. Static helpers supply the disk cache's directory, free
 * space and file key, but this class stores nothing on disk itself.
 */
package com.dormeno.client.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.util.LruCache;

import com.dormeno.client.utils.MD5;

import java.io.File;

/**
 * 图片的内存缓存（LruCache，按KB计），以及磁盘缓存用到的几个工具方法。
 */
public class ImageCache {
	// 磁盘缓存目录名，位于应用的cache目录下
	private static final String DISK_CACHE_DIR = "images";

	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(ImageCacheParams cacheParams) {
		// The maximum passed here is in the unit sizeOf returns, which is KB.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// 以KB计，至少为1
				int size = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				// Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, 40,000 bytes in all, so
				// it counts as 39 KB. A bitmap smaller than 1 KB counts as 1, so it still uses
				// part of the budget.
				return size == 0 ? 1 : size;
			}
		};
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		// LruCache rejects null keys and values, so these are dropped quietly here.
		if (data == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(data, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String data) {
		if (data == null) {
			return null;
		}
		return mMemoryCache.get(data);
	}

	/**
	 * 清空内存缓存
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * 磁盘缓存目录：应用cache目录下的 images 文件夹。
	 */
	public static File getDiskCacheDir(Context context) {
		return new File(context.getCacheDir(), DISK_CACHE_DIR);
	}

	/**
	 * 目录所在分区的可用字节数
	 */
	@SuppressWarnings("deprecation")
	public static long getUsableSpace(File path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return path.getUsableSpace();
		}
		final StatFs stats = new StatFs(path.getPath());
		// Before API 9, free space is the block size times the available blocks. Both are cast to
		// long before multiplying, so the product does not overflow an int.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * 磁盘缓存的key：图片地址的32位小写MD5。
	 */
	public static String hashKeyForDisk(String key) {
		return MD5.hexdigest32(key);
	}

	/**
	 * 缓存参数
	 */
	public static class ImageCacheParams {
		// 内存缓存大小，单位KB，默认5MB
		public int memCacheSize = 5 * 1024;

		/**
		 * 按最大可用内存的比例设置内存缓存大小，如0.15f。
		 */
		public void setMemCacheSizePercent(float percent) {
			// Example: with a 64 MB heap and 0.15f, 0.15 × 67,108,864 / 1024 = 9830.4, which
			// rounds to 9830 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
