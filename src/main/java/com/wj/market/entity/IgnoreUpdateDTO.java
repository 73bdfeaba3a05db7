/*
 * Plain holder for one ignored update, with a getter and a setter for each field and no logic of
 * its own.
 */
package com.wj.market.entity;

/**
 * ignore_update 表的一行：被忽略更新的应用
 */
public class IgnoreUpdateDTO {
	private String iconUrl;
	private String fileName;
	/**
	 * File size and version name are kept as text. Only fileVersionCode is numeric, and it is 0
	 * until it is set.
	 */
	private String fileSize;
	private String fileVersion;
	private int fileVersionCode;
	private String packageName;
	private String url;
	private String softId;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public int getFileVersionCode() {
		return fileVersionCode;
	}

	public void setFileVersionCode(int fileVersionCode) {
		this.fileVersionCode = fileVersionCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSoftId() {
		return softId;
	}

	public void setSoftId(String softId) {
		this.softId = softId;
	}
}
