/*
 * Opens worker 101 by id, as a map marker does, three times, and waits each time until its
 * headshot replaces the placeholder. The server's download counter must show a single download,
 * and the rounded corners are checked on real pixels (native graphics mode). Memory is then tried
 * with the same fetcher, and disk with a new one made by nulling ImageFetcher's static instance.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dormeno.client.app.WorkerInfoActivity;
import com.dormeno.client.cache.ImageFetcher;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Headshots downloaded once, rounded, then shown from the memory and disk caches. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest extends AppTest {

	/** Opens worker 101 (headshot h01) by id, as a map marker does, and waits for the headshot. */
	private Bitmap showHeadshot() throws Exception {
		// Only the id is given, so the activity must fetch the worker before its headshot.
		Intent intent = new Intent(app(), WorkerInfoActivity.class).putExtra("workerId", "101");
		WorkerInfoActivity activity = Robolectric.buildActivity(WorkerInfoActivity.class, intent).setup().get();
		final ImageView icon = (ImageView) activity.findViewById(R.id.worker_info_icon);
		// The worker is fetched first; while the headshot loads, its placeholder is a subclass of
		// BitmapDrawable.
		waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.worker_info_name).length() > 0
				&& icon.getDrawable().getClass() == BitmapDrawable.class);
		// The exact class BitmapDrawable, waited for above, means the real headshot is shown and
		// not the placeholder subclass.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap();
	}

	@Test
	public void headshotIsDownloadedOnceThenComesFromTheCaches() throws Exception {
		Bitmap first = showHeadshot();
		// The server counts downloads per headshot key.
		assertEquals(1, (int) server.headshotDownloads.get("h01"));
		// The square headshot gets rounded corners.
		assertEquals(0, Color.alpha(first.getPixel(0, 0)));
		assertEquals(255, Color.alpha(first.getPixel(first.getWidth() / 2, first.getHeight() / 2)));

		// Shown again: the same bitmap, from the memory cache.
		assertSame(first, showHeadshot());
		// A fresh fetcher, its memory cache empty, reads the disk cache.
		Field instance = ImageFetcher.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// A different Bitmap object, but still one download: it was decoded from the disk cache.
		assertNotSame(first, showHeadshot());
		assertEquals(1, (int) server.headshotDownloads.get("h01"));
	}
}
