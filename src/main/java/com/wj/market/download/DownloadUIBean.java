/*
 * Presents DownloaderInfo under the row names of the old download list. Each accessor here
 * forwards to an inherited field, and downloadId is the only field of its own: it holds the id
 * used for download lookups.
 */
package com.wj.market.download;

import com.wj.downloadservice.DownloaderInfo;

/**
 * 下载列表一行的界面数据(新下载模块)。它是一个 DownloaderInfo，加上下载id；
 * 新模块的取值名映射到同一字段 (title=fileName, iconPath=iconUrl, currentSize=compeleteSize,
 * totalSize=fileSize, versionName=version)。state 存 DownloadManager 的 STATUS_* 码。
 */
public class DownloadUIBean extends DownloaderInfo {
	private long downloadId;

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public String getTitle() {
		return getFileName();
	}

	public void setTitle(String title) {
		setFileName(title);
	}

	public String getIconPath() {
		return getIconUrl();
	}

	public void setIconPath(String iconPath) {
		setIconUrl(iconPath);
	}

	public void setCurrentSize(long currentSize) {
		setCompeleteSize(currentSize);
	}

	public long getTotalSize() {
		return getFileSize();
	}

	public void setTotalSize(long totalSize) {
		setFileSize(totalSize);
	}

	public String getVersionName() {
		return getVersion();
	}

	public void setVersionName(String versionName) {
		setVersion(versionName);
	}

	/**
	 * Parses the text code, so "12" sets 12. A null or non-numeric string such as "1.2" leaves the
	 * inherited value unchanged.
	 */
	public void setVersionCode(String versionCode) {
		try {
			setVersionCode(Integer.parseInt(versionCode));
		} catch (NumberFormatException e) {
			// not a number: versionCode keeps its default
		}
	}
}
