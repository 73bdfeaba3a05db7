/*
 * Runs on each alarm broadcast to poll a push server for one app recommendation, then decides
 * whether and how to show it. onReceive stores the context, preferences and push database;
 * requestMessageFromServer then picks the next alarm delay. When an hour has passed since the last
 * poll, it also fetches and parses XML on a worker thread into mInfo. The handler moves
 * reciveMessage onto another thread, which filters the push by SDK level, earlier pushes, a
 * one-day gap and the installed version. It records the push and acts on its mode: a delayed
 * dialog broadcast, a download followed by a notification, or a notification at once. mInfo,
 * mLastMessageTime and mSDKVersion are fields shared across these threads, and
 * requestMessageFromServer must set them before reciveMessage reads them.
 */
package com.wj.market.pushService;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.wj.db.MarketDownloadIDDAO;
import com.wj.db.PushDBDAO;
import com.wj.factory.CTools;
import com.wj.factory.SAX_XML_PushMessage;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.entity.PushDBDTO;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.PushMessageDialog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";
	/**
	 * Base query; requestMessageFromServer appends a para argument built from device and market
	 * details.
	 */
	private static final String PUSHSERVICE_ADD = "http://m.pushserver.example/xml.asp?a=16";
	private Context mContext;
	/**
	 * Id and time of the newest stored push, read on every poll; the time gates both the
	 * eight-hour wait below and the one-day limit in reciveMessage.
	 */
	private String mLastMessageId;
	private long mLastMessageTime;
	private SharedPreferences mSP;
	private PushDBDAO pushDB;

	/**
	 * Parsed server reply, written on the fetch thread and later read by reciveMessage,
	 * firstDownloadLastShow and CompleteReceiver.
	 */
	private PushAppInfo mInfo;
	/**
	 * Set only in the polling branch, which is also the only path that leads to reciveMessage
	 * comparing against it.
	 */
	private int mSDKVersion; // SDK版本
	private CompleteReceiver completeReceiver;// 下载监听
	/**
	 * Task id of the pushed app's download; CompleteReceiver compares every completion broadcast
	 * against it.
	 */
	private long downloadId;// 下载id

	// 处理推送信息
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// What 20 is sent by the fetch thread once a non-null reply is parsed; 21 is sent by
			// reciveMessage in download mode.
			switch (msg.what) {
			case 20:
				// 在单独线程中接收消息
				new Thread(new Runnable() {
					@Override
					public void run() {
						// reciveMessage sleeps ten seconds, so it must not run on the handler's
						// thread.
						reciveMessage();
					}
				}).start();
				break;
			// 先下载，完成后显示通知
			case 21:
				firstDownloadLastShow(mInfo);
				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.e("H3c","进来了..");
		// Kept in fields because the polling, filtering and display steps read them later, partly
		// from other threads.
		mContext = context;
		mSP = PreferenceManager.getDefaultSharedPreferences(mContext);
		pushDB = PushDBDAO.getInstance(mContext);
		requestMessageFromServer();
	}

	/**
	 * 向服务器请求服务器要发送的消息.
	 * 
	 * 服务器返回结果后, 进行数据处理, 如果有要通知的消息, 则按时间间隔推送
	 */
	private void requestMessageFromServer() {
		final AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// 0 means never polled, 1 marks that the first-install delay was already set, and any
		// other value is the time of the last request.
		long lastPushTime = mSP.getLong("lastPushMessageTime", 0l);
		PushDBDTO lastMassage = pushDB.getLastMessage();
		mLastMessageId = lastMassage.getMessageId();
		// The stored time is read as milliseconds; Long.valueOf throws NumberFormatException if
		// the string is not numeric.
		mLastMessageTime = Long.valueOf(lastMassage.getMessageTime());
		// 通过Intent唤醒
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		// The same target and request code with FLAG_UPDATE_CURRENT are used every time, so each
		// branch below replaces the single pending alarm instead of adding another.
		PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 0 为第一次安装
		if (lastPushTime == 0) {
			// Storing 1 lets the next wake-up pass this branch; because 1 plus one hour is long in
			// the past, that wake-up polls unless the newest stored push is too recent.
			mSP.edit().putLong("lastPushMessageTime", 1l).commit();
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, pendIntent);
			Log.i(TAG, "首次安装等一个小时后再来吧");
		} else if (mLastMessageTime + GloubVariables.nextRequestPushServiceSpace > System.currentTimeMillis()) {
			// Reached when the newest stored push is younger than nextRequestPushServiceSpace; the
			// check is retried in eight hours.
			Log.i(TAG, "等8个小时后再来吧");
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 8L, pendIntent);
		} else if (lastPushTime + AlarmManager.INTERVAL_HOUR <= System.currentTimeMillis()) {
			// 计算跟服务器交互的数据
			// 剩余空间大小。
			long freeSpace = CTools.getInstance().getFreeSpaceAtDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
			// 市场版本号。
			int mMarketVersionCode = 1;
			// Polling branch, taken once at least an hour has passed since the last request; if
			// the package lookup fails, the version code stays 1.
			try {
				PackageInfo packInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				mMarketVersionCode = packInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// 标记手机操作系统的版本号，直接为int型, 如android2.3是9,android4.1是16
			mSDKVersion = MarketConstants.SDK_VERSION;
			String mPhoneModel = Build.MODEL;
			String mInstallTime = DateFormat.format("yyyyMMdd", GloubVariables.MARKET_INSTALL_TIME).toString();

			// Empty or null values become "0", so every one of the six ||-separated slots in para
			// is filled.
			if (mLastMessageId == null || mLastMessageId.equals("")) {
				mLastMessageId = "0";
			}
			if (mInstallTime == null || mInstallTime.equals("")) {
				mInstallTime = "0";
			}
			if (mPhoneModel == null || mPhoneModel.equals("")) {
				mPhoneModel = "0";
			}
			// The six values are joined in the order message id, market version, install date, SDK
			// level, free space and model, then URI-encoded as one value; for example
			// 12||30||…||16||1024||X.
			final String url = PUSHSERVICE_ADD + "&para=" + Uri.encode(mLastMessageId + "||" + mMarketVersionCode + "||" + mInstallTime + "||" + mSDKVersion + "||"
					+ freeSpace + "||" + mPhoneModel);

			// Network access and parsing run off the broadcast thread; the handler message then
			// starts reciveMessage.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 获取xml数据
					mInfo = GetXMLfromUrl(url);
					Log.e("H3c", "推送返回:" + String.valueOf(mInfo));
					if (mInfo == null || mInfo.equals("")) {
						return;
					} else {
						mHandler.sendEmptyMessage(20);
					}
				}
			}).start();
			// Written before the fetch thread finishes, so even a failed or empty fetch counts as
			// a poll for the one-hour check.
			mSP.edit().putLong("lastPushMessageTime", System.currentTimeMillis()).commit();

			Log.i(TAG, "等一个小时后再来吧");
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, pendIntent);

		} else {
			Log.i(TAG, "等20分钟后再来吧");
			// Woken less than an hour after the last poll, so the check is retried in twenty
			// minutes.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR / 3L, pendIntent);
		}
	}

	/**
	 * 检查程序是否已安装,并返回版本号
	 * 
	 * @param mPNAME
	 *            包名
	 * @return 版本号
	 */
	public int checkApkExistVersion(String mPNAME) {
		// Returns 0 for a null, empty or unknown package, so callers treat any value above 0 as
		// already installed.
		int version = 0;
		if ((mPNAME != null) && (!"".equals(mPNAME))) {
			try {
				PackageInfo info = mContext.getPackageManager().getPackageInfo(mPNAME, PackageManager.GET_UNINSTALLED_PACKAGES);
				version = info.versionCode;
			} catch (PackageManager.NameNotFoundException ex) {
				version = 0;
			}
		}
		return version;
	}

	/**
	 * 显示通知对话框
	 */
	private void showNotificationDialog(PushAppInfo pInfo) {

		// The push id names the cached icon; when iconPathFor returns null nothing is saved and
		// the market's own icon is shown instead.
		String iconPath = iconPathFor(pInfo.getId());
		if (iconPath != null) {
			CTools.getInstance().saveBitmapToFile(pInfo.getImgurl(), iconPath);
		}

		Notification notification = new Notification();
		notification.icon = R.drawable.notify_push_icon;
		notification.tickerText = pInfo.getTitle();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification);
		Bitmap icon = iconPath != null ? BitmapFactory.decodeFile(iconPath) : null;
		if (icon == null) {
			icon = CTools.getInstance().drawableToBitmap(mContext.getResources().getDrawable(R.drawable.icon));
		}
		rv.setImageViewBitmap(R.id.notify_image, icon);
		String title;
		String info;
		// An app that is already present at any version gets the update wording instead of the
		// install wording.
		if (checkApkExistVersion(pInfo.getPname()) > 0) {
			title = pInfo.getUpdateTitle();
			info = pInfo.getUpdateInfo();
		} else {
			title = pInfo.getTitle();
			info = pInfo.getInfo();
		}

		rv.setTextViewText(R.id.notify_title, title);
		rv.setTextViewText(R.id.notify_text, info);
		notification.contentView = rv;

		Intent mIntent = new Intent(MarketApplication.getMarketApplicationContext(), PushMessageDialog.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 界面需要用到新栈显示
		mIntent.putExtra("title", title);
		mIntent.putExtra("content", info);

		mIntent.putExtra("softId", pInfo.getSoftid());
		mIntent.putExtra("size", pInfo.getSize());
		mIntent.putExtra("packageName", pInfo.getPname());
		mIntent.putExtra("iconUrl", pInfo.getImgurl());
		mIntent.putExtra("url", pInfo.getDlurl());
		mIntent.putExtra("version", pInfo.getVersion());
		mIntent.putExtra("vercode", pInfo.getVercode());
		// Request code 0 with FLAG_UPDATE_CURRENT lets a newer push overwrite the extras of an
		// earlier pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(MarketApplication.getMarketApplicationContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		NotificationManager nManager = (NotificationManager) MarketApplication.getMarketApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 5577 makes each push notification replace the previous one instead of
		// stacking.
		nManager.notify(5577, notification);
	}

	/**
	 * 返回图标文件路径，不在图标目录内时返回null
	 */
	private static String iconPathFor(String name) {
		File dir = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/icon");
		File file = new File(dir, name + ".png");
		try {
			// Canonical paths resolve .. and links, so a name that would land outside the icon
			// folder yields null; the returned string is built from the raw name.
			if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				return MarketConstants.DOWNLOAD_FILE_PATH + "/icon/" + name + ".png";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 当消息推送模式为"直接下载"时，先要到下载管理中进行资源下载<br>
	 * 下载完成后显示通知
	 */
	private void firstDownloadLastShow(PushAppInfo pinfo) {
		mInfo = pinfo;
		String downUrl = pinfo.getDlurl();

		// 判断此资源是否已经下载
		downloadId = MarketDownloadIDDAO.getInstance(mContext).getDownloadIdBySoftId(pinfo.getSoftid() + pinfo.getVercode());

		// The lookup key getSoftid() + getVercode() is the same key passed to addDownloadTask
		// below, so a matching earlier task is found here.
		int state = MarketDownloadManager.getInstance().getStateByDownloadId(downloadId);
		// While a download is still running, no notification is shown and no new task is added.
		if (state == DownloadManager.STATUS_RUNNING) {
			return; // 正在下载中，不推送通知
		}
		// 当下载状态为完成时，重新弹出通知提示
		if (state == DownloadManager.STATUS_SUCCESSFUL) {
			// Already downloaded, so the notification is shown again without downloading a second
			// time.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 显示通知
					showNotificationDialog(mInfo);
				}
			}).start();
			return;
		} else {
			// 到下载管理中去进行下载资源，当完成后，显示通知
			MarketApplication.getMarketApplicationContext().registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			// Replaces downloadId with the new task id, which CompleteReceiver then waits for.
			downloadId = MarketDownloadManager.getInstance().addDownloadTask(downUrl, pinfo.getSoftid() + pinfo.getVercode(), pinfo.getTitle(), pinfo.getImgurl(),
					pinfo.getVersion(), pinfo.getVercode(), pinfo.getPname());
		}
	}

	/**
	 * 返回从url中得到的AppInfo
	 */
	public PushAppInfo GetXMLfromUrl(String url) {
		// Returns null on any of the caught failures, and the fetch thread then sends no handler
		// message.
		try {
			URL myurl = new URL(url);
			if (myurl == null) {
				return null;
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// 不解析外部实体
			try {
				// With external entities off, the parser does not fetch other resources named in
				// the reply; parsers that lack these features keep their defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 解析器不支持这些特性
			}
			SAX_XML_PushMessage myXMLHandler = new SAX_XML_PushMessage();
			xr.setContentHandler(myXMLHandler);
			// parse(String) treats url as a system id and opens the connection itself; the URL
			// built above only checks syntax by throwing MalformedURLException.
			xr.parse(url);
			return myXMLHandler.getProducts();
		} catch (NullPointerException e) {
			e.printStackTrace();
			System.out.println("空指针");
		} catch (MalformedURLException e1) {
			System.out.println("网络连接失败----");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("io异常----" + e.toString());
		} catch (SAXException e) {
			System.out.println("XML解析异常" + url);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 处理从服务器接收到的信息
	 */
	private void reciveMessage() {
		Log.e("H3c", "接受到了推送啊...");
		PushAppInfo info = mInfo;
		// Defaults to 1, so a missing or unmapped sysver never blocks the push.
		Integer supportSysVC = 1;
		String supportSysVersion = info.getSysver();
		// Only the first entry of a comma list is used; for example "4.0, 4.1" becomes "4.0"
		// before the ANDROID_VERSION lookup.
		if (supportSysVersion != null && supportSysVersion.contains(",")) {
			supportSysVersion = info.getSysver().split("\\,")[0].trim();
		}
		if (supportSysVersion != null) { // 有要求的版本号
			supportSysVC = MarketConstants.ANDROID_VERSION.get(supportSysVersion);
			if (supportSysVC == null) { // 不可按要求的类型显示
				supportSysVC = 1;
			}
		}
		// 判断是否符合SDK版本
		if (supportSysVC > mSDKVersion) {
			// For example, a sysver that maps to 16 stops here on a device at SDK 9.
			Log.i(TAG, info.getSysver() + "这个版本我不支持啊，我只是:" + mSDKVersion);
			return; // 退出
		}
		// 判断是否已经推送过
		if (pushDB.hasMessage(info.getId())) { // single info can push only once
			Log.i(TAG, info.getId() + "已经推送过");
			return;
		} else if (mLastMessageTime + AlarmManager.INTERVAL_DAY > System.currentTimeMillis()) {
			// 时间间隔
			Log.i(TAG, info.getId() + "-一天一次，上一次是:" + mLastMessageTime);
			return;
		}
		// 判断是否已安装想要推送的应用
		int soft_vercode = Integer.valueOf(info.getVercode());
		// Integer.valueOf throws if vercode is not numeric; a pushed code of 30 stops if 30 or
		// higher is installed, and an absent app gives 0, so any positive code passes.
		int code = checkApkExistVersion(info.getPname());
		if (soft_vercode <= code) {
			Log.i(TAG, "已经安装了，他的版本是:" + checkApkExistVersion(info.getPname()));
			return; // 退出
		}

		// 将此还没有推送过的，本次进行推送
		pushDB.addPushMessage(new PushDBDTO("", info.getId(), System.currentTimeMillis() + ""));
		// The push is recorded before display, so it counts as sent even when the chosen mode then
		// shows nothing.
		Log.i(TAG, "成功推送 1:" + info.getTitle());
		// 等待10秒
		try {
			// This ten-second pause is why the handler starts reciveMessage on its own thread.
			Thread.sleep(10000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
			// 判断推送方式
		int mode = Integer.valueOf(info.getMode()); // 推送模式
		// getMode must parse as an int; mode 2 schedules a dialog, mode 3 downloads first, and any
		// other value shows a notification at once.
		switch (mode) {
		// 显示对话框应用（直接推荐）
		case 2: {
			// 判断系统设置是否允许对话框显示
			boolean allow = CTools.getInstance().mSP.getBoolean("SHOW_PUSHDIALOG_2", true);
			// SHOW_PUSHDIALOG_2 defaults to true, so the dialog is scheduled unless that setting
			// was turned off.
			if (allow) {
				AlarmManager alarmMgr = (AlarmManager) MarketApplication.getMarketApplicationContext().getSystemService(Context.ALARM_SERVICE);
				// 通过Intent唤醒
				Intent pushIntent = new Intent(MarketApplication.getMarketApplicationContext().getApplicationContext(), AlarmToShowDialog.class);
				String title;
				String pushInfo;
				// Chooses the update or install wording, as showNotificationDialog does.
				if (checkApkExistVersion(info.getPname()) > 0) {
					title = info.getUpdateTitle();
					pushInfo = info.getUpdateInfo();
				} else {
					title = info.getTitle();
					pushInfo = info.getInfo();
				}
				pushIntent.putExtra("title", title);
				pushIntent.putExtra("content", pushInfo);
				pushIntent.putExtra("softId", info.getSoftid());
				pushIntent.putExtra("size", info.getSize());
				pushIntent.putExtra("packageName", info.getPname());
				pushIntent.putExtra("iconUrl", info.getImgurl());
				pushIntent.putExtra("url", info.getDlurl());
				pushIntent.putExtra("version", info.getVersion());
				pushIntent.putExtra("vercode", info.getVercode());
				
				// 设置界面UI样式
				pushIntent.putExtra("titleTxtColor", info.getTitleColor());
				pushIntent.putExtra("titleTxtBGColor", info.getTitleBGColor());
				pushIntent.putExtra("infoTxtColor", info.getContentColor());
				pushIntent.putExtra("infoTxtBGColor", info.getContentBGColor());
				pushIntent.putExtra("lBtnTxtColor", info.getlBtnTxtColor());
				pushIntent.putExtra("rBtnTxtColor", info.getrBtnTxtColor());
				pushIntent.putExtra("rBtnBGColor", info.getrBtnBGColor());
				pushIntent.putExtra("bottomBGColor", info.getBtnZoneBGColor());
				pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 界面需要用到新栈显示
				// Request code 0 with FLAG_UPDATE_CURRENT on AlarmToShowDialog lets a later push
				// replace a dialog that is still waiting.
				PendingIntent pendIntent = PendingIntent.getBroadcast(MarketApplication.getMarketApplicationContext().getApplicationContext(), 0, pushIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// One second later AlarmToShowDialog receives these extras and decides when the
				// dialog can appear.
				alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendIntent);
			}
		}
			break;
		// 直接下载
		case 3: {
			Log.e(this.getClass().getName(), "直接下载推送内容");
			// 到下载管理中去进行下载资源，当完成后，显示通知
			completeReceiver = new CompleteReceiver();
			// firstDownloadLastShow then runs on the handler's thread with mInfo, the same object
			// as info here.
			mHandler.sendEmptyMessage(21);
		}
			break;
		// 显示通知
		default: {
			showNotificationDialog(info);
		}
			break;
		}
	}

	/**
	 * 通过广播接收下载完成提示
	 */
	private class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get complete download id
			long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Every download completion reaches this receiver; only this push's task id, never the
			// -1 fallback, leads to unregistering and the notification.
			if (completeDownloadId == downloadId) {
				// 移除自己
				MarketApplication.getMarketApplicationContext().unregisterReceiver(completeReceiver);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// 显示通知
						showNotificationDialog(mInfo);
					}
				}).start();
			}
		}
	}
}
