package com.wj.factory;

import android.graphics.drawable.Drawable;

/**
 * Data holder for one app entry in a list. Numeric-looking fields are kept as strings. Grade and
 * Count default to "0" because ListAdpter passes them to Integer.parseInt, and an empty string
 * there would throw.
 */
public class CSoft {
    private String m_title = "";
    private String m_size = "0";
    /**
     * Numeric size kept beside the display string m_size; the setters never keep the two in step.
     */
    private long m_sizeL = 0;
    private String m_ver = "";
    private String m_verCode = "0";
    private String PackageName = "";
    /**
     * Holds -5 until a download is queued. ListAdpter then stores the id returned by
     * addDownloadTask here and passes it to getAppState on every bind and click.
     */
    private long downloadId = -5;// 下载ID
    private String SoftID = "";
    private String Grade = "0";
    private String IcoUrl = "";
    private String Count = "0";
    private String LocalVer = "";
    private String Content = "";
    private String URL = "";
    private String Money = "";
    private String Language = "";
    private String ImageUrl = "";
    /**
     * Inside this class the simple name System resolves to this field, not java.lang.System, so
     * any use of the platform class here must be fully qualified.
     */
    private String System = "";
    private int state;

    private String time = "";
    /**
     * Unlike the other string fields this has no default, so getLocalFilePath returns null until
     * it is set.
     */
    private String localFilePath;// 本地文件路径
    // 图标
    private Drawable iconDrawable;

    /**
     * @return the title
     */
    public String getTitle() {
        return m_title;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public long getM_sizeL() {
        return m_sizeL;
    }

    public void setM_sizeL(long m_sizeL) {
        this.m_sizeL = m_sizeL;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public void setTitle(String title) {
        this.m_title = title;
    }

    /**
     * @return the size
     */
    public String getSize() {
        return m_size;
    }

    /**
     * @param size
     *            the size to set
     */
    public void setSize(String size) {
        this.m_size = size;
    }

    /**
     * @return the ver
     */
    public String getVer() {
        return m_ver;
    }

    /**
     * @param ver
     *            the ver to set
     */
    public void setVer(String ver) {
        this.m_ver = ver;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    /**
     * @return the softID
     */
    public String getSoftID() {
        return SoftID;
    }

    /**
     * @param softID
     *            the softID to set
     */
    public void setSoftID(String softID) {
        this.SoftID = softID;
    }

    /**
     * @return the grade
     */
    public String getGrade() {
        return Grade;
    }

    /**
     * @param grade
     *            the grade to set
     */
    public void setGrade(String grade) {
        this.Grade = grade;
    }

    /**
     * @return the iconUrl
     */
    public String getIcoUrl() {
        return IcoUrl;
    }

    /**
     * @param iconUrl
     *            the iconUrl to set
     */
    public void setIcoUrl(String iconUrl) {
        IcoUrl = iconUrl;
    }

    public String getVerCode() {
        return m_verCode;
    }

    public void setVerCode(String verCode) {
        this.m_verCode = verCode;
    }

    /**
     * @return the count
     */
    public String getCount() {
        return Count;
    }

    /**
     * @param count
     *            the count to set
     */
    public void setCount(String count) {
        Count = count;
    }

    /**
     * @return the localVer
     */
    public String getLocalVer() {
        return LocalVer;
    }

    /**
     * @param localVer
     *            the localVer to set
     */
    public void setLocalVer(String localVer) {
        LocalVer = localVer;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return Content;
    }

    /**
     * @param content
     *            the content to set
     */
    public void setContent(String content) {
        Content = content;
    }

    /**
     * @return the uRL
     */
    public String getURL() {
        return URL;
    }

    /**
     * @param uRL
     *            the uRL to set
     */
    public void setURL(String uRL) {
        URL = uRL;
    }

    /**
     * @return the money
     */
    public String getMoney() {
        return Money;
    }

    /**
     * @param money
     *            the money to set
     */
    public void setMoney(String money) {
        Money = money;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return Language;
    }

    /**
     * @param language
     *            the language to set
     */
    public void setLanguage(String language) {
        Language = language;
    }

    /**
     * @return the imageUrl
     */
    public String getImageUrl() {
        return ImageUrl;
    }

    /**
     * @param imageUrl
     *            the imageUrl to set
     */
    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    /**
     * @return the system
     */
    public String getSystem() {
        return System;
    }

    /**
     * @param system
     *            the system to set
     */
    public void setSystem(String system) {
        System = system;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

}
