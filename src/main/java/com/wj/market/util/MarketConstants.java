/*
 * Market-wide constants, several computed during class initialization from MarketApplication's
 * context. The class must not load before that context exists, or its static initializer fails.
 * The three default bitmaps are decoded once and shared by every caller.
 */
package com.wj.market.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.wj.market.MarketApplication;
import com.wj.market.R;

import java.util.HashMap;

public class MarketConstants {
	
	/**
	 * Relative folder name; DOWNLOAD_FILE_PATH below is the absolute external-storage root without
	 * the /apps part.
	 */
	public static final String DOWNLOAD_FOLDER_NAME = "/5577Market/apps";
	
	public static final int FILE_STATE_DEFAULT = -1;

	public static final int FILE_STATE_UPDATEABLE = 55774;
	public static final int FILE_STATE_INSTALLED = 55775;
	public static final String CACHE_FILE_PATH = MarketApplication.getMarketApplicationContext().getFilesDir().getAbsolutePath();
	public static final Bitmap DEFAULT_BITMAP = BitmapFactory.decodeResource(
			MarketApplication.getMarketApplicationContext().getResources(),
			R.drawable.woji);
	public static final Bitmap DEFAULT_GALLERY_BITMAP = BitmapFactory.decodeResource(
			MarketApplication.getMarketApplicationContext().getResources(),
			R.drawable.include_gallery);
	public static final Bitmap DEFAULT_BANNER_BITMAP = BitmapFactory.decodeResource(
			MarketApplication.getMarketApplicationContext().getResources(),
			R.drawable.banner_loading);
	/**
	 * Build.VERSION.SDK is a string, and Integer.valueOf parses it into the API level.
	 */
	public static final int SDK_VERSION = Integer.valueOf(Build.VERSION.SDK);
	public static final String DOWNLOAD_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/5577Market";
	public static final float SCREEN_DENSITY = MarketApplication.getMarketApplicationContext().getResources().getDisplayMetrics().density;
	public static final String WECHAT_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Any object can serve as a synchronized monitor; a one-byte array is a small one.
	 */
	public static final byte[] GLOUB_LOCK = new byte[1];

	/**
	 * Maps a version name to its API level, filled by an instance initializer in an anonymous
	 * subclass. Lookups need the exact key, for example "4.0.3" gives 15, while an absent name
	 * such as "2.0" gives null.
	 */
	public static final HashMap<String,Integer> ANDROID_VERSION = new HashMap<String, Integer>(){
		{
			put("1.5", 3);
			put("1.6", 4);
			put("2.1", 7);
			put("2.2", 8);
			put("2.3", 9);
			put("2.3.3", 10);
			put("3.0", 11);
			put("3.1", 12);
			put("3.2", 13);
			put("4.0", 14);
			put("4.0.3", 15);
			put("4.1", 16);
			put("4.2", 17);
			put("4.3", 18);
		} 
	};
}
