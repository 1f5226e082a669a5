/*
 * Fetches images over HTTP, keeps the raw downloaded bytes in a DiskLruCache and decodes a sampled
 * bitmap from the cached file, on top of the sampling and memory cache that ImageResizer provides.
 * One shared instance is built lazily; its constructor sizes the memory cache and picks a download
 * speed mode from the network type. initHttpDiskCache clears mHttpDiskCacheStarting and notifies
 * under mHttpDiskCacheLock, and processBitmap blocks on that lock until it does. When no disk
 * cache could be opened, images are downloaded into memory and decoded at full size instead.
 * Timing from finished downloads switches the speed mode between low and high.
 */
package com.dormeno.client.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.http.WebUtil;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public class ImageFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";
	// 最小的磁盘缓存空间
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;

	private static final int IO_BUFFER_SIZE = 8 * 1024;
	private static final int DISK_CACHE_INDEX = 0;
	public static final int LOW_SPEED_MODE = 0;
	public static final int HIGH_SPEED_MODE = 1;

	private static ImageFetcher instance = null;
	public static boolean mWebpLoadSuccess = true;
	static {
		// UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; either
		// failure leaves the flag false instead of failing class initialisation.
		try {
			System.loadLibrary("webp");
			mWebpLoadSuccess = true;
		} catch (Exception e) {
			mWebpLoadSuccess = false;
		} catch (UnsatisfiedLinkError e) {
			mWebpLoadSuccess = false;
		}
	}

	private File mHttpCacheDir;
	private DiskLruCache mHttpDiskCache;
	/**
	 * Stays true until initHttpDiskCache runs; processBitmap waits on mHttpDiskCacheLock for as
	 * long as it is true, so the disk cache must be initialised before any fetch can finish.
	 */
	private boolean mHttpDiskCacheStarting = true;
	private final Object mHttpDiskCacheLock = new Object();
	private int mDownloadMode = HIGH_SPEED_MODE;
	// 累计下载字节数达到 MAX_COUNT_SIZE 时分析一次下载速度；单次耗时超过3分钟的下载不计入统计
	private int mDownloadTime_count = 0;
	private long mDownloadSize_count = 0;
	/**
	 * Threshold in bytes (60,000) for the accumulated download size that triggers a speed
	 * re-evaluation in adjustDownLoadMode.
	 */
	private final long MAX_COUNT_SIZE = 60 * 1000;

	/**
	 * Built on first call from the application context, so later callers share its caches and
	 * download mode.
	 */
	public static ImageFetcher getInstance() {
		if (instance == null) {
			instance = new ImageFetcher(Gongli7Application.getInstance().getApplicationContext());
		}
		return instance;
	}

	private ImageFetcher(Context context) {
		super(context);
		init(context);

		DisplayMetrics dm = null;
		long maxMemory = 100; //默认最大内存
		Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		dm = new DisplayMetrics();
		d.getMetrics(dm);
		try {
			// Converts the VM heap limit from bytes to MiB, e.g. 268435456 becomes 256; if the
			// call throws, the default of 100 stays.
			maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		} catch (Exception e) {
		}
		ImageCache.ImageCacheParams imagecacheparams = new ImageCache.ImageCacheParams();//内存cache的设置
		// Wide screens on small heaps get the smaller share: a 720-pixel-wide display with a 64
		// MiB heap uses 10%, while a 480-pixel display or a 128 MiB heap uses 15%.
		if (dm != null && dm.widthPixels > 480 && maxMemory < 70) {
			imagecacheparams.setMemCacheSizePercent(0.1f);
		} else {
			imagecacheparams.setMemCacheSizePercent(0.15f);
		}
		setImageCache(imagecacheparams);
	}

	private void init(Context context) {
		if (WebUtil.isNetWork2G(context)) {
			setDownloadMode(LOW_SPEED_MODE);
		} else {
			setDownloadMode(HIGH_SPEED_MODE);
		}

		// 初始化下载的iamge
		mHttpCacheDir = ImageCache.getDiskCacheDir(context);
	}
	
	/**
	 * Re-reads the network type later in the app's life; with no application context it falls back
	 * to high speed mode.
	 */
	public void initDownloadMode(){
		Context context = Gongli7Application.getInstance().getApplicationContext();
		if (context != null) {
			if (WebUtil.isNetWork2G(context)) {
				setDownloadMode(LOW_SPEED_MODE);
			} else {
				setDownloadMode(HIGH_SPEED_MODE);
			}
		} else {
			setDownloadMode(HIGH_SPEED_MODE);
		}
	}

	protected void initDiskCacheInternal() {
		super.initDiskCacheInternal();
		initHttpDiskCache();
	}

	private void initHttpDiskCache() {
		// 若缓存目录不存在，则创建该缓存目录
		if (!mHttpCacheDir.exists()) {
			mHttpCacheDir.mkdirs();
		}

		synchronized (mHttpDiskCacheLock) {
			// The cache is opened only when more than 10 MiB is free; otherwise mHttpDiskCache is
			// left as it was, and while it is null processBitmap downloads into memory instead.
			if (ImageCache.getUsableSpace(mHttpCacheDir) > HTTP_CACHE_SIZE) {
				try {
					// App version 1, one value per entry (index DISK_CACHE_INDEX), and up to 50
					// MiB stored before least-recently-used entries are evicted.
					mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, 1, 1, 1024 * 1024 * 50);
				} catch (IOException e) {
					mHttpDiskCache = null;
				}
			}
			// Cleared even when opening failed or was skipped, so threads waiting in processBitmap
			// are released rather than blocked forever.
			mHttpDiskCacheStarting = false;
			mHttpDiskCacheLock.notifyAll();
		}
	}

	public void setDownloadMode(int mode) {
		mDownloadMode = mode;
	}

	public int getDownloadMode() {
		return mDownloadMode;
	}

	public void adjustDownLoadMode(long downLoadbytes, long time) {
		// Downloads taking over 180,000 ms are ignored so one stalled transfer does not skew the
		// average.
		if (time > 3 * 60 * 1000) {
			return;
		}
		mDownloadSize_count += downLoadbytes;
		mDownloadTime_count += time;
		if (mDownloadSize_count >= MAX_COUNT_SIZE) { // 累计字节数达到阈值后调整一次下载模式
			// Bytes per millisecond times 1000, divided by 1024, gives KiB per second: 61,440
			// bytes in 1,000 ms gives 60, which is at least 50, so high speed mode is chosen.
			long downloadSpeed = mDownloadSize_count * 1000 / (mDownloadTime_count * 1024); // 计算每秒多少k
			if (downloadSpeed >= 50) {
				mDownloadMode = HIGH_SPEED_MODE;
			} else {
				mDownloadMode = LOW_SPEED_MODE;
			}
			// Both totals restart, so each decision is based only on the downloads since the
			// previous one.
			mDownloadSize_count = 0;
			mDownloadTime_count = 0;
		}
	}

	/**
	 * 清空缓存
	 */
	protected void clearCacheInternal() {
		super.clearCacheInternal();
		synchronized (mHttpDiskCacheLock) {
			// The cache is deleted only when it is open; it is then reopened at once, and since
			// Java monitors are reentrant, initHttpDiskCache can take the same lock this thread
			// already holds.
			if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
				try {
					mHttpDiskCache.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHttpDiskCache = null;
				mHttpDiskCacheStarting = true;
				initHttpDiskCache();
			}
		}
	}

	/**
	 * 刷新缓存
	 */
	protected void flushCacheInternal() {
		super.flushCacheInternal();
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {
				try {
					mHttpDiskCache.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 关闭并释放缓存
	 */
	protected void closeCacheInternal() {
		super.closeCacheInternal();
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {
				try {
					// The field is nulled only after close succeeds; if close throws, the
					// reference stays.
					if (!mHttpDiskCache.isClosed()) {
						mHttpDiskCache.close();
						mHttpDiskCache = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 实例化bitmap（从网上下载）
	 */
	private Bitmap processBitmap(String data, int width, int height, ImageWorker.SimpleProcessCallback processCallback) {
		// An empty or null URL yields no bitmap and is never looked up in the cache.
		if (data == null || data.equals("")) {
			return null;
		}
		// 创建一个唯一的key，根据后来输入的URL
		final String key = ImageCache.hashKeyForDisk(data);
		Bitmap bitmap = null;
		FileInputStream fileInputStream = null;
		FileDescriptor fileDescriptor = null;
		String downLoadUrl = data;
		// The whole lookup, including any network download, runs while holding the lock, so
		// fetches through this method happen one at a time.
		synchronized (mHttpDiskCacheLock) {
			// 等待看硬盘缓存是否被初始化
			while (mHttpDiskCacheStarting) {
				try {
					mHttpDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			// 若当前的缓存目录和应用的不同，比如从sdcard设到了手机内存，或者相反，要重新创建缓存
			if (mHttpCacheDir == null || !mHttpCacheDir.exists() || !mHttpCacheDir.equals(ImageCache.getDiskCacheDir(Gongli7Application.getInstance().getApplicationContext()))) {
				mHttpCacheDir = ImageCache.getDiskCacheDir(Gongli7Application.getInstance().getApplicationContext());
				// The cache open over the old folder is closed before one opens over the new.
				if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
					try {
						mHttpDiskCache.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mHttpDiskCache = null;
				}
				// Reopens both the parent's caches and the HTTP cache over the new folder; this
				// re-enters mHttpDiskCacheLock, which this thread already holds.
				initDiskCacheInternal();
			}

			// 看硬盘中的缓存是否存在
			if (mHttpDiskCache != null) {
				try {
					DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
					if (snapshot == null) {
						// DiskLruCache returns a null editor while another edit of the same key is
						// in progress; nothing is downloaded then, and the get below decides the
						// result.
						DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
						if (editor != null) {
							// downloadUrlToStream closes the stream it is given in its finally
							// block, so the editor's stream is already closed before commit or
							// abort runs.
							if (downloadUrlToStream(downLoadUrl, editor.newOutputStream(DISK_CACHE_INDEX), processCallback)) {
								editor.commit();
							} else {
								editor.abort();
							}
						}
						// Read again after commit; after an abort or a skipped edit this is null
						// and the method returns null.
						snapshot = mHttpDiskCache.get(key);
					}
					if (snapshot != null) {
						//要注意DiskLruCache给出的是文件流，不能对流进行压缩处理。否则会多次重复解码压缩，达不到效果
						fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
						fileDescriptor = fileInputStream.getFD();
						if (fileDescriptor != null) {
							// Decoding from the descriptor lets the parent scale the image to the
							// requested width and height rather than load it at full size.
							bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, width, height, getImageCache());
						}
					}
				} catch (final IOException e) {
				} catch (IllegalStateException e) {
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				// Fallback without a disk cache: the requested width and height are not used here,
				// and nothing is stored for the next call.
				bitmap = downloadBitmap(downLoadUrl, processCallback);
			}
		}
		return bitmap;
	}

	@Override
	protected Bitmap processBitmap(Object data, int width, int height, ImageWorker.SimpleProcessCallback processCallback) {
		// Any data object is keyed by its String.valueOf form.
		return processBitmap(String.valueOf(data), width, height, processCallback);
	}

	
	/**
	 * Copies the response body into outputStream and returns true only when the whole body was
	 * read; progress and start notices are posted to the main thread.
	 */
	public boolean downloadUrlToStream(String urlString, OutputStream outputStream, final ImageWorker.SimpleProcessCallback processCallback) {
		disableConnectionReuseIfNecessary();
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			if (!WebUtil.isConnected()) {
				if(processCallback!=null){
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							processCallback.onHttpNoConnection();
						}
					});
				}
				return false;
			}
			if (processCallback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						processCallback.onHttpStart();
					}
				});
			}
			
			HttpEntity responseEntity = WebUtil.getResponseEntity(urlString, null);

			in = new BufferedInputStream(responseEntity.getContent(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
			int b;
			long readeTime_start = SystemClock.uptimeMillis();
			// HttpEntity reports -1 when the server sends no length, and that value is passed
			// through to onTaskProcess unchanged.
			long contentLength = responseEntity.getContentLength();
			long readed = 0;
			while ((b = in.read(buffer)) != -1) {
				out.write(buffer, 0, b);
				readed = readed + b;
				// The running total is copied into a final local so each posted Runnable reports
				// the count at the moment it was posted.
				final long readSoFar = readed;
				if (processCallback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							processCallback.onTaskProcess(readSoFar, contentLength);
						}
					});
				}
			}
			
			
			
			// Only complete downloads feed the speed statistics used to choose the download mode.
			adjustDownLoadMode(readed, SystemClock.uptimeMillis() - readeTime_start);
			return true;
		} catch (final IOException e) {
			if (processCallback != null) {
				// Unlike the other callbacks, the error is reported directly on the downloading
				// thread, not posted to the main looper.
				processCallback.onTaskError();
			}
		} catch (Exception e) {
			if (processCallback != null) {
				processCallback.onTaskError();
			}
		} finally {
			try {
				if (out != null) {
					// Closing the buffered stream flushes its remaining bytes into outputStream
					// before that stream is closed as well.
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (final IOException e) {
			}
		}
		return false;
	}

	/**
	 * 下载url地址的源，读取stream，实例化bimap
	 */
	public Bitmap downloadBitmap(String urlString, final ImageWorker.SimpleProcessCallback processCallback) {
		// Unlike downloadUrlToStream, this buffers the whole body in memory and does not update
		// the speed statistics.
		disableConnectionReuseIfNecessary();
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		ByteArrayOutputStream out = null;
		BufferedInputStream in = null;
		Bitmap b = null;
		try {
			if (!WebUtil.isConnected()) {
				if(processCallback!=null){
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							processCallback.onHttpNoConnection();
						}
					});
				}
				return null;
			}
			if (processCallback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						processCallback.onHttpStart();
					}
				});
			}

			HttpEntity entity = WebUtil.getResponseEntity(urlString, null);

			in = new BufferedInputStream(entity.getContent(), IO_BUFFER_SIZE);
			out = new ByteArrayOutputStream(IO_BUFFER_SIZE);
			int b2;
			long contentLength = entity.getContentLength();
			long readed = 0;
			while ((b2 = in.read(buffer)) != -1) {
				out.write(buffer, 0, b2);
				readed = readed + b2;
				final long readSoFar = readed;
				if (processCallback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							processCallback.onTaskProcess(readSoFar, contentLength);
						}
					});
				}
			}
			
			byte[] data = out.toByteArray();
			// BitmapFactory returns null when the bytes are not a decodable image, so a finished
			// download can still yield null.
			b = BitmapFactory.decodeByteArray(data, 0,data.length);
			return b;
		} catch (final IOException e) {
			if (processCallback != null) {
				processCallback.onTaskError();
			}
		} catch (Exception e) {
			if (processCallback != null) {
				processCallback.onTaskError();
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}
		return null;
	}

	public static void disableConnectionReuseIfNecessary() {
		// Keep-alive is turned off only on devices older than Froyo; on later versions this does
		// nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	

}
