/*
 * Runs a bound and started Android service that checks installed apps for updates, checks for a
 * newer market version and starts per-app APK downloads. Each start command launches two worker
 * threads. RunGetInsed collects installed apps, posts their package and version codes, stores the
 * parsed reply in the static m_lstUpdateInsed and reports progress through m_UpdateAppState.
 * RunCheckUpdate runs CheckUpdateSefl. Bound clients get the instance through MyBinder and call
 * down(), which resumes or creates a database record and hands it to a new DownLoadThread.
 */
package com.wj.factory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.wj.db.DBMana;
import com.wj.db.Queue;
import com.wj.market.R;
import com.wj.market.UpdateSelf;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

public class Service_DownLoad extends Service {

	private MyBinder myBinder = new MyBinder();
	/**
	 * Keyed by app id; down() refuses to start a second download while an entry exists for
	 * que.getAppId().
	 */
	public static Map<String, DownLoadThread> mapThread = new HashMap<String, DownLoadThread>();
	private DBMana dbService;

	/**
	 * Replaced as a whole by each RunGetInsed run, not merged with earlier results.
	 */
	public static Map<String, AppInfo> m_mapInsed = new HashMap<String, AppInfo>();
	/**
	 * May become null when the reply parses to null, and m_UpdateAppState is then 3.
	 */
	public static List<CSoft> m_lstUpdateInsed = new ArrayList<CSoft>();
	/**
	 * Static and overwritten by every down() call, so it always holds the handler of the most
	 * recent caller.
	 */
	public static Handler DownLoadHandle = null;

