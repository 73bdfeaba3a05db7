/*
 * Receives completion and failure reports for one download, identified by URL, package, file path,
 * soft id, name and icon URL.
 */
package com.wj.downloadservice;

public interface DownloaderCallback {

	public void callbackWhenDownloadTaskDone(String urlstr,String packageName,String saveFilePath,String softId,String fileName,String iconUrl);
	public void callbackWhenDownloadTaskError(String urlstr,String packageName,String saveFilePath,String softId,String fileName,String iconUrl);
}
