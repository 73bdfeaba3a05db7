package com.wj.market.fileScanService;

/////// 视频信息
public class VideoInfo {

    public String filePath; // 文件路径
    public String mimeType;
    public String fileName;
    /**
     * Unlike the String fields, unset longs default to 0, not null.
     */
    public long fileSize; // 文件大小
    public String videoName; // 视频名
    public long timeLong; // 视频时长
}
