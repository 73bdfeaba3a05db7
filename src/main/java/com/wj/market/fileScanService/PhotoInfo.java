package com.wj.market.fileScanService;

/**
 * 照片信息
 *
 */
public class PhotoInfo {

    /**照片id**/
    public String _id;
    /**照片名**/
    public String fileName;
    /**照片路径**/
    public String filePath;
    /**照片时间**/
    public String time;
    /**照片大小**/
    public long fileSize;
    /**照片缩略图路径**/
    public String thumbPath;
}
