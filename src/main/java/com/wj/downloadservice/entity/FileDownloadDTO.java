/*
 * Value object for one thread's byte range of a download. Its single constructor takes all twelve
 * values in field order, and only getters follow, so an instance is not changed through this class
 * after creation. Besides the range and progress, each thread's record also repeats the download's
 * own details: total size, version name and code, URL, file name, package, icon URL and soft id.
 */
package com.wj.downloadservice.entity;

/**
 * download_info 表的一行：一个下载线程负责的分段 [startPos, endPos] 及已完成字节数
 */
public class FileDownloadDTO {
	private int threadId;
	private long startPos;
	private long endPos;
	/**
	 * Bytes finished within this thread's range, held separately from totalSize.
	 */
	private long compeleteSize;
	private long totalSize;
	private String verison;
	private int verisonCode;
	private String url;
	private String fileName;
	private String packageName;
	private String iconUrl;
	private String softId;

	public FileDownloadDTO(int threadId, long startPos, long endPos,
			long compeleteSize, long totalSize, String verison, int verisonCode,
			String url, String fileName, String packageName, String iconUrl,
			String softId) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.totalSize = totalSize;
		this.verison = verison;
		this.verisonCode = verisonCode;
		this.url = url;
		this.fileName = fileName;
		this.packageName = packageName;
		this.iconUrl = iconUrl;
		this.softId = softId;
	}

	public int getThreadId() {
		return threadId;
	}

	public long getStartPos() {
		return startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public long getCompeleteSize() {
		return compeleteSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public String getVerison() {
		return verison;
	}

	public int getVerisonCode() {
		return verisonCode;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getSoftId() {
		return softId;
	}
}
