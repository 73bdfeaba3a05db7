// Working replacement of the download helper library, in the form this app calls (getInstance over the in-app DownloadManager): pause, resume and the state of one task.
package cn.trinea.android.common.util;

import android.database.Cursor;

import com.mozillaonline.providers.DownloadManager;

public class DownloadManagerPro {

	private static DownloadManagerPro instance;

	private final DownloadManager mManager;

	private DownloadManagerPro(DownloadManager manager) {
		mManager = manager;
	}

	public static synchronized DownloadManagerPro getInstance(DownloadManager manager) {
		if (instance == null || instance.mManager != manager) {
			instance = new DownloadManagerPro(manager);
		}
		return instance;
	}

	/** Pauses a pending or running task; returns 1 if it was paused, else 0. */
	public int pauseDownload(long downloadId) {
		return mManager.pauseDownload(downloadId);
	}

	/** Resumes a paused task; returns 1 if it was resumed, else 0. */
	public int resumeDownload(long downloadId) {
		return mManager.resumeDownload(downloadId);
	}

	/** A DownloadManager.STATUS_* value, or -1 when there is no such task. */
	public int getStatusById(long downloadId) {
		return getInt(downloadId, DownloadManager.COLUMN_STATUS);
	}

	/** {bytes so far, total bytes (-1 while unknown), status}; {-1, -1, -1} when there is no such task. */
	public int[] getBytesAndStatus(long downloadId) {
		int[] result = { -1, -1, -1 };
		Cursor c = mManager.query(new DownloadManager.Query().setFilterById(downloadId));
		try {
			if (c.moveToFirst()) {
				result[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				result[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				result[2] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/** For a failed task a DownloadManager.ERROR_* value or an HTTP status code; -1 when there is no such task. */
	public int getErrorCode(long downloadId) {
		return getInt(downloadId, DownloadManager.COLUMN_REASON);
	}

	private int getInt(long downloadId, String column) {
		Cursor c = mManager.query(new DownloadManager.Query().setFilterById(downloadId));
		try {
			return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column)) : -1;
		} finally {
			c.close();
		}
	}
}
