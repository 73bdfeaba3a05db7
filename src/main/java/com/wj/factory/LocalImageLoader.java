/*
 * Keeps Drawables keyed by resource id in soft references so the garbage collector can reclaim
 * them under memory pressure. The cache map is public and the methods here only read it.
 * loadDrawable returns a cached Drawable directly; on a miss it loads the resource, hands it to
 * the callback synchronously on the caller's thread and returns null.
 */
package com.wj.factory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalImageLoader {
	public Map<Integer, SoftReference<Drawable>> imageCache = new HashMap<Integer, SoftReference<Drawable>>();
	private ExecutorService executorService = Executors.newFixedThreadPool(6);
	private final Handler handler = new Handler();

	public interface LocalImageCallback {

		public void localimageLoaded(Drawable imageDrawable, int imgID);
	}

	/**
	 * Returns null both for an id never cached and for one whose Drawable has been collected.
	 */
	public Drawable loadDrawableFromCache(final int imgID) {
		if (imageCache.containsKey(imgID)) {
			SoftReference<Drawable> softReference = imageCache.get(imgID);
			if(softReference.get() != null&&(softReference.get()!=null ||softReference.get()!=null)){
				return softReference.get();
			}
		}
	
		return null;
	}

	public Drawable loadDrawable(final int imgID, final Context contxt,
			final LocalImageCallback callback) {
		if (imageCache.containsKey(imgID)) {
			SoftReference<Drawable> softReference = imageCache.get(imgID);
			if(softReference.get() != null&&(softReference.get()!=null ||softReference.get()!=null)){
				return softReference.get();
			}
		}
		Drawable drawable = contxt.getResources().getDrawable(imgID);

		callback.localimageLoaded(drawable, imgID);
		return null;
	}

	/**
	 * Blocks on the network, and any failure is rethrown unchecked.
	 */
	protected Drawable loadImageFromUrl(String imageUrl) {

		try {
			return Drawable.createFromStream(new URL(imageUrl).openStream(),
					"image.png");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
