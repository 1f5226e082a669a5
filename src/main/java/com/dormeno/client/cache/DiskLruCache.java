package com.dormeno.client.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 磁盘缓存：对 com.jakewharton.disklrucache.DiskLruCache 的薄包装，只提供 ImageFetcher 用到的方法。
 * Editor 用 apply() 提交写入。
 */
public final class DiskLruCache {
	private final com.jakewharton.disklrucache.DiskLruCache mCache;

	private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
		mCache = cache;
	}

	/**
	 * 打开（或新建）directory 下的缓存，valueCount 为每个条目的值个数，maxSize 为最大字节数。
	 */
	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
	}

	/**
	 * 返回条目的快照，不存在或尚未写完时返回null。
	 */
	public Snapshot get(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(key);
		return snapshot == null ? null : new Snapshot(snapshot);
	}

	/**
	 * 开始写一个条目，该条目正在被别的编辑器写时返回null。
	 */
	public Editor edit(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(key);
		return editor == null ? null : new Editor(editor);
	}

	public boolean isClosed() {
		return mCache.isClosed();
	}

	/**
	 * 关闭缓存并删除目录中的全部内容。
	 */
	public void delete() throws IOException {
		mCache.delete();
	}

	public void flush() throws IOException {
		mCache.flush();
	}

	public void close() throws IOException {
		mCache.close();
	}

	public static final class Snapshot {
		private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

		private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
			mSnapshot = snapshot;
		}

		/**
		 * 第index个值的文件流（FileInputStream），由调用者关闭。
		 */
		public InputStream getInputStream(int index) {
			return mSnapshot.getInputStream(index);
		}
	}

	public static final class Editor {
		private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

		private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
			mEditor = editor;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			return mEditor.newOutputStream(index);
		}

		/**
		 * 提交写入，之后 get 可读到该条目。
		 */
		public void apply() throws IOException {
			mEditor.commit();
		}

		public void abort() throws IOException {
			mEditor.abort();
		}
	}
}
