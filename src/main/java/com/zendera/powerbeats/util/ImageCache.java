/*
 * Loads images from URLs into ImageViews off the main thread and keeps decoded bitmaps in an LRU
 * memory cache shared by every caller through the singleton. displayImage tags the view with its
 * URL and serves a cache hit at once. Otherwise it shows the placeholder and queues a download on
 * a three-thread pool. The result is cached and then posted to the main looper, which sets it only
 * if the view's tag still equals that URL.
 */
package com.zendera.powerbeats.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片异步加载，带内存缓存
 */
public class ImageCache {

	private static final String Tag = "ImageCache";
	private static ImageCache instance;

	private final LruCache<String, Bitmap> memoryCache;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ImageCache() {
		// 最多使用1/8的可用内存(KB)
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		// Capacity and sizeOf are both in kilobytes. With a 256 MB heap limit the cap is 262144 /
		// 8 = 32768 KB, and a 300×300 ARGB_8888 bitmap (1200 row bytes × 300 rows) counts as 351
		// KB.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * 显示url图片：先显示默认图，加载完成后若ImageView仍对应该url则替换
	 */
	public void displayImage(final ImageView imageView, final String url,
			int defaultResId) {
		// Tagging before any early return makes this call the view's latest owner, so a download
		// still running for the view's previous URL no longer matches in the posted check.
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			imageView.setImageResource(defaultResId);
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(defaultResId);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = download(url);
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			// Any status other than 200 gives null, so nothing is cached and the placeholder
			// stays.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(Tag, url + " -> " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
