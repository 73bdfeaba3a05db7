package com.wj.market.fileScanService;

/////// 文件信息
/**
 * 文件信息
 */
public class FileInfo {

    public String fileTime;	// 文件时间
    public String fileName; // 文件名
    public String filePath; // 文件路径
    public String fileSize; // 文件大小
    public FileType fileType; // 文件类型

    /**
     * 文件类型
     */
    enum FileType {
        /**
         * FileType is package-private, so only this package can name its values.
         */
        XML, TXT, DOC, XLS, PPT, PDF
    };
}
