/*
 * Polls a push server from a background thread and turns its XML reply into at most one status-bar
 * notification per day. onCreate gathers device and install facts and starts the polling loop. The
 * loop sends a request only when the daily gate (last stored message time) and the hourly gate
 * (last request time in preferences) both allow it. AQuery then hands the reply to picasaCb, which
 * parses it, filters it against SDK level, earlier messages, the daily limit and the installed
 * version, records the message and shows it. onDestroy stops the loop flag and starts the service
 * again.
 */
package com.wj.market.pushService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.wj.db.PushDBDAO;
import com.wj.factory.CTools;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.entity.PushDBDTO;
import com.wj.market.util.ForPushMActivity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.PushMessageDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PushService extends Service {

	private static final String TAG = "PushService";//日志标签
	
	// 推送服务器地址
	private static final String PUSHSERVICE_ADD = "http://m.market.example/xml.asp?a=16";

	/**
	 * Stays -1 if the package lookup in onCreate fails, and is then sent to the server as -1.
	 */
	private int mMarketVersionCode = -1;// 服务市场安装版本
	private String mInstallTime;// 服务市场第新安装时间
	private int mSDKVersion;// 手机系统版本
	private String mPhoneModel;// 手机型号

	/**
	 * Written by the loop thread before each check and read by picasaCb's worker thread for its
	 * own daily check.
	 */
	private String mLastMessageId;// 上一次推送消息的ID
	private long mLastMessageTime;// 上一次推送消息的时间

	private AQuery mAquery;
	private PushDBDAO pushDB;// 消息记录
	private SharedPreferences mSP;
	private NotificationManager mNM;

	/**
	 * Set to true when the loop starts and to false only in onDestroy, which ends the loop once
	 * its current sleep finishes.
	 */
	private boolean isRunning;
	private Thread mPushThread;

	// 获取系统通知管理
	public PushService() {
		// Uses the application context because the service's own Context is not attached until
		// onCreate runs.
		mNM = (NotificationManager) MarketApplication.getMarketApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
	}

	private IBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns the superclass result for these arguments, and the system uses that value to
		// decide whether to recreate the service after it is killed.
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAquery = new AQuery(getApplicationContext());
		pushDB = PushDBDAO.getInstance(getApplicationContext());
		mSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// 初始化数据，安装时间，服务市场版本
		mInstallTime = DateFormat.format("yyyyMMdd", GloubVariables.MARKET_INSTALL_TIME).toString();
		PackageInfo packInfo;
		try {
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mMarketVersionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mSDKVersion = MarketConstants.SDK_VERSION;
		mPhoneModel = Build.MODEL;

		// The loop blocks in long sleeps, so it runs on its own thread rather than the main thread
		// that calls onCreate.
		mPushThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				requestMessageFromServer();
			}
		});
		mPushThread.start();
	}

	private void requestMessageFromServer() {
		isRunning = true;
		while (isRunning) {
			// 推送地址&para=上次推送的id||服务市场版本code||服务市场安装时间||手机系统版本||手机存储剩余内存||手机型号
			long lastPushTime = mSP.getLong("lastPushMessageTime", 0);
			// The stored time is a millisecond timestamp held as a string, as written by picasaCb,
			// so Long.valueOf parses it back.
			PushDBDTO lastMassage = pushDB.getLastMessage();
			mLastMessageId = lastMassage.getMessageId();
			mLastMessageTime = Long.valueOf(lastMassage.getMessageTime());

			// 一天一次
			if (mLastMessageTime + AlarmManager.INTERVAL_DAY > System.currentTimeMillis()) {
				// 8个小时后再来吧
				Log.i(TAG, "等8个小时后再来吧");
				try {
					Thread.sleep(28800000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			} else {
				// 1小时一次
				if (lastPushTime + AlarmManager.INTERVAL_HOUR <= System.currentTimeMillis()) {
					long freeSpace = CTools.getInstance().getFreeSpaceAtDirectory(
							Environment.getExternalStorageDirectory().getAbsolutePath());
					String url = PUSHSERVICE_ADD + "&para=" + Uri.encode(mLastMessageId + "||" + mMarketVersionCode + "||" + mInstallTime
							+ "||" + mSDKVersion + "||" + freeSpace + "||" + mPhoneModel);

					// AQuery calls the method named picasaCb on this object with the URL, the
					// parsed XmlDom and the status once the request completes.
					mAquery.ajax(url, com.androidquery.util.XmlDom.class, this, "picasaCb");
					// The time is saved as soon as the request is issued, before any reply
					// arrives, so the hourly gate counts attempts whether or not the server
					// answers.
					mSP.edit().putLong("lastPushMessageTime", System.currentTimeMillis()).commit();
					Log.i(TAG, "等一个小时后再来吧");
					try {
						Thread.sleep(AlarmManager.INTERVAL_HOUR);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// 等20分钟吧
					Log.i(TAG, "等20分钟后再来吧");
					try {
						Thread.sleep(1200000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	
	/**
	 * A null xml means no usable reply, and nothing is done. Parsing and database work run on a
	 * new thread so the callback returns at once.
	 */
	public void picasaCb(String url, final XmlDom xml, AjaxStatus status) {
		if (xml != null) {
			//开启线程操作数据库 
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 去分析数据
					List<XmlDom> all = xml.tags("kind");
					PushAppInfo pushAppInfo = new PushAppInfo();
					// Every pass writes into the same PushAppInfo, so after the loop it holds the
					// values of the last kind element.
					for (XmlDom word : all) {
						pushAppInfo.setId(word.text("id"));
						pushAppInfo.setImgurl(word.text("imgurl"));
						pushAppInfo.setTitle(word.text("title"));
						pushAppInfo.setInfo(word.text("info"));
						pushAppInfo.setDlurl(word.text("dlurl"));
						pushAppInfo.setSysver(word.text("sysver"));
						pushAppInfo.setPname(word.text("pname"));
						pushAppInfo.setVersion(word.text("version"));
						pushAppInfo.setVercode(word.text("vercode"));
						pushAppInfo.setUpdateTitle(word.text("updateTitle"));
						pushAppInfo.setUpdateInfo(word.text("updateInfo"));
						pushAppInfo.setSize(word.text("size"));
						pushAppInfo.setSoftid("MS-" + pushAppInfo.getId());
					}

					// 要求的系统版本
					String sysVc4S = pushAppInfo.getSysver() == null ? null : pushAppInfo.getSysver().split("\\,")[0].trim();
					Integer supportSysVC = 1;
					if (sysVc4S != null) {
						supportSysVC = MarketConstants.ANDROID_VERSION.get(sysVc4S);
						if (supportSysVC == null)
							supportSysVC = 1;
					}
					// 检查是否满足所需系统版本
					if (supportSysVC > mSDKVersion) {
						// 服务器的系统版本要求比自己版本大，忽略
						Log.i(TAG, pushAppInfo.getSysver() + "这个版本我不支持啊，我只是:" + mSDKVersion);
					} else if (pushDB.hasMessage(pushAppInfo.getId())) {
						// 已经推送过的消息，也忽略
						Log.i(TAG, pushAppInfo.getId() + "已经推送过");
					} else if (mLastMessageTime + AlarmManager.INTERVAL_DAY > System.currentTimeMillis()) {
						// 一天一条的限制
						Log.i(TAG, pushAppInfo.getId() + "-一天一次，上一次是:" + mLastMessageTime);
					} else if (Integer.valueOf(pushAppInfo.getVercode()) <= checkApkExistVersion(pushAppInfo.getPname())) {
						//这个版本已经存在
						Log.i(TAG, "已经安装了，他的版本是:" + checkApkExistVersion(pushAppInfo.getPname()));
					} else {
						//成功推送，添加到数据库
						pushDB.addPushMessage(new PushDBDTO("", pushAppInfo.getId(), System.currentTimeMillis()
								+ ""));
						// The message is saved before the 10-second delay and the display, so a
						// later poll's hasMessage check already sees this id.
						Log.i(TAG, "成功推送:" + pushAppInfo.getTitle());
						//休眠10秒
						try {
							Thread.sleep(1000 * 10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						showNotificationDialog(pushAppInfo);
					}
				}
			}).start();
		}
	}

	/**
	 * Builds the same kind of custom notification as showNotificationDialog, but tapping it opens
	 * ForPushMActivity with download extras instead of the dialog.
	 */
	private void showNotification(PushAppInfo pushAppInfo) {
		// 添加到状态栏上的通知
		Notification notification = new Notification();

		// 下载推送图标到本地
		String imgfilename = iconFilePath(pushAppInfo.getId());
		// A null path means the id resolved outside the icon directory. No file is written, and
		// the app icon is shown instead.
		if (imgfilename != null)
			CTools.getInstance().saveBitmapToFile(pushAppInfo.getImgurl(), imgfilename);

		notification.icon = R.drawable.notify_push_icon;
		notification.tickerText = pushAppInfo.getTitle();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// 自定义的通知View
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
		// 设置View的ICON和文字
		Bitmap btm = imgfilename != null ? BitmapFactory.decodeFile(imgfilename) : null;
		if (btm == null)
			btm = CTools.getInstance().drawableToBitmap(getResources().getDrawable(R.drawable.icon));
		contentView.setImageViewBitmap(R.id.notify_image, btm);
		contentView.setTextViewText(R.id.notify_title, pushAppInfo.getTitle());
		contentView.setTextViewText(R.id.notify_text, pushAppInfo.getInfo());
		notification.contentView = contentView;

		// 点击后跳转的页面
		Intent notificationIntent = new Intent(getApplicationContext(), ForPushMActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("toDownloadPage", 4);
		notificationIntent.putExtra("page", 0);//page 0 直接下载 1 就跳转到 任务管理
		notificationIntent.putExtra("pushMessage", true);
		notificationIntent.putExtra("pushUrl", pushAppInfo.getDlurl());
		notificationIntent.putExtra("fileName", pushAppInfo.getTitle());
		notificationIntent.putExtra("packageName", pushAppInfo.getPname());
		notificationIntent.putExtra("iconUrl", pushAppInfo.getImgurl());
		notificationIntent.putExtra("verisonCode", pushAppInfo.getVercode());
		notificationIntent.putExtra("softId", pushAppInfo.getSoftid());
		// 设置PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;

		// Both notification methods post under this same id, so a new push replaces any earlier
		// one still in the status bar.
		mNM.notify(5577, notification);

	}

	private void showNotificationDialog(PushAppInfo pushAppInfo) {
		String imgfilename = iconFilePath(pushAppInfo.getId());
		if (imgfilename != null)
			CTools.getInstance().saveBitmapToFile(pushAppInfo.getImgurl(), imgfilename);

		Notification notification = new Notification();

		notification.icon = R.drawable.notify_push_icon;
		notification.tickerText = pushAppInfo.getTitle();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

		Bitmap btm = imgfilename != null ? BitmapFactory.decodeFile(imgfilename) : null;
		if (btm == null)
			btm = CTools.getInstance().drawableToBitmap(getResources().getDrawable(R.drawable.icon));
		contentView.setImageViewBitmap(R.id.notify_image, btm);

		// 已安装则显示更新文字
		String title;
		String content;
		// checkApkExistVersion returns 0 for an app that is not installed. Any positive code means
		// the app is installed, so the update title and text are used instead.
		if (checkApkExistVersion(pushAppInfo.getPname()) > 0) {
			title = pushAppInfo.getUpdateTitle();
			content = pushAppInfo.getUpdateInfo();
		} else {
			title = pushAppInfo.getTitle();
			content = pushAppInfo.getInfo();
		}
		contentView.setTextViewText(R.id.notify_title, title);
		contentView.setTextViewText(R.id.notify_text, content);

		notification.contentView = contentView;

		// Tapping the notification opens PushMessageDialog. It receives the chosen title and
		// content, so the dialog matches the text that was shown.
		Intent notificationIntent = new Intent(getApplicationContext(), PushMessageDialog.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("content", content);
		notificationIntent.putExtra("softId", pushAppInfo.getSoftid());
		notificationIntent.putExtra("size", pushAppInfo.getSize());
		notificationIntent.putExtra("packageName", pushAppInfo.getPname());
		notificationIntent.putExtra("iconUrl", pushAppInfo.getImgurl());
		notificationIntent.putExtra("url", pushAppInfo.getDlurl());
		notificationIntent.putExtra("version", pushAppInfo.getVersion());
		notificationIntent.putExtra("vercode", pushAppInfo.getVercode());

		// 设置PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;

		mNM.notify(5577, notification);

	}

	// 推送图标的本地路径，不在图标目录内时返回null
	private String iconFilePath(String id) {
		File iconDir = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/icon/");
		File iconFile = new File(iconDir, id + ".png");
		try {
			String dirPath = iconDir.getCanonicalPath() + File.separator;
			// Canonical paths resolve any ".." in the id. For example, an id of "../x" resolves to
			// the download directory instead of the icon directory, so it fails the prefix test
			// and the method returns null.
			if (iconFile.getCanonicalPath().startsWith(dirPath)) {
				return MarketConstants.DOWNLOAD_FILE_PATH + "/icon/" + id + ".png";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lets a component that binds to the service get the running instance directly.
	 */
	public class MyBinder extends Binder {
		public PushService getService() {
			return PushService.this;
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "关闭了推送服务，不可能啊");
		// Closes the database even though a worker thread from picasaCb may still use it. A new
		// instance opens its own in onCreate.
		isRunning = false;
		pushDB.closeDb();
		super.onDestroy();
		// Starting the service again from onDestroy makes the system create a fresh instance with
		// a new polling thread.
		Intent localIntent = new Intent();
		localIntent.setClass(this, PushService.class);
		startService(localIntent);
	}

	/**
	 * Returns 0 when packageName is null or empty or the package is not found. Otherwise it
	 * returns the installed versionCode, with GET_UNINSTALLED_PACKAGES also matching packages that
	 * were removed but kept their data.
	 */
	public int checkApkExistVersion(String packageName) {
		int versionCode = 0;
		if (packageName != null && !"".equals(packageName)) {
			try {
				PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionCode;
	}

}
