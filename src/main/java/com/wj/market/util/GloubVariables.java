/*
 * Process-wide state shared through public static fields. It holds app maps keyed by package name,
 * the user's settings flags, references to the live Main, manage activity and download service,
 * and several in-progress flags. Any class can read or overwrite these fields directly. The two
 * helpers combine settings with CTools device checks: one decides whether images may load, the
 * other whether to open the root install confirmation.
 */
package com.wj.market.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.market.Main;
import com.wj.market.MarketApplication;
import com.wj.market.manage.Main_Manage_Activity2;
import com.wj.market.util.confirmDialog.RootInstallConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class GloubVariables {
	//本地应用信息,用来检测应用更新,key=pName
	public static HashMap<String, CSoft> g_localAppList = new HashMap<String, CSoft>();
	// 用来过滤重复安装 的变量
	public static ArrayList<String> g_tmpInstall = new ArrayList<String>();
	// 更新应用信息,key=pName
	public static  HashMap<String, CSoft> g_updateAppList = new HashMap<String, CSoft>();
	// 点击安装的包的对应的softid
	public static HashMap<String, String> g_pnameAndsoftidMap =  new HashMap<String, String>();
	
	public static int  g_allAppSize = 0;
	/**
	 * 24 hours in milliseconds: 1000*60*60*24 = 86,400,000.
	 */
	public static long nextRequestPushServiceSpace = 1000*60*60*24;
	//5577装机必备，用于判断版本
	public static int g_5577market_local_version;
	///////////////////////////////////设置 start/////////////////////////////////
	// 只用wifi 下载
	public static boolean SETTING_ONLYWIFI_DOWNLOAD = false;
	// 3G网络下没有图片
	public static boolean SETTING_3GNO_PHOTO = false;
	// 下载后自动安装
	public static boolean SETTING_INSTALL_BY_DOWNLOADED = true;
	// root后台静默安装
	public static boolean SETTING_ROOT_BACKINSTALL = false;
	// 安装后删除
	public static boolean SETTING_DELETEAPK_BY_INSTALLED=false;
	// 更新提醒,默认提醒
	public static boolean SETTING_NOTIFY_BY_UPDATE=true;
	// 同时下载最大任务数
	public static int SETTING_MAXNUMBER_WITH_DOWNLOAD=3;
	// wifi切换到不可用网络的时候是否提示
	public static boolean SHOW_WIFI_CONFIRM=true;
	///////////////////////////////////设置 end/////////////////////////////////
	
	public static Main_Manage_Activity2 appManageAct ;
	public static Main appMain;
	public static com.wj.market.download.MarketDownloadService g_DownloadService;// set when MarketApplication binds the service
	//是否登录成功
	public static boolean LOGIN_PASS=false;
	//是否是root
	public static boolean ROOT_FLAG=true;
	public static long MARKET_INSTALL_TIME = -1;
	//是否有内部自动安装 线程已经开启  >0 开启  =0 可以开启 <0 关闭
	public static int isRootInstalling = 0;
	//是否正在微信下载过程中
	public static boolean isDownloadingWechat = false;
	//是否在软件详细页面
	public static boolean isSoftwareDetailPage = false;
	public static CSoft gCSoft = null;
	
	/**
	 * Returns false only when the 3G-no-photo setting is on and Wi-Fi is not active; every other
	 * combination returns true.
	 */
	public static boolean isShowPhoto(){
		//true：显示图片；false：3G下不显示图片
		if(GloubVariables.SETTING_3GNO_PHOTO&&!CTools.getInstance().isWifiActive(MarketApplication.getMarketApplicationContext())){
			return false;
		}
		return true;
	}
	
	/**
	 * Opens RootInstallConfirmDialog only when all four checks pass: ROOT_FLAG, background root
	 * install off, the SHOW_ROOTINSTALL_CONFIRM preference (default true) not cleared, and CTools
	 * reporting a rooted system. Because of && short-circuiting, isRootSystem runs only after the
	 * cheaper checks succeed.
	 */
	public static void showRootDialog(){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(MarketApplication.getMarketApplicationContext());
		boolean showRootInstallConf = settings.getBoolean(
				"SHOW_ROOTINSTALL_CONFIRM", true);
    	if(ROOT_FLAG&&!GloubVariables.SETTING_ROOT_BACKINSTALL&&showRootInstallConf&&CTools.getInstance().isRootSystem()){
    		Intent it = new Intent(MarketApplication.getMarketApplicationContext(),RootInstallConfirmDialog.class);
    		// NEW_TASK is required because the activity is started from the application context,
    		// not from an activity.
    		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		MarketApplication.getMarketApplicationContext().startActivity(it);
    	}
	}
}
