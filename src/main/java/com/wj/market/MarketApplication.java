/*
 * Starts the market process. It keeps the Application as a static Context, copies saved settings
 * from the default SharedPreferences into GloubVariables, and records when the market was first
 * installed. Two receivers are registered next. One handles newly added packages: it reports the
 * install, drops the package from the update list, rescans installed apps and, when
 * delete-after-install is on, removes the matching download task. The other installs a finished
 * APK when auto-install is on. The registerReceiver override lets downloadRecv register only once
 * per process, and the download service, once bound, is published in GloubVariables.
 */
package com.wj.market;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.mozillaonline.providers.DownloadManager;
import com.wj.db.MarketDownloadIDBean;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CTools;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.download.MarketDownloadService;
import com.wj.market.statistics.StatisticsInstall;
import com.wj.market.util.GloubVariables;

/**
 * 市场进程入口：保存全局Context，读回设置，处理安装完成，绑定旧下载服务，下载完成后自动安装
 */
public class MarketApplication extends Application {
	/**
	 * Static copy of this Application, set at the start of onCreate; null before that.
	 */
	private static Context mContext;
	/**
	 * Whether downloadRecv has gone through super.registerReceiver; it is set once and never
	 * cleared here.
	 */
	private boolean recvRegistered = false;

	public static Context getMarketApplicationContext() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: MarketConstants and others read it in static initialisers.
		mContext = this;

		// 读回设置页和确认框保存的设置 (the keys are the ones the writers use)
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Each read uses the current GloubVariables value as its default, so a key never written
		// keeps the field's initial value.
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = sp.getBoolean("SETTING_ONLYWIFI_DOWNLOAD", GloubVariables.SETTING_ONLYWIFI_DOWNLOAD);
		GloubVariables.SETTING_3GNO_PHOTO = sp.getBoolean("SETTING_SHWO_PHOTO", GloubVariables.SETTING_3GNO_PHOTO);
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = sp.getBoolean("SETTING_INSTALL_BY_DOWNLOADED", GloubVariables.SETTING_INSTALL_BY_DOWNLOADED);
		GloubVariables.SETTING_ROOT_BACKINSTALL = sp.getBoolean("SETTING_ROOT_BACKINSTALL", GloubVariables.SETTING_ROOT_BACKINSTALL);
		GloubVariables.SETTING_DELETEAPK_BY_INSTALLED = sp.getBoolean("SETTING_DELETEAPK_BY_INSTALLED", GloubVariables.SETTING_DELETEAPK_BY_INSTALLED);
		GloubVariables.SETTING_NOTIFY_BY_UPDATE = sp.getBoolean("SETTING_NOTIFY_BY_UPDATE", GloubVariables.SETTING_NOTIFY_BY_UPDATE);
		GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD = sp.getInt("SETTING_MAXNUMBER_WITH_DOWNLOAD", GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD);
		// The concurrency limit goes to the download manager as soon as it is read, so the saved
		// value applies from startup.
		DownloadManager.setMaxConcurrentDownloads(GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD);
		GloubVariables.SHOW_WIFI_CONFIRM = sp.getBoolean("SHOW_WIFI_CONFIRM", GloubVariables.SHOW_WIFI_CONFIRM);
		// 推送服务器给的下次请求间隔
		GloubVariables.nextRequestPushServiceSpace = sp.getLong("NEXT_REQ_PUSH_SERVICE_SPACE", GloubVariables.nextRequestPushServiceSpace);

		// 市场安装时间 (ms), formatted as yyyyMMdd by AlarmReceiver and PushService
		try {
			// firstInstallTime is in milliseconds since the epoch; on NameNotFoundException the
			// field keeps its previous value.
			GloubVariables.MARKET_INSTALL_TIME = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 安装完成：上传安装统计，刷新已安装和可更新列表，开启"安装后删除"时删除安装包和下载记录
		IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// PACKAGE_ADDED broadcasts carry a package: URI, so without this data scheme the filter
		// would match none of them.
		added.addDataScheme("package");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For package:com.example.app the scheme-specific part is com.example.app.
				String pName = intent.getData().getSchemeSpecificPart();
				StatisticsInstall.getInstance().uploadInstallDoneStatisticsData(pName);
				// The package is removed from the update list before the installed apps are
				// rescanned.
				GloubVariables.g_updateAppList.remove(pName);
				CTools.getInstance().getInstalledAppInfo(true);
				MarketDownloadIDBean bean = MarketDownloadIDDAO.getInstance(mContext).getDownloadIDBeanByDownloadPackageName(pName);
				// A non-null softId marks a download the market recorded for this package; only
				// then is a task removed.
				if (GloubVariables.SETTING_DELETEAPK_BY_INSTALLED && bean.getSoftId() != null) {
					MarketDownloadManager.getInstance().removeDownloadTask(bean.getDownloadId());
				}
			}
		}, added);
		// 下载完成的处理从启动起就注册，续传的和直接入队的任务也能收到
		registerReceiver(downloadRecv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// 旧下载模块的服务
		bindService(new Intent(this, MarketDownloadService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A host without the service may hand back no binder.
				if (binder instanceof MarketDownloadService.MyBinder) {
					// The instanceof check also rules out a null binder, which leaves
					// g_DownloadService unchanged.
					GloubVariables.g_DownloadService = ((MarketDownloadService.MyBinder) binder).getService();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared when the connection drops, so callers see no stale service object.
				GloubVariables.g_DownloadService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * MarketDownloadManager registers downloadRecv again on every new task; one registration is
	 * kept, so each completion is handled once.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Any other receiver passes straight through. For downloadRecv, the second and later calls
		// return null without registering.
		if (receiver == downloadRecv) {
			if (recvRegistered) return null;
			recvRegistered = true;
		}
		return super.registerReceiver(receiver, filter);
	}

	/**
	 * 下载完成：开启"下载后自动安装"时安装，并刷新下载中通知
	 */
	public BroadcastReceiver downloadRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is -1 when the broadcast carries no id extra.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			MarketDownloadIDBean bean = MarketDownloadIDDAO.getInstance(mContext).getDownloadIDBeanByDownloadId(downloadId);
			// The completion broadcast alone does not prove success, so the task state must be
			// STATUS_SUCCESSFUL before an install starts.
			if (GloubVariables.SETTING_INSTALL_BY_DOWNLOADED && bean.getSoftId() != null
					&& MarketDownloadManager.getInstance().getStateByDownloadId(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
				CTools.getInstance().installAPK(bean.getSoftId(), bean.getSoftName(), bean.getPackageName(), downloadId);
			}
			// Runs for every completion, whether or not an install was started.
			CTools.getInstance().showDownloadingNotification();
		}
	};
}
