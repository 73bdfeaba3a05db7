// Working replacement of the in-app download provider library: the URI on which the DownloadManager replacement announces every change to its tasks.
package com.mozillaonline.providers.downloads;

import android.net.Uri;

public final class Downloads {

	/** Observe with notifyForDescendants true; every insert, progress step, status change and removal is notified here. */
	public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://com.mozillaonline.downloads/all_downloads");

	private Downloads() {
	}
}
