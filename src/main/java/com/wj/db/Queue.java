/*
 * Holds the state of one app download in memory. This covers table and server IDs, name, package,
 * download and icon URLs, save path, version, size, rating, progress, byte counts, two intent
 * strings, cancel and auto-run flags, and a state code. Nearly every member is a plain getter or
 * setter over a field with a default. The exception is getFileLength(URL), which asks the server
 * for the file length over HTTP. Nothing in the class saves itself or performs the download.
 */
package com.wj.db;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Queue {
    
    private int id = -1; // 表中ID
    
    private String AppId = ""; // 服务端ID
    
    private String name = ""; // APP名称
    
    private String url = ""; // 下载地址
    
    private String icourl = "";//icon地址
    
    private String pname = "";//包名 
    
    private String savePath = ""; // 保存路径
    
    /**
     * setProgress stores any int, with no range check.
     */
    private int intProgress = 0; // 当前进度
    
    private String version = ""; // 版本
    
    private String vCode = ""; // 版本Code
    
    private String size = ""; // 包大小
    
    private String grade = ""; // 评分
    
    /**
     * fileLength and downSize are set independently. Nothing in this class derives progress from
     * them.
     */
    private long fileLength = 0;//文件大小 
    
    private long downSize = 0; // 已经下载大小
    
    private String downingIntent;
    
    private String completeIntent;
    
    private boolean cancel = false; // 是否暂停
    
    private boolean autoRun = false; // 是否已运行
    
    /**
     * Starts at -1. setState stores any int without checking it.
     */
    private int State = -1;//下载状态

    public String getGrade() {
        return grade;
    }

    public void setGrade(String gread) {
        this.grade = gread;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String Appid) {
        this.AppId = Appid;
    }
    public String getpname() {
        return pname;
    }

    public void setpname(String Packagename) {
        this.pname = Packagename;
    }
    public int getState() {
        return State;
    }

    public void setState(int State) {
        this.State = State;
    }
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String strversion) {
        this.version = strversion;
    }
    
    public int getProgress() {
        return intProgress;
    }

    public void setProgress(int Progress) {
        this.intProgress = Progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getIcoUrl() {
        return icourl;
    }

    public void setIcoUrl(String url) {
        this.icourl = url;
    }
    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getDowningIntent() {
        return downingIntent;
    }

    public void setDowningIntent(String downingIntent) {
        this.downingIntent = downingIntent;
    }

    public String getCompleteIntent() {
        return completeIntent;
    }

    public void setCompleteIntent(String completeIntent) {
        this.completeIntent = completeIntent;
    }
    
    public long getFileLength() {
        return fileLength;
    }

    /**
     * Returns the length reported for url, or -1 when it is unknown or cannot be read, without
     * storing it in fileLength. Use setFileLength to keep it.
     */
    public long getFileLength(URL url) {//获取文件大小
    	HttpURLConnection httpURL = null;
    	try {
			// openConnection only prepares the request. getContentLength performs the actual
			// connection, so this call does network I/O on the calling thread.
			httpURL = (HttpURLConnection) url.openConnection();
			// getContentLength returns an int that is widened to long. It gives -1 when the length
			// header is missing.
			return httpURL.getContentLength();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// The finally block disconnects on the success path too, before the length is handed
			// back.
			if (httpURL != null) httpURL.disconnect();
		}
		
		// Reached only after an IOException has been caught and printed.
		return -1;
    	
	}
    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getDownSize() {
        return downSize;
    }
    
    public void setDownSize(long downSize) {
        this.downSize = downSize;
    }
    
    public boolean isCancel() {
        return cancel;
    }
    
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    
    public boolean isAutoRun() {
        return autoRun;
    }
    
    public void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
    }

    public String getVcode() {
        return vCode;
    }

    public void setVcode(String vcode) {
        this.vCode = vcode;
    }

}
