// Working replacement of the in-app download provider library: tasks kept in SQLite, fetched over HTTP on plain threads, with change notices and completion broadcasts.
package com.mozillaonline.providers;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.mozillaonline.providers.downloads.Downloads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each enqueued request is a row of downloads_provider.db (ids come from AUTOINCREMENT, so they are
 * never reused) and runs on a thread of its own; beyond the limit of running tasks it waits as pending.
 * Status and error values are android.app.DownloadManager's. Every instance works on the same tasks.
 */
public class DownloadManager {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_REASON = "reason";
	public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
	public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
	/** file:// URI of the destination. */
	public static final String COLUMN_LOCAL_URI = "local_uri";

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	public static final int ERROR_UNKNOWN = 1000;
	public static final int ERROR_FILE_ERROR = 1001;
	public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
	public static final int ERROR_HTTP_DATA_ERROR = 1004;
	public static final int ERROR_TOO_MANY_REDIRECTS = 1005;
	public static final int ERROR_INSUFFICIENT_SPACE = 1006;
	public static final int ERROR_DEVICE_NOT_FOUND = 1007;
	public static final int ERROR_CANNOT_RESUME = 1008;
	public static final int ERROR_FILE_ALREADY_EXISTS = 1009;

	public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
	public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

	// COLUMN_REASON of a paused task.
	private static final int PAUSED_WAITING_FOR_NETWORK = 2;
	private static final int PAUSED_QUEUED_FOR_WIFI = 3;
	private static final int PAUSED_BY_APP = 4;

	private static final String TABLE = "downloads";
	private static final String[] COLUMNS = { COLUMN_ID, COLUMN_TITLE, COLUMN_STATUS, COLUMN_REASON,
			COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_LOCAL_URI };
	private static final int PROGRESS_INTERVAL_MS = 500;

	private static final Object LOCK = new Object();
	private static Application sApp;
	private static SQLiteDatabase sDb;
	private static final HashMap<Long, Task> sTasks = new HashMap<Long, Task>();
	private static int sMaxRunning = Integer.MAX_VALUE;

	private final ContentResolver mResolver;
	private final String mPackageName;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	public static class Request {
		public static final int NETWORK_WIFI = 2;

		private final Uri mUri;
		private File mDestination;
		private String mMimeType;
		private int mAllowedNetworkTypes = ~0;
		private boolean mVisible = true;

		public Request(Uri uri) {
			mUri = uri;
		}

		/** The file is dirType/subPath under the external storage directory. */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			dir.mkdirs();
			mDestination = new File(dir, subPath);
			return this;
		}

		public Request setVisibleInDownloadsUi(boolean isVisible) {
			mVisible = isVisible;
			return this;
		}

		/** This replacement shows no notification of its own, whatever the value. */
		public Request setShowRunningNotification(boolean show) {
			return this;
		}

		/** With NETWORK_WIFI alone the task runs only while Wi-Fi is connected and waits as paused otherwise. */
		public Request setAllowedNetworkTypes(int flags) {
			mAllowedNetworkTypes = flags;
			return this;
		}

