/*
 * Mutable carrier with one private field per column of the stored row and a plain getter and
 * setter for each. None of them validate input, so a fresh bean holds null strings and a download
 * id of 0 until it is filled. The download id is a long, while the version code is kept as text.
 */
package com.wj.db;

/**
 * download_done 表的一行：softId 与下载id及显示信息。未找到时 softId 为 null
 */
public class MarketDownloadIDBean {
	private String softId;
	private long downloadId;
	private String softName;
	private String icon_url;
	private String versionName;
	private String versionCode;
	private String packageName;

	public String getSoftId() {
		return softId;
	}

	public void setSoftId(String softId) {
		this.softId = softId;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public String getSoftName() {
		return softName;
	}

	public void setSoftName(String softName) {
		this.softName = softName;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
