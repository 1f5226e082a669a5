/*
 * The work is split between the calling main thread and a shared pool. The main thread checks the
 * memory cache and puts an AsyncDrawable on the view. A daemon pool of two threads runs each task.
 * The drawable links a view to its current task: a newer load uses it to find and cancel the older
 * task, and a finishing task uses it to check that the view still wants the result. setImageCache
 * must be called before loadImage for results to be cached. One pause flag and its lock let list
 * scrolling hold back every task waiting to start.
 */
package com.dormeno.client.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步加载图片到ImageView：先查内存缓存，没有则在后台线程调用 processBitmap 取图，
 * 经回调的 resizerBitmap 处理后放入内存缓存并显示，加载期间显示默认图。
 * 同一个ImageView再次加载时（列表行被复用），旧的任务被取消，其结果不再显示。
 */
public abstract class ImageWorker {
	// 图片任务共用的后台线程
	private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageWorker");
			// Daemon threads, so queued image work does not keep the process alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Stays null until setImageCache is called; loadImage and the tasks both check for null before
	 * using it.
	 */
	private ImageCache mImageCache;
	/**
	 * Read and written only while holding mPauseWorkLock, which is also the monitor that paused
	 * tasks wait on.
	 */
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	protected Resources mResources;
	// 解码时的目标尺寸，由子类设置
	protected int mImageWidth;
	protected int mImageHeight;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/**
	 * 加载图片。内存缓存中有则直接显示；否则先显示 loadingBitmap，后台取到图片后再显示。
	 *
	 * @param data 图片地址
	 * @param processCallback 取图过程的回调，resizerBitmap 在缓存和显示前处理图片
	 * @param loadingBitmap 加载期间（及失败时）显示的图片
	 */
	public void loadImage(Object data, ImageView imageView, SimpleProcessCallback processCallback, Bitmap loadingBitmap) {
		Bitmap bitmap = null;
		if (mImageCache != null) {
			// The key is String.valueOf(data), the same key the task stores under, so a null data
			// becomes the key "null".
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}

		if (bitmap != null) {
			// 内存缓存命中，该ImageView上未完成的旧任务不再需要
			BitmapWorkerTask oldTask = getBitmapWorkerTask(imageView);
			if (oldTask != null) {
				oldTask.cancel();
			}
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, processCallback);
			// The placeholder is set before the task is queued, so when the task runs,
			// getAttachedImageView already finds the view.
			imageView.setImageDrawable(new AsyncDrawable(mResources, loadingBitmap, task));
			IMAGE_EXECUTOR.execute(task);
		}
	}

	/**
	 * 设置内存缓存，并在后台线程初始化磁盘缓存。
	 */
	public void setImageCache(ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
		// Disk setup runs on its own thread, so loads can begin before initDiskCacheInternal has
		// finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initDiskCacheInternal();
			}
		}).start();
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * 列表快速滑动时暂停取图，停止后继续。
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Only unpausing wakes the waiting tasks. Pausing just sets the flag, which a task
				// checks before it starts fetching.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * 在后台线程取得图片，如下载或从磁盘读取。
	 */
	protected abstract Bitmap processBitmap(Object data, int width, int height, SimpleProcessCallback processCallback);

	protected void initDiskCacheInternal() {
	}

	protected void clearCacheInternal() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	protected void flushCacheInternal() {
	}

	protected void closeCacheInternal() {
	}

	/**
	 * 若该ImageView正在加载别的图片则取消之，返回true；正在加载同一图片时返回false。
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			// Data objects are compared by their String.valueOf text, so two objects with the same
			// text count as the same image.
			if (String.valueOf(task.mData).equals(String.valueOf(data))) {
				return false;
			}
			task.cancel();
		}
		return true;
	}

	/**
	 * ImageView上尚未结束的任务，没有则返回null。
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				BitmapWorkerTask task = ((AsyncDrawable) drawable).getBitmapWorkerTask();
				// A finished task no longer counts. So after a failed load, which leaves the
				// placeholder on the view, loading the same address starts a new task instead of
				// being skipped.
				if (task != null && !task.mFinished) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * 取图任务，在 IMAGE_EXECUTOR 中运行，结果回到主线程显示。
	 */
	private class BitmapWorkerTask implements Runnable {
		private final Object mData;
		private final WeakReference<ImageView> imageViewReference;
		private final SimpleProcessCallback mProcessCallback;
		/**
		 * Bound to the main looper, so the result is set on the UI thread.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		/**
		 * Both flags are volatile because the main thread writes mCancelled and reads mFinished,
		 * while a pool thread does the opposite.
		 */
		private volatile boolean mCancelled = false;
		private volatile boolean mFinished = false;

		BitmapWorkerTask(Object data, ImageView imageView, SimpleProcessCallback processCallback) {
			mData = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
			mProcessCallback = processCallback;
		}

		@Override
		public void run() {
			synchronized (mPauseWorkLock) {
				// cancel notifies this lock, so a cancelled task leaves the wait. An interrupt is
				// ignored, and the loop waits again while work is still paused.
				while (mPauseWork && !mCancelled) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			Bitmap bitmap = null;
			// The fetch is skipped when the task is cancelled, or when the view has been collected
			// or given another load.
			if (!mCancelled && getAttachedImageView() != null) {
				bitmap = processBitmap(mData, mImageWidth, mImageHeight, mProcessCallback);
			}
			if (bitmap != null && mProcessCallback != null) {
				bitmap = mProcessCallback.resizerBitmap(bitmap);
			}
			if (bitmap != null && mImageCache != null) {
				// The bitmap is cached even if the task was cancelled during the fetch, so a later
				// load of this address finds it in memory.
				mImageCache.addBitmapToCache(String.valueOf(mData), bitmap);
			}
			// From here on getBitmapWorkerTask ignores this task, so a new load on the same view
			// is not blocked by it.
			mFinished = true;

			final Bitmap result = bitmap;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ImageView imageView = getAttachedImageView();
					// Checked again on the main thread, because the view may have been given
					// another load, or the task cancelled, after the fetch. When the fetch fails,
					// the placeholder stays.
					if (!mCancelled && result != null && imageView != null) {
						imageView.setImageBitmap(result);
					}
				}
			});
		}

		void cancel() {
			// The notify lets a task blocked in the pause wait see the flag and end without
			// fetching.
			mCancelled = true;
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * ImageView仍然对应本任务时返回它，否则（已被复用加载别的图片）返回null。
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				Drawable drawable = imageView.getDrawable();
				// The drawable must belong to this exact task, not just be any AsyncDrawable, so a
				// stale result never reaches a reused row.
				if (drawable instanceof AsyncDrawable && ((AsyncDrawable) drawable).getBitmapWorkerTask() == this) {
					return imageView;
				}
			}
			return null;
		}
	}

	/**
	 * 加载期间放在ImageView上的默认图，记住对应的任务。
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * A weak reference: once the executor has dropped the task, it can be collected, and
		 * getBitmapWorkerTask then returns null.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		BitmapWorkerTask getBitmapWorkerTask() {
			return taskReference.get();
		}
	}

	/**
	 * 取图过程的回调，按需重写。
	 */
	public static class SimpleProcessCallback {
		/**
		 * 在缓存和显示前处理取到的图片（如切圆角），默认原样返回。在后台线程调用。
		 */
		public Bitmap resizerBitmap(Bitmap bitmap) {
			return bitmap;
		}

		/**
		 * 没有网络连接
		 */
		public void onHttpNoConnection() {
		}

		/**
		 * 开始下载
		 */
		public void onHttpStart() {
		}

		/**
		 * 下载进度：已读字节数，总字节数（未知时为负）
		 */
		public void onTaskProcess(long readed, long contentLength) {
		}

		/**
		 * 下载出错
		 */
		public void onTaskError() {
		}
	}
}