	private CTools m_tool = new CTools();
	private NotificationManager m_NotificationManager;
	private int m_UpdateAppState = 0;//0:无执行 1:正在执行 2:执行完成并成功 3:执行完成并失败

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("MyService", "onBind");
		return myBinder;
	}

	@Override
	public void onCreate() {
		Log.d("MyService", "onCreate");
		super.onCreate();
		// Kept so each DownLoadThread receives the same manager for its progress notifications.
		m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		Log.d("MyService", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("MyService", "onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Both checks run again on every start command, in parallel threads with no ordering
		// between them.
		StartAppUpdateThread();
		Thread trRun = new Thread(RunCheckUpdate);
		trRun.start();
		Log.d("MyService", "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("MyService", "onUnbind");
		return super.onUnbind(intent);
	}

	public void StartAppUpdateThread()
	{
		// Set before the thread starts so a caller polling right afterwards sees 1 rather than an
		// old 2 or 3.
		m_UpdateAppState = 1;
		Thread mThread = new Thread(RunGetInsed);
		mThread.start();
	}

	// 开始下载任务
	public boolean down(Queue que, Handler handle) throws RemoteException {
		// Returns true only when a new DownLoadThread was started, which then takes the
		// HttpClient. It returns false when a thread already exists for this app id, the SD card
		// check fails, or any exception is thrown, and the client is then shut down below.
		DownLoadHandle = handle;
		boolean isStart = true;
		HttpClient httpcli = m_tool.createHttpClient();
		DBMana dbmanage = new DBMana(this);

		try {

			if (mapThread.get(que.getAppId()) == null) { // 如果下载线程不存在

				if (m_tool.CheckSD()) // SD卡检测
				{
					Queue tmpdbque = dbmanage.getData(que.getAppId());// 查看数据库是否存在该下载
					if (tmpdbque == null) {
						// New download: stored with state 0 and no size adjustment.
						que.setState(0);
						dbmanage.Add(que);
					} else {
						// A stored record takes the place of the passed queue, so the caller's
						// field values are dropped and the download resumes from the saved one.
						que = tmpdbque;
						que.setState(0);

						File dlDir = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "/5577_dl/");
						String strPath = Environment
								.getExternalStorageDirectory().getPath()
								+ "/5577_dl/"
								+ que.getName()
								+ que.getVersion() + ".apk";// 获取已下载的文件大小
						File tmpf = new File(strPath);
						// Comparing canonical paths makes a name or version containing ".." or "/"
						// that resolves outside 5577_dl restart from 0. The trailing separator
						// keeps a sibling directory such as 5577_dl2 from passing the prefix test.
						boolean inDlDir = tmpf.getCanonicalPath().startsWith(
								dlDir.getCanonicalPath() + File.separator);
						if (inDlDir == false || tmpf.exists() == false) {
							que.setDownSize(0);
						} else {
							que.setDownSize((int) tmpf.length());
						}
						// Persists the recomputed size so the thread resumes from the bytes
						// already on disk.
						dbmanage.update(que);
					}
					startDownLoad(que, httpcli, DownLoadHandle); // 开始下载该文件
				} else {
					// A Toast needs a calling thread with a Looper, as the main thread has.
					Toast.makeText(this, "SD卡不可用,请检查是否存在或被PC占用", Toast.LENGTH_SHORT).show();
					isStart = false;
				}
			} else {
				// A download for this app is already running; the database is left untouched.
				isStart = false;
			}

		} catch (Exception e) {
			Log.d("debug", "err" + e);
			isStart = false;
		}

		if (isStart == false) {
			if (httpcli != null)
				httpcli.getConnectionManager().shutdown();
		}
		return isStart;
	}

	private void startDownLoad(Queue queue, HttpClient httpCli, Handler handle) {
		// Each call replaces dbService, so the field holds the instance given to the latest
		// thread.
		dbService = new DBMana(this); // 实例化数据库
		// 开始下载该下载任务
		DownLoadThread dlThread = new DownLoadThread(queue, httpCli, dbService,
				handle, this, m_NotificationManager);
		dlThread.start();
	}

	public int getUpdateAppState() {
		return m_UpdateAppState;
	}

	public class MyBinder extends Binder {
		public Service_DownLoad getService() {
			return Service_DownLoad.this;
		}

	}

	Runnable RunGetInsed = new Runnable() {
		public void run() {

			try {
				// Any exception is dropped; if getapp throws, nothing is posted and
				// m_UpdateAppState stays at 1.
				m_mapInsed = m_tool.getapp(Service_DownLoad.this);
				HttpPostUpdateAll(m_mapInsed);
			} catch (Exception e) {
			}

		}
	};

	private void HttpPostUpdateAll(Map<String, AppInfo> applist) {
		String uriAPI = getString(R.string.checkappUpdate);
		HttpPost httpRequest = new HttpPost(uriAPI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String strpost = "";
		Iterator<Map.Entry<String, AppInfo>> iter = applist.entrySet()
				.iterator();
		int intcount = 0;
		// Builds "package|versionCode" entries joined by "||" in HashMap order, e.g. apps a at 3
		// and b at 7 give "a|3||b|7"; an empty map posts an empty string.
		while (iter.hasNext()) {
			Map.Entry<String, AppInfo> entry = iter.next();
			String key = entry.getKey();
			AppInfo appinfo = entry.getValue();
			strpost += appinfo.getPackageName() + "|"
					+ appinfo.getVersionCode();
			intcount++;
			// The separator is added only while entries remain, so none trails the last one.
			if (intcount < applist.size()) {
				strpost += "||";
			}
		}

		Log.d("service postString", strpost);
		params.add(new BasicNameValuePair("pname", strpost));
		HttpClient httpclipost = null;

		try {
			m_UpdateAppState = 1;
			httpclipost = m_tool.createHttpClient();
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpclipost.execute(httpRequest);
			Log.d("service StatusCode", ""
					+ httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == 200)// 200正常　其他就是错误
			{
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				StringReader reader = new StringReader(strResult);
				InputSource source = new InputSource(reader);
				// The reply is parsed as XML from the response body.
				m_lstUpdateInsed = m_tool.GetXMLfromUrlForUpdateApp(source);
				if (m_lstUpdateInsed != null) {
					m_UpdateAppState = 2;
				} else {
					m_UpdateAppState = 3;
				}
			} else {
				Log.d("service upall", "wrong");
				m_UpdateAppState = 3;
			}
			httpRequest.abort();
		} catch (Exception e) {
			m_UpdateAppState = 3;
			Log.d("service upall", "wrong:" + e.toString());
		}

		// Runs on both success and failure, so each call releases its own client.
		if (httpclipost != null) {
			Log.d("service upall", "stop httpclient:");
			httpclipost.getConnectionManager().shutdown();
		}

	}

	Runnable RunCheckUpdate = new Runnable() {
		public void run() {
			// State 1 marks the automatic check: no Toasts, and the baseline is the stored
			// last-notified version.
			CheckUpdateSefl(1);
		}
	};

	public void CheckUpdateSefl(int state) {
		// Sends device details to the self-update URL and, when the first returned entry has a
		// higher version code than the baseline, posts a notification that opens UpdateSelf. State
		// 2 compares against the built-in VerCode and reports "up to date" or failure with a
		// Toast.
		Log.d("update", "start");
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		String phoneModel = "-1";
		String telnumber = "-1";
		String SDKver = "-1";
		String OSver = "-1";
		String imei = "";
		// Fields still unset when a call throws keep their defaults; since getLine1Number runs
		// first, a failure there also leaves imei empty.
		try {
			phoneModel = Build.MODEL;
			SDKver = Build.VERSION.SDK;
			OSver = Build.VERSION.RELEASE;
			telnumber = tm.getLine1Number();
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		// 无SIM卡时号码可能为空
		if (telnumber == null) {
			telnumber = "-1";
		}

		// Each field is hex-encoded before joining; imei goes in unencoded.
		phoneModel = m_tool.toHex(phoneModel.getBytes());
		telnumber = m_tool.toHex(telnumber.getBytes());
		SDKver = m_tool.toHex(SDKver.getBytes());
		OSver = m_tool.toHex(OSver.getBytes());

		String strUrlInfo = "?info=" + phoneModel + "||" + telnumber + "||"
				+ SDKver + "||" + OSver + "||" + imei;
		// A URL may not hold a bare "|", so the separators go percent-encoded.
		strUrlInfo = getString(R.string.UpdateSelftURL) + strUrlInfo.replace("|", "%7C");

		List<CSoft> lstsoftSefl = m_tool.GetXMLfromUrl(strUrlInfo);

		// An empty reply, or a version code that is not a number, counts as a failed check.
		if (lstsoftSefl != null && lstsoftSefl.size() > 0 && lstsoftSefl.get(0).getVerCode().matches("[0-9]{1,9}")) {
			SharedPreferences userini = getSharedPreferences(
					getString(R.string.useriniXML), 0);
			int intCode = Integer.parseInt(getString(R.string.VerCode));
			// Example: built-in 10, stored 12, server 12 gives no notice with state 1, while state
			// 2 compares 12 with 10 and notifies.
			int intxmlCode = userini.getInt("seflVerCode", intCode);
			if (state == 2) {
				intxmlCode = intCode;
			}
			// Cannot overflow: the check above allows at most nine digits.
			int intUpdate = Integer.parseInt(lstsoftSefl.get(0).getVerCode());
			if (intUpdate > intxmlCode) {
				Log.d("update", "yes");
				Intent itntUpdate = new Intent();
				itntUpdate.putExtra("content", lstsoftSefl.get(0).getContent());
				itntUpdate.putExtra("url", lstsoftSefl.get(0).getURL());
				itntUpdate.putExtra("version", lstsoftSefl.get(0).getVer());
				itntUpdate.putExtra("vercode", lstsoftSefl.get(0).getVerCode());
				itntUpdate.setClass(Service_DownLoad.this, UpdateSelf.class);
				Notification m_Notification = new Notification();
				PendingIntent m_PendingIntent = PendingIntent.getActivity(Service_DownLoad.this, 0, itntUpdate, 0);
				NotificationManager m_NotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification m_CNotification= new Notification();
				m_CNotification.icon=R.drawable.icon;
				m_CNotification.tickerText="我机市场有新版本,点击查看";
				// The builder produces a new Notification; only the icon and ticker set above
				// carry over.
				m_CNotification = new Notification.Builder(this).setSmallIcon(m_CNotification.icon).setTicker(m_CNotification.tickerText).setContentTitle("市场升级提示")
						.setContentText("我机市场有新版本").setContentIntent(m_PendingIntent).build();
				m_CNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The fixed id 999 makes a later notice replace an earlier one.
				m_NotificationManager.notify(999, m_CNotification);
				SharedPreferences.Editor sEdi = userini.edit();			
				// Storing the notified code keeps state-1 runs from announcing the same version
				// again.
				sEdi.putInt("seflVerCode", intUpdate);
				sEdi.commit();
			} else {
				if (state == 2) {
					Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else {
			if (state == 2) {
				Toast.makeText(this, "抱歉：版本更新检测失败，请重试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
