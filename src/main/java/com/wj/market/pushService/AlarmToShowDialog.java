/*
 * Receives the delayed broadcast scheduled for direct-recommend pushes and shows the dialog
 * activity only when a launcher seems to be in front. onReceive copies every text extra and colour
 * extra into fields. If the top task is a launcher, a worker thread caches the icon and starts
 * PushMessageDialog2 with the same extras. Otherwise it rebuilds an identical broadcast to itself
 * and sets an alarm for it one minute later, so the check repeats each minute until the user is at
 * the home screen or the check cannot decide.
 */
package com.wj.market.pushService;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.wj.factory.CTools;
import com.wj.market.MarketApplication;
import com.wj.market.util.MarketConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AlarmToShowDialog extends BroadcastReceiver {
	/**
	 * These defaults are replaced in onReceive by the extras, which are null when absent.
	 */
	private String strTitle = "";
	private String strContent = "";
	private String strSoftId = "";
	private String strPackageName = "";
	private String strUrl = "";
	private String strIcon = "";
	private String strVersion = "";
	private String strVercode = "0";
	private String strSize = "";
	// 以下数据由服务器解析，色彩值分别对应，默认值-1
	private int titleTxtColor = -1;
	private int titleBGColor = -1;
	private int contentTxtColor = -1;
	private int contentBGColor = -1;
	private int lBtnTxtColor = -1;
	private int rBtnTxtcolor = -1;
	private int rBtnBGColor = -1;
	private int bottomBGColor = -1;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		strTitle = intent.getStringExtra("title");
		strContent = intent.getStringExtra("content");
		strSoftId = intent.getStringExtra("softId");
		strPackageName = intent.getStringExtra("packageName");
		strIcon = intent.getStringExtra("iconUrl");
		strUrl = intent.getStringExtra("url");
		strSize = intent.getStringExtra("size");
		strVersion = intent.getStringExtra("version");
		strVercode = intent.getStringExtra("vercode");
		titleTxtColor = intent.getIntExtra("titleTxtColor", -1);
		titleBGColor = intent.getIntExtra("titleTxtBGColor", -1);
		contentTxtColor = intent.getIntExtra("infoTxtColor", -1);
		contentBGColor = intent.getIntExtra("infoTxtBGColor", -1);
		lBtnTxtColor = intent.getIntExtra("lBtnTxtColor", -1);
		rBtnTxtcolor = intent.getIntExtra("rBtnTxtColor", -1);
		rBtnBGColor = intent.getIntExtra("rBtnBGColor", -1);
		bottomBGColor = intent.getIntExtra("bottomBGColor", -1);

		// 先判断用户当前是否在桌面，如果在桌面，则显示
		if (isUserAtLauncher()) {
			// Icon saving and the activity start run off the broadcast thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					showDirectDialog();// 显示
				}
			}).start();
		} else { // 不在桌面，暂时不显示
			// Resends the same extras to this receiver; with request code 0 and
			// FLAG_UPDATE_CURRENT, a newer push replaces this pending retry.
			Log.e("H3c", "后台已经接受，现在不是桌面，等1分钟后再试..");
			AlarmManager alarmMgr = (AlarmManager) MarketApplication.getMarketApplicationContext().getSystemService(
					Context.ALARM_SERVICE);
			// 通过Intent唤醒
			Intent pushIntent = new Intent(MarketApplication.getMarketApplicationContext().getApplicationContext(), AlarmToShowDialog.class);
			pushIntent.putExtra("title", strTitle);
			pushIntent.putExtra("content", strContent);
			pushIntent.putExtra("softId", strSoftId);
			pushIntent.putExtra("size", strSize);
			pushIntent.putExtra("packageName", strPackageName);
			pushIntent.putExtra("iconUrl", strIcon);
			pushIntent.putExtra("url", strUrl);
			pushIntent.putExtra("version", strVersion);
			pushIntent.putExtra("vercode", strVercode);

			// 设置界面UI样式
			pushIntent.putExtra("titleTxtColor", titleTxtColor);
			pushIntent.putExtra("titleTxtBGColor", titleBGColor);
			pushIntent.putExtra("infoTxtColor", contentTxtColor);
			pushIntent.putExtra("infoTxtBGColor", contentBGColor);
			pushIntent.putExtra("lBtnTxtColor", lBtnTxtColor);
			pushIntent.putExtra("rBtnTxtColor", rBtnTxtcolor);
			pushIntent.putExtra("rBtnBGColor", rBtnBGColor);
			pushIntent.putExtra("bottomBGColor", bottomBGColor);
			pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 界面需要用到新栈显示

			PendingIntent pendIntent = PendingIntent.getBroadcast(MarketApplication.getMarketApplicationContext().getApplicationContext(), 0, pushIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// 60000 ms is one minute; the retry continues for as long as isUserAtLauncher returns
			// false.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendIntent);
		}
	}

	/**
	 * 判断用户当前是否在桌面（无法判断时视为在桌面）
	 */
	private boolean isUserAtLauncher() {
		// 获取用户操作的前台activity
		ActivityManager am = (ActivityManager) MarketApplication.getMarketApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested.
		List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
		if (appList != null) {
			try {
				if (appList.size() > 0) {
					// Matches when the top activity's component string contains lowercase
					// "launcher"; a null or empty list, or any exception, counts as being at the
					// launcher, so a failed check shows the dialog instead of retrying.
					return appList.get(0).topActivity.toString().contains("launcher");
				}
			} catch (Exception e) {

			}
		}
		return true;
	}

	/**
	 * 直接推荐模式显示
	 */
	private void showDirectDialog() {

		// The icon is cached under the soft id and skipped when that id would resolve outside the
		// icon folder.
		String iconPath = iconPathFor(strSoftId);
		// 获取icon
		if (iconPath != null) {
			CTools.getInstance().saveBitmapToFile(strIcon, iconPath);
		}
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		Intent mIntent = new Intent(MarketApplication.getMarketApplicationContext(), PushMessageDialog2.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra("title", strTitle);
		mIntent.putExtra("content", strContent);
		mIntent.putExtra("softId", strSoftId);
		mIntent.putExtra("size", strSize);
		mIntent.putExtra("packageName", strPackageName);
		mIntent.putExtra("iconUrl", strIcon);
		mIntent.putExtra("url", strUrl);
		mIntent.putExtra("version", strVersion);
		mIntent.putExtra("vercode", strVercode);

		// 设置界面UI样式
		mIntent.putExtra("titleTxtColor", titleTxtColor);
		mIntent.putExtra("titleTxtBGColor", titleBGColor);
		mIntent.putExtra("infoTxtColor", contentTxtColor);
		mIntent.putExtra("infoTxtBGColor", contentBGColor);
		mIntent.putExtra("lBtnTxtColor", lBtnTxtColor);
		mIntent.putExtra("rBtnTxtColor", rBtnTxtcolor);
		mIntent.putExtra("rBtnBGColor", rBtnBGColor);
		mIntent.putExtra("bottomBGColor", bottomBGColor);
		MarketApplication.getMarketApplicationContext().startActivity(mIntent);
	}

	/**
	 * 返回图标文件路径，不在图标目录内时返回null
	 */
	private static String iconPathFor(String name) {
		File dir = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/icon");
		File file = new File(dir, name + ".png");
		try {
			// Comparing canonical paths means a name containing .. or a separator that would leave
			// the icon folder yields null.
			if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				return MarketConstants.DOWNLOAD_FILE_PATH + "/icon/" + name + ".png";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 检查程序是否已安装,并返回版本号
	 * 
	 * @param mPNAME
	 *            包名
	 * @return 版本号
	 */
	public int checkApkExistVersion(String mPNAME) {
		// It reads mContext, so it works only after onReceive has set it; an unknown, null or
		// empty package gives 0.
		int version = 0;
		if ((mPNAME != null) && (!"".equals(mPNAME))) {
			try {
				PackageInfo info = mContext.getPackageManager().getPackageInfo(
						mPNAME, PackageManager.GET_UNINSTALLED_PACKAGES);
				// 版本
				version = info.versionCode;
			} catch (PackageManager.NameNotFoundException ex) {// 该应用尚未安装
				version = 0;
			}
		}
		return version;
	}
}