		public Request setMimeType(String mimeType) {
			mMimeType = mimeType;
			return this;
		}
	}

	public static class Query {
		private long[] mIds;
		private int mStatusFlags;
		private boolean mOnlyVisible;

		public Query setFilterById(long... ids) {
			mIds = ids;
			return this;
		}

		/** flags: STATUS_* values or'ed together. */
		public Query setFilterByStatus(int flags) {
			mStatusFlags = flags;
			return this;
		}

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			mOnlyVisible = value;
			return this;
		}
	}

	/** How many tasks of all instances transfer at once, from the next start or end of a task on; lowering it stops none that run. */
	public static void setMaxConcurrentDownloads(int count) {
		synchronized (LOCK) {
			sMaxRunning = count;
		}
	}

	public long enqueue(Request request) {
		ContentValues values = new ContentValues();
		values.put("uri", request.mUri.toString());
		values.put(COLUMN_TITLE, request.mDestination.getName());
		values.put("local_filename", request.mDestination.getAbsolutePath());
		values.put(COLUMN_LOCAL_URI, Uri.fromFile(request.mDestination).toString());
		values.put("media_type", request.mMimeType);
		values.put("allowed_networks", request.mAllowedNetworkTypes);
		values.put("visible", request.mVisible ? 1 : 0);
		values.put(COLUMN_STATUS, STATUS_PENDING);
		values.put(COLUMN_REASON, 0);
		values.put(COLUMN_TOTAL_SIZE_BYTES, -1L);
		values.put(COLUMN_BYTES_DOWNLOADED_SO_FAR, 0L);
		long id;
		synchronized (LOCK) {
			id = db().insert(TABLE, null, values);
			start(id);
		}
		notifyChange();
		return id;
	}

	/** Never null. Total size is -1 while unknown. */
	public Cursor query(Query query) {
		StringBuilder where = new StringBuilder("1");
		ArrayList<String> args = new ArrayList<String>();
		if (query.mIds != null) {
			where.append(" AND _id IN (");
			for (int i = 0; i < query.mIds.length; i++) {
				where.append(i == 0 ? "?" : ",?");
				args.add(String.valueOf(query.mIds[i]));
			}
			where.append(")");
		}
		if (query.mStatusFlags != 0) {
			where.append(" AND (status & ?) != 0");
			args.add(String.valueOf(query.mStatusFlags));
		}
		if (query.mOnlyVisible) {
			where.append(" AND visible = ?");
			args.add("1");
		}
		return db().query(TABLE, COLUMNS, where.toString(), args.toArray(new String[args.size()]),
				null, null, COLUMN_ID);
	}

	/** Pauses pending and running tasks; returns how many were paused. */
	public int pauseDownload(long... ids) {
		int count = 0;
		synchronized (LOCK) {
			for (long id : ids) {
				int status = statusOf(id);
				if (status != STATUS_PENDING && status != STATUS_RUNNING) {
					continue;
				}
				Task task = sTasks.get(id);
				if (task != null) {
					task.halt();
				}
				update(sDb, id, STATUS_PAUSED, PAUSED_BY_APP);
				count++;
			}
			startWaiting();
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** Starts paused tasks again, continuing their partial files; returns how many were resumed. */
	public int resumeDownload(long... ids) {
		int count = 0;
		synchronized (LOCK) {
			for (long id : ids) {
				if (statusOf(id) == STATUS_PAUSED) {
					start(id);
					count++;
				}
			}
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** Stops the tasks and deletes their rows and files; returns how many rows were deleted. */
	public int remove(long... ids) {
		int count = 0;
		synchronized (LOCK) {
			for (long id : ids) {
				Task task = sTasks.remove(id);
				if (task != null) {
					task.halt();
				}
				String[] args = { String.valueOf(id) };
				Cursor c = db().query(TABLE, new String[] { "local_filename" }, "_id = ?", args, null, null, null);
				if (c.moveToFirst()) {
					new File(c.getString(0)).delete();
				}
				c.close();
				count += sDb.delete(TABLE, "_id = ?", args);
			}
			startWaiting();
		}
		notifyChange();
		return count;
	}

	/** The database of the running application, opened again when the application changes (as between tests). */
	private static SQLiteDatabase db() {
		synchronized (LOCK) {
			Application app = ActivityThread.currentApplication();
			if (sApp != app) {
				for (Task task : sTasks.values()) {
					task.halt();
				}
				sTasks.clear();
				sApp = app;
				if (sDb != null) {
					sDb.close();
				}
				sDb = new Helper(app).getWritableDatabase();
				// Transfers end with the process: tasks left active wait as paused for a resume.
				ContentValues values = new ContentValues();
				values.put(COLUMN_STATUS, STATUS_PAUSED);
				values.put(COLUMN_REASON, PAUSED_BY_APP);
				sDb.update(TABLE, values, "status IN (?, ?)",
						new String[] { String.valueOf(STATUS_PENDING), String.valueOf(STATUS_RUNNING) });
			}
			return sDb;
		}
	}

	/** -1 when there is no such row. Called under LOCK. */
	private static int statusOf(long id) {
		Cursor c = db().query(TABLE, new String[] { COLUMN_STATUS }, "_id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	private static void update(SQLiteDatabase db, long id, int status, int reason) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, status);
		values.put(COLUMN_REASON, reason);
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/** Wi-Fi when wifi is true, else any network. */
	private static boolean isConnected(Context context, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = wifi ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Queues the task as pending and starts what the limit allows, or leaves it paused when it may use
	 * Wi-Fi only and Wi-Fi is off. Called under LOCK.
	 */
	private void start(long id) {
		Cursor c = db().query(TABLE, new String[] { "allowed_networks" }, "_id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return;
			}
			if (c.getInt(0) == Request.NETWORK_WIFI && !isConnected(sApp, true)) {
				update(sDb, id, STATUS_PAUSED, PAUSED_QUEUED_FOR_WIFI);
				return;
			}
			update(sDb, id, STATUS_PENDING, 0);
			startWaiting();
		} finally {
			c.close();
		}
	}

	/** Runs pending tasks, oldest first, on new threads while fewer than the limit run. Called under LOCK. */
	private void startWaiting() {
		int running = 0;
		for (Task task : sTasks.values()) {
			if (!task.mStopped) {
				running++;
			}
		}
		Cursor c = db().query(TABLE, new String[] { COLUMN_ID, "uri", "local_filename", "allowed_networks" },
				"status = ?", new String[] { String.valueOf(STATUS_PENDING) }, null, null, COLUMN_ID);
		try {
			while (running < sMaxRunning && c.moveToNext()) {
				long id = c.getLong(0);
				Task previous = sTasks.get(id);
				if (previous != null && !previous.mStopped) {
					continue;
				}
				Task task = new Task(id, c.getString(1), new File(c.getString(2)),
						c.getInt(3) == Request.NETWORK_WIFI, previous);
				sTasks.put(id, task);
				task.start();
				running++;
			}
		} finally {
			c.close();
		}
	}

	private void notifyChange() {
		mResolver.notifyChange(Downloads.ALL_DOWNLOADS_CONTENT_URI, null);
	}

	/** One run of a task, from start or resume until it ends, pauses or is stopped from outside. */
	private class Task extends Thread {
		private final long mId;
		private final String mUrl;
		private final File mFile;
		private final boolean mWifiOnly;
		private final Task mPrevious;
		private final Application mApp = sApp;
		private final SQLiteDatabase mDb = sDb;
		private volatile boolean mStopped;
		private volatile HttpURLConnection mConn;
		private long mDone;
		private long mTotal = -1;

		Task(long id, String url, File file, boolean wifiOnly, Task previous) {
			mId = id;
			mUrl = url;
			mFile = file;
			mWifiOnly = wifiOnly;
			mPrevious = previous;
		}

		/** From outside (pause, remove): the thread stops without storing a status. */
		void halt() {
			mStopped = true;
			HttpURLConnection conn = mConn;
			if (conn != null) {
				conn.disconnect();
			}
		}

		@Override
		public void run() {
			try {
				// An earlier run of the same task writes the same file: let it finish first.
				if (mPrevious != null) {
					mPrevious.join();
				}
				if (bytesSoFar() == 0 && mFile.length() > 0) {
					finish(STATUS_FAILED, ERROR_FILE_ALREADY_EXISTS);
					return;
				}
				mDone = mFile.length();
				mConn = (HttpURLConnection) new URL(mUrl).openConnection();
				if (mStopped) {
					return;
				}
				if (mDone > 0) {
					mConn.setRequestProperty("Range", "bytes=" + mDone + "-");
				}
				int code = mConn.getResponseCode();
				long length = mConn.getContentLengthLong();
				if (code == 416 && mDone > 0) {
					// The file was already whole when the task was paused.
					mTotal = mDone;
					finish(STATUS_SUCCESSFUL, 0);
					return;
				}
				if (code == HttpURLConnection.HTTP_OK) {
					mDone = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					finish(STATUS_FAILED, code >= 400 ? code : ERROR_UNHANDLED_HTTP_CODE);
					return;
				}
				mTotal = length > 0 ? mDone + length : -1;
				if (!save(STATUS_RUNNING, 0)) {
					return;
				}
				InputStream in = mConn.getInputStream();
				FileOutputStream out;
				synchronized (LOCK) {
					if (mStopped) {
						return;
					}
					out = new FileOutputStream(mFile, mDone > 0);
				}
				try {
					byte[] buffer = new byte[8192];
					long last = System.currentTimeMillis();
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						mDone += n;
						if (System.currentTimeMillis() - last >= PROGRESS_INTERVAL_MS) {
							last = System.currentTimeMillis();
							if (mWifiOnly && !isConnected(mApp, true)) {
								save(STATUS_PAUSED, PAUSED_QUEUED_FOR_WIFI);
								return;
							}
							if (!save(STATUS_RUNNING, 0)) {
								return;
							}
						}
					}
				} finally {
					out.close();
				}
				mTotal = mDone > 0 ? mDone : -1;
				finish(STATUS_SUCCESSFUL, 0);
			} catch (InterruptedException e) {
				// stopped while waiting for the earlier run
			} catch (FileNotFoundException e) {
				finish(STATUS_FAILED, ERROR_FILE_ERROR);
			} catch (IOException e) {
				if (!isConnected(mApp, false)) {
					save(STATUS_PAUSED, PAUSED_WAITING_FOR_NETWORK);
				} else {
					finish(STATUS_FAILED, ERROR_HTTP_DATA_ERROR);
				}
			} finally {
				if (mConn != null) {
					mConn.disconnect();
				}
				if (mStopped) {
					saveBytes();
				}
			}
		}

		private long bytesSoFar() {
			Cursor c = mDb.query(TABLE, new String[] { COLUMN_BYTES_DOWNLOADED_SO_FAR }, "_id = ?",
					new String[] { String.valueOf(mId) }, null, null, null);
			try {
				return c.moveToFirst() ? c.getLong(0) : 0;
			} finally {
				c.close();
			}
		}

		/** Stores status and progress unless the task was stopped from outside; false when stopped. */
		private boolean save(int status, int reason) {
			synchronized (LOCK) {
				if (mStopped) {
					return false;
				}
				ContentValues values = new ContentValues();
				values.put(COLUMN_STATUS, status);
				values.put(COLUMN_REASON, reason);
				values.put(COLUMN_BYTES_DOWNLOADED_SO_FAR, mDone);
				values.put(COLUMN_TOTAL_SIZE_BYTES, mTotal);
				mDb.update(TABLE, values, "_id = ?", new String[] { String.valueOf(mId) });
				if (status != STATUS_RUNNING && sTasks.get(mId) == this) {
					sTasks.remove(mId);
					startWaiting();
				}
			}
			notifyChange();
			return true;
		}

		/** Keeps the bytes written so far after a pause; a removed row is no longer there to update. */
		private void saveBytes() {
			synchronized (LOCK) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_BYTES_DOWNLOADED_SO_FAR, mDone);
				// A database closed on a change of application (as between tests) takes no more writes.
				if (mDb.isOpen()) {
					mDb.update(TABLE, values, "_id = ?", new String[] { String.valueOf(mId) });
				}
				if (sTasks.get(mId) == this) {
					sTasks.remove(mId);
				}
			}
			notifyChange();
		}

		/** Stores the final status, then broadcasts ACTION_DOWNLOAD_COMPLETE. */
		private void finish(int status, int reason) {
			if (save(status, reason)) {
				Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
				intent.setPackage(mPackageName);
				intent.putExtra(EXTRA_DOWNLOAD_ID, mId);
				mApp.sendBroadcast(intent);
			}
		}
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "downloads_provider.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
					+ " local_filename TEXT, local_uri TEXT, media_type TEXT, allowed_networks INTEGER, visible INTEGER,"
					+ " status INTEGER, reason INTEGER, total_size INTEGER, bytes_so_far INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
