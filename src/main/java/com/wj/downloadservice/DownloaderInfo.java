/*
 * Holds the visible status of one download: its state code, progress percent, byte counts, target
 * file path and descriptive fields, all through plain getters and setters. Downloader's part
 * threads, its progress thread and its control methods read and write the same instance without
 * locking. The state field is how pause, stop and error reach the running threads.
 */
package com.wj.downloadservice;

public class DownloaderInfo {

	/**
	 * Set from System.currentTimeMillis when Downloader completes a download; it stays 0 until
	 * then.
	 */
	private long doneTime;
	private String version;
	private int versionCode = -1;
	private String softId;

	public String getSoftId() {
		return softId;
	}

	public void setSoftId(String softId) {
		this.softId = softId;
	}

	public long getDoneTime() {
		return doneTime;
	}

	public void setDoneTime(long doneTime) {
		this.doneTime = doneTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	private String packageName;
	/**
	 * With the no-argument constructor, -1 marks state, progress, completed bytes and size as
	 * unset; -1 is also Downloader's STOP and INIT code.
	 */
	private int state = -1;
	private String saveFilePath;
	private int progress = -1;
	private long compeleteSize = -1;
	private long fileSize = -1;
	private String urlstr;
	private String fileName;
	private String iconUrl;

	public long getCompeleteSize() {
		return compeleteSize;
	}

	/**
	 * Downloader fills this from the summed saved ranges on resume, or estimates it from the
	 * stored percentage during a download.
	 */
	public void setCompeleteSize(long mCompeleteSize) {
		this.compeleteSize = mCompeleteSize;
	}

	public String getUrlstr() {
		return urlstr;
	}

	public void setUrlstr(String mUrlstr) {
		this.urlstr = mUrlstr;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String mFileName) {
		this.fileName = mFileName;
	}

	public DownloaderInfo() {

	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String mPackageName) {
		this.packageName = mPackageName;
	}

	/**
	 * Downloader builds it with state WAITING, progress 0 and completed size 0.
	 */
	public DownloaderInfo(String urlstr, String fileName, String packageName,
			int state, String saveFilePath, int progress, long compeleteSize,
			long fileSize, String iconUrl, String verison, int verisonCode,
			String softId) {
		this.urlstr = urlstr;
		this.fileName = fileName;
		this.packageName = packageName;
		this.state = state;
		this.compeleteSize = compeleteSize;
		this.saveFilePath = saveFilePath;
		this.progress = progress;
		this.fileSize = fileSize;
		this.iconUrl = iconUrl;
		this.version = verison;
		this.versionCode = verisonCode;
		this.softId = softId;

	}

	public int getState() {
		return state;
	}

	public void setState(int mState) {
		this.state = mState;
	}

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public void setSaveFilePath(String mSaveFilePath) {
		this.saveFilePath = mSaveFilePath;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int mProgress) {
		this.progress = mProgress;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long mFileSize) {
		this.fileSize = mFileSize;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String mIconUrl) {
		this.iconUrl = mIconUrl;
	}
}
