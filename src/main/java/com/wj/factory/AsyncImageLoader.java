/*
 * Loads remote images on a six-thread pool and keeps them in a URL-keyed map of soft references,
 * which the collector may clear under memory pressure, so a later call reloads the image.
 * loadDrawable answers synchronously from the cache. On a miss it returns null, queues a download,
 * and later delivers the image through the callback on the handler's thread. The callback is never
 * invoked for a cache hit or for a failed load.
 */
package com.wj.factory;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按URL异步加载网络图片，缓存键为URL；回调在创建它的(界面)线程上执行
 */
public class AsyncImageLoader {
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private ExecutorService executorService = Executors.newFixedThreadPool(6);
	/**
	 * new Handler() binds to the constructing thread's Looper, so the loader must be created on a
	 * thread that has one.
	 */
	private final Handler handler = new Handler();

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawableFromCache(String imageUrl) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			return ref == null ? null : ref.get();
		}
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		Drawable cached = loadDrawableFromCache(imageUrl);
		if (cached != null) {
			return cached;
		}
		executorService.submit(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					final Drawable drawable;
					try {
						drawable = Drawable.createFromStream(in, "image.png");
					} finally {
						in.close();
					}
					if (drawable == null) {
						return;
					}
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(drawable, imageUrl);
						}
					});
				} catch (Exception e) {
					// 加载失败：保持默认图
				}
			}
		});
		return null;
	}
}
