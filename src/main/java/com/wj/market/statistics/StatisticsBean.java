/*
 * Mutable holder for one app's identifiers and its entry, download, download-done and install-tap
 * counters.
 */
package com.wj.market.statistics;

public class StatisticsBean {
	public String softid;
	public String packageName;
	public String sofnName;
	public int enterCount;
	public int downloadCount;// 下载按钮点击次数
	public int downloadDoneCount;//下载完毕次数
	public int installCount;//安装按钮点击次数
}
