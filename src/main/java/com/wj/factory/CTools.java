/*
 * Shared singleton helper built on the application context. It fetches and SAX-parses server XML
 * into CSoft, Ckind, CKindDTO, recommendation and CComment lists, scans installed packages, and
 * asks the server which of them have newer builds. Scan and update results are written into the
 * GloubVariables maps; getAppState reads g_updateAppList, which getUpdateAbleAppInfo fills,
 * together with the download manager's status. It also installs, opens and uninstalls apps,
 * optionally through su, and posts notifications under fixed ids. It further offers size, hex, MD5
 * and bitmap helpers. Network methods block the calling thread until their request ends.
 */
package com.wj.factory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.trinea.android.common.util.DownloadManagerPro;

import com.androidquery.AQuery;
import com.mozillaonline.providers.DownloadManager;
import com.wj.db.DBMana;
import com.wj.db.IgnoreUpdateDAO;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.db.Queue;
import com.wj.downloadservice.DownloaderInfo;
import com.wj.downloadservice.db.FileDownloadDAO;
import com.wj.market.Login;
import com.wj.market.Main;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.UpdateSelf;
import com.wj.market.entity.CKindDTO;
import com.wj.market.statistics.StatisticsInstall;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 工具类：XML获取解析、应用状态、安装、通知及常用辅助方法
 */
public class CTools {

	private static final String TAG = "CTools";
	/**
	 * Fixed notification ids: posting again with the same id replaces the earlier notification,
	 * and notify also uses the id as the PendingIntent request code.
	 */
	private static final int NOTIFY_DOWNLOADING = 888;
	private static final int NOTIFY_APP_UPDATE = 998;
	private static final int NOTIFY_SELF_UPDATE = 999;
	/**
	 * Common su binary locations; isRootSystem only checks that one exists, not that it can be
	 * run.
	 */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su",
			"/system/sbin/su", "/sbin/su", "/vendor/bin/su" };
	/**
	 * Indexed by star count, which is why LoadGrade clamps its argument to 0..5 before the lookup.
	 */
	private static final int[] GRADE_RES = { R.drawable.star0, R.drawable.star1,
			R.drawable.star2, R.drawable.star3, R.drawable.star4, R.drawable.star5 };

	/**
	 * Created lazily by getInstance. The constructor is public too, so other instances can exist,
	 * each with its own download manager and old-state map.
	 */
	private static CTools instance;

	private Context mContext;
	public SharedPreferences mSP;
	public DownloadManager downloadManager;
	public DownloadManagerPro downloadManagerPro;
	// 旧下载器的应用状态, key=softId(无softId时用包名)
	private HashMap<String, Integer> mOldStates = new HashMap<String, Integer>();

	public static synchronized CTools getInstance() {
		if (instance == null) {
			instance = new CTools();
		}
		return instance;
	}

	/**
	 * Uses the application context, which is not tied to any activity. The DownloadManager runs
	 * over this app's content resolver and is wrapped by DownloadManagerPro for status lookups.
	 */
	public CTools() {
		mContext = MarketApplication.getMarketApplicationContext();
		mSP = PreferenceManager.getDefaultSharedPreferences(mContext);
		downloadManager = new DownloadManager(mContext.getContentResolver(), mContext.getPackageName());
		downloadManagerPro = DownloadManagerPro.getInstance(downloadManager);
	}

	///////////////////////////////// XML获取与解析 /////////////////////////////////

	public HttpClient createHttpClient() {
		// A fresh client for each request, with a 15 s connect timeout and a 30 s read timeout;
		// each caller shuts down its connection manager afterwards.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}

	/**
	 * Every XML entry point funnels through here; the handler collects the results, and callers
	 * read them from it afterwards.
	 */
	private void parse(InputSource src, DefaultHandler handler) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// 解析器按localName匹配，必须开启命名空间
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		// Turns off external entity loading. A parser that rejects either feature is still used,
		// and parsing proceeds with its defaults.
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
		xr.setContentHandler(handler);
		xr.parse(src);
	}

	private void parseFile(File f, DefaultHandler handler) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			parse(new InputSource(in), handler);
		} finally {
			in.close();
		}
	}

	/** 取url并解析，服务器不可达、非200或XML错误时返回false */
	private boolean parseUrl(String url, DefaultHandler handler) {
		HttpClient client = createHttpClient();
		try {
			HttpResponse res = client.execute(new HttpGet(url));
			if (res.getStatusLine().getStatusCode() != 200) {
				Log.d(TAG, "http " + res.getStatusLine().getStatusCode() + ":" + url);
				return false;
			}
			parse(new InputSource(res.getEntity().getContent()), handler);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "load fail:" + url + " " + e);
			return false;
		} finally {
			// Runs on every path, including the early non-200 return, so each per-call client's
			// connections are released.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * null signals a fetch or parse failure, so callers can tell it apart from whatever list the
	 * handler returns.
	 */
	public List<CSoft> GetXMLfromUrl(String url) {
		SAX_XML_list_info h = new SAX_XML_list_info();
		return parseUrl(url, h) ? h.getProducts() : null;
	}

	/**
	 * Turns every exception into null; GetXMLfromFileWillThrow lets the cause propagate instead.
	 */
	public List<CSoft> GetXMLfromFile(File f) {
		try {
			return GetXMLfromFileWillThrow(f);
		} catch (Exception e) {
			return null;
		}
	}

	public List<CSoft> GetXMLfromFileWillThrow(File f) throws Exception {
		SAX_XML_list_info h = new SAX_XML_list_info();
		parseFile(f, h);
		return h.getProducts();
	}

	/**
	 * Parses a source the caller has already opened, as getUpdateAbleAppInfo does with its POST
	 * response body; any failure gives null.
	 */
	public List<CSoft> GetXMLfromUrlForUpdateApp(InputSource src) {
		try {
			SAX_XML_list_info h = new SAX_XML_list_info();
			parse(src, h);
			return h.getProducts();
		} catch (Exception e) {
			return null;
		}
	}

	public List<Ckind> GetXMLfromUrlForKind(String url) {
		SAX_XML_kind h = new SAX_XML_kind();
		return parseUrl(url, h) ? h.getProducts() : null;
	}

	public List<Ckind> GetCKindfromFile(File f) throws Exception {
		SAX_XML_kind h = new SAX_XML_kind();
		parseFile(f, h);
		return h.getProducts();
	}

	public List<CKindDTO> GetKindXMLfromUrl(String url) {
		SAX_XML_kindDTO h = new SAX_XML_kindDTO();
		return parseUrl(url, h) ? h.getProducts() : null;
	}

	public List<CKindDTO> GetKindXMLfromFile(File f) throws Exception {
		SAX_XML_kindDTO h = new SAX_XML_kindDTO();
		parseFile(f, h);
		return h.getProducts();
	}

	public List<Object> GetRecommendXMLfromUrl(String url) {
		SAX_XML_RecommendDTO h = new SAX_XML_RecommendDTO();
		return parseUrl(url, h) ? h.getProducts() : null;
	}

	public List<Object> GetRecommendXMLfromFile(File f) throws Exception {
		SAX_XML_RecommendDTO h = new SAX_XML_RecommendDTO();
		parseFile(f, h);
		return h.getProducts();
	}

	public List<CComment> GetXMLfromUrlforComment(String url) {
		SAX_XML_Comment h = new SAX_XML_Comment();
		return parseUrl(url, h) ? h.getProducts() : null;
	}

	public String getAppDownloadUrl(String softId) {
		// Plain concatenation: the DownLoadURL resource followed directly by softId, with no
		// separator or encoding.
		return mContext.getString(R.string.DownLoadURL) + softId;
	}

	///////////////////////////////// 本地应用与更新 /////////////////////////////////

	private static int toInt(String s) {
		// Lenient parse used for version codes: spaces are trimmed, and null or non-numeric text
		// becomes 0. So " 12 " gives 12, while "1.2" gives 0.
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 扫描已安装应用，全部存入GloubVariables.g_localAppList；includeSystemApps为true时返回全部，false时只返回非系统应用。
	 * 图标只有非系统应用(卸载列表)才加载
	 */
	public HashMap<String, CSoft> getInstalledAppInfo(boolean includeSystemApps) {
		PackageManager pm = mContext.getPackageManager();
		// Linked maps keep PackageManager's order. all receives every package, res only those that
		// pass the system filter, and both share the same CSoft objects.
		HashMap<String, CSoft> all = new LinkedHashMap<String, CSoft>();
		HashMap<String, CSoft> res = new LinkedHashMap<String, CSoft>();
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			ApplicationInfo ai = pi.applicationInfo;
			if (ai == null) {
				continue;
			}
			CSoft soft = new CSoft();
			soft.setPackageName(pi.packageName);
			soft.setTitle(ai.loadLabel(pm).toString());
			soft.setVer(pi.versionName == null ? "" : pi.versionName);
			soft.setLocalVer(soft.getVer());
			soft.setVerCode(pi.versionCode + "");
			// The size is the length of the package's source APK, or 0 when there is no source
			// path; 1536000 bytes shows as 1.46M.
			long size = ai.sourceDir == null ? 0 : new File(ai.sourceDir).length();
			soft.setM_sizeL(size);
			soft.setSize(getStrSize(size));
			soft.setLocalFilePath(ai.sourceDir);
			all.put(pi.packageName, soft);
			// FLAG_SYSTEM clear means a user-installed app. Only those get an icon loaded here, so
			// system entries receive no icon from this scan.
			boolean user = (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
			if (user) {
				soft.setIconDrawable(ai.loadIcon(pm));
			}
			if (includeSystemApps || user) {
				res.put(pi.packageName, soft);
			}
		}
		// Written on every call whatever includeSystemApps is, so g_localAppList covers system
		// packages too.
		GloubVariables.g_localAppList = all;
		GloubVariables.g_allAppSize = all.size();
		return res;
	}

	/**
	 * 向服务器提交本地应用 pname=包名|versionCode||...，结果存入GloubVariables.g_updateAppList(含已忽略项)
	 */
	public List<CSoft> getUpdateAbleAppInfo() {
		// Called for its side effect of refreshing g_localAppList. That map holds system and user
		// packages alike, so the request lists every scanned package.
		getInstalledAppInfo(false);
		HashMap<String, CSoft> local = GloubVariables.g_localAppList;
		// Builds pkg|verCode pairs joined by ||. For example, com.a at 3 and com.b at 10 give
		// com.a|3||com.b|10.
		StringBuilder sb = new StringBuilder();
		for (CSoft s : local.values()) {
			if (sb.length() > 0) {
				sb.append("||");
			}
			sb.append(s.getPackageName()).append("|").append(s.getVerCode());
		}
		HttpClient client = createHttpClient();
		try {
			HttpPost post = new HttpPost(mContext.getString(R.string.checkappUpdate));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pname", sb.toString()));
			// Sent as a UTF-8 form field, so the | separators are percent-encoded in the body.
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse res = client.execute(post);
			if (res.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			List<CSoft> lst = GetXMLfromUrlForUpdateApp(new InputSource(res.getEntity().getContent()));
			if (lst == null) {
				return null;
			}
			// Keeps only server entries for installed packages whose code is strictly higher.
			// Server 7 against local 5 is kept, with the local version name attached. Server 5
			// against local 5, or an unparsable code, is dropped.
			HashMap<String, CSoft> update = new LinkedHashMap<String, CSoft>();
			for (CSoft s : lst) {
				CSoft l = local.get(s.getPackageName());
				if (l != null && toInt(s.getVerCode()) > toInt(l.getVerCode())) {
					s.setLocalVer(l.getVer());
					update.put(s.getPackageName(), s);
				}
			}
			// Replaced only on success; after a failure above, the previous g_updateAppList stays
			// as it was.
			GloubVariables.g_updateAppList = update;
			return new ArrayList<CSoft>(update.values());
		} catch (Exception e) {
			Log.d(TAG, "update check fail:" + e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** 未被忽略的可更新应用个数 */
	public int getNoFilterUpdateableAppNumber(HashMap<String, CSoft> map) {
		// Counts entries whose softId is absent from the ignore table; the map itself is left
		// unchanged.
		IgnoreUpdateDAO dao = IgnoreUpdateDAO.getInstance(mContext);
		int n = 0;
		for (CSoft s : new ArrayList<CSoft>(map.values())) {
			if (!dao.hasIgnore(s.getSoftID())) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Unlike getInstalledAppInfo, this skips system apps outright, always loads icons, touches no
	 * globals, and stores versionName as given, which may be null.
	 */
	public List<AppInfo> getappForList(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			ApplicationInfo ai = pi.applicationInfo;
			if (ai == null || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			AppInfo info = new AppInfo();
			info.setAppName(ai.loadLabel(pm).toString());
			info.setPackageName(pi.packageName);
			info.setVersionName(pi.versionName);
			info.setVersionCode(pi.versionCode);
			info.setAppIcon(ai.loadIcon(pm));
			info.setAppSize(getStrSize(ai.sourceDir == null ? 0 : new File(ai.sourceDir).length()));
			list.add(info);
		}
		return list;
	}

	public Map<String, AppInfo> getapp(Context ctx) {
		// Keyed by package name, which is unique per installed app, so each AppInfo from
		// getappForList appears once.
		Map<String, AppInfo> map = new HashMap<String, AppInfo>();
		for (AppInfo info : getappForList(ctx)) {
			map.put(info.getPackageName(), info);
		}
		return map;
	}

	/** 市场自身版本检测：-1 出错，1 已是最新，0 有新版本(并发出通知) */
	public int updateMarket() {
		// Defaults kept when telephony is unavailable or throws: the phone field becomes -1 and
		// the device id stays empty.
		String tel = "-1";
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getLine1Number() != null) {
				tel = tm.getLine1Number();
			}
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		// Model, phone, SDK and release are sent as lowercase hex of their default-charset bytes,
		// so only the || separators need escaping. The device id is appended raw.
		String info = toHex(Build.MODEL.getBytes()) + "||" + toHex(tel.getBytes()) + "||"
				+ toHex(Build.VERSION.SDK.getBytes()) + "||" + toHex(Build.VERSION.RELEASE.getBytes())
				+ "||" + (imei == null ? "" : imei);
		List<CSoft> lst = GetXMLfromUrl(mContext.getString(R.string.UpdateSelftURL) + "?info="
				+ info.replace("|", "%7C"));
		// Three outcomes: a failed fetch (null) gives -1, an empty list gives 1, and otherwise
		// only the first entry is compared.
		if (lst == null) {
			return -1;
		}
		if (lst.size() < 1) {
			return 1;
		}
		CSoft soft = lst.get(0);
		int localCode;
		try {
			localCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Used if the installed package cannot be read; toInt turns an unparsable resource
			// value into 0.
			localCode = toInt(mContext.getString(R.string.VerCode));
		}
		// A server code of 12 against a local 12 or higher counts as up to date. Only a strictly
		// higher code builds the UpdateSelf intent and posts the notification.
		if (toInt(soft.getVerCode()) <= localCode) {
			return 1;
		}
		Intent it = new Intent(mContext, UpdateSelf.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("content", soft.getContent());
		it.putExtra("url", soft.getURL());
		it.putExtra("version", soft.getVer());
		it.putExtra("vercode", soft.getVerCode());
		it.putExtra("time", soft.getTime() == null ? "" : soft.getTime());
		it.putExtra("size", soft.getSize());
		notify(NOTIFY_SELF_UPDATE, "应用市场有新版本,点击查看", "市场升级提示", "应用市场有新版本", it);
		return 0;
	}

	///////////////////////////////// 应用状态 /////////////////////////////////

	private int getInstalledVersionCode(String pkg) {
		// Any lookup failure, including a package that is not installed, yields -1, which
		// getAppState treats as not installed.
		try {
			return mContext.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 下载中/等待/暂停/失败时返回下载状态；已安装时返回FILE_STATE_INSTALLED，
	 * 有更新时返回已下载的STATUS_SUCCESSFUL或FILE_STATE_UPDATEABLE；未安装时返回STATUS_SUCCESSFUL或-1
	 */
	public int getAppState(String pkg, String softId, long downloadId) {
		// Status is queried only for a positive id. An id of 0 or below skips the query and counts
		// as no download (-1).
		int status = downloadId > 0 ? downloadManagerPro.getStatusById(downloadId) : -1;
		// Active, paused and failed downloads take priority over install state, so a failed update
		// download still reports STATUS_FAILED.
		if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
				|| status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_FAILED) {
			return status;
		}
		int localCode = getInstalledVersionCode(pkg);
		if (localCode >= 0) {
			// Trace: an installed code of 5 with g_updateAppList offering 7 gives
			// FILE_STATE_UPDATEABLE, or STATUS_SUCCESSFUL if that download has finished. An offer
			// of 5, or no entry, gives FILE_STATE_INSTALLED.
			CSoft update = GloubVariables.g_updateAppList.get(pkg);
			if (update == null || toInt(update.getVerCode()) <= localCode) {
				return MarketConstants.FILE_STATE_INSTALLED;
			}
			return status == DownloadManager.STATUS_SUCCESSFUL ? status : MarketConstants.FILE_STATE_UPDATEABLE;
		}
		return status == DownloadManager.STATUS_SUCCESSFUL ? status : MarketConstants.FILE_STATE_DEFAULT;
	}

	/** 旧下载器状态：5551..5558，无任务时-1 */
	public int getAppState(String pkg, String softId) {
		// Live tasks of the old download service take priority over the cached map. With a softId,
		// the match is by softId only; the package name is used only when softId is null.
		if (GloubVariables.g_DownloadService != null) {
			List<DownloaderInfo> list = GloubVariables.g_DownloadService.getDownloadTaskListInfo();
			if (list != null) {
				for (DownloaderInfo di : new ArrayList<DownloaderInfo>(list)) {
					if ((softId != null && softId.equals(di.getSoftId()))
							|| (softId == null && pkg != null && pkg.equals(di.getPackageName()))) {
						return di.getState();
					}
				}
			}
		}
		// Falls back to the last value setAppState stored under the same softId-or-package key.
		synchronized (mOldStates) {
			Integer state = mOldStates.get(softId != null ? softId : pkg);
			return state == null ? -1 : state.intValue();
		}
	}

	/**
	 * Uses the same key rule as the two-argument getAppState. Storing -1 deletes the key, which
	 * reads back as -1 anyway, so the map holds only other states.
	 */
	public void setAppState(String pkg, String softId, int state) {
		synchronized (mOldStates) {
			String key = softId != null ? softId : pkg;
			if (state == -1) {
				mOldStates.remove(key);
			} else {
				mOldStates.put(key, state);
			}
		}
	}

	/** 旧下载队列状态：-1 未加入，0/2 下载中，1/11 已下载 */
	public int getDownLoadState(Context ctx, String softId) {
		Queue que = new Queue();
		que.setAppId(softId);
		return new DBMana(ctx).getState(que);
	}

	/** 旧下载器的任务：downloadingOnly为true时只取正在下载的，false时取全部 */
	public List<DownloaderInfo> getDownloadAppInfo(boolean downloadingOnly) {
		List<DownloaderInfo> list = null;
		if (GloubVariables.g_DownloadService != null) {
			list = downloadingOnly ? GloubVariables.g_DownloadService.getDownloadingTaskListInfo()
					: GloubVariables.g_DownloadService.getDownloadTaskListInfo();
		}
		// Always returns a new list, empty when the service is absent or returns null, so callers
		// may modify it freely.
		return list == null ? new ArrayList<DownloaderInfo>() : new ArrayList<DownloaderInfo>(list);
	}

	public List<DownloaderInfo> getDownloadedAppInfo() {
		return FileDownloadDAO.getInstance(mContext).getAllComplieteTask();
	}

	///////////////////////////////// 安装/打开/卸载 /////////////////////////////////

	public void installApk(Context ctx, String apkPath) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
			ctx.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "install error:" + e);
		}
	}

	/**
	 * 安装已下载的 apps/softKey.apk(或下载任务的本地文件)；文件不存在时删除该下载任务并返回false
	 */
	public boolean installAPK(String softKey, final String title, final String pkg, long downloadId) {
		// First looks for apps/<softKey>.apk under the download directory, then falls back to the
		// local file the download manager recorded for downloadId.
		File file = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/" + softKey + ".apk");
		if (!file.exists() && downloadId > 0) {
			Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
			if (c != null) {
				if (c.moveToFirst()) {
					String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (uri != null) {
						// COLUMN_LOCAL_URI holds a file URI; only its path part is kept.
						file = new File(Uri.parse(uri).getPath());
					}
				}
				c.close();
			}
		}
		if (!file.exists()) {
			// A missing file with a known download id clears both the download manager entry and
			// its stored softId mapping before returning false.
			if (downloadId > 0) {
				downloadManager.remove(downloadId);
				MarketDownloadIDDAO.getInstance(mContext).deleteDownloadId(null, downloadId);
			}
			return false;
		}
		// Install statistics are sent as soon as the file is found, before installation starts or
		// succeeds.
		StatisticsInstall.getInstance().uploadInstallStatisticsData(pkg, softKey);
		final String path = file.getAbsolutePath();
		// Silent install runs only when the setting is on and an su binary exists; otherwise the
		// system installer screen opens.
		if (GloubVariables.SETTING_ROOT_BACKINSTALL && isRootSystem()) {
			synchronized (GloubVariables.g_tmpInstall) {
				// 过滤重复安装
				if (GloubVariables.g_tmpInstall.contains(path)) {
					return true;
				}
				// The in-flight counter is raised under the same lock as the set insert and
				// lowered with the removal, so the two stay in step.
				GloubVariables.g_tmpInstall.add(path);
				GloubVariables.isRootInstalling++;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// pm install -r reinstalls over an existing version. A nonzero exit, or -1
					// from an su failure, falls back to the interactive installer with the same
					// path.
					int result = execRootCmdSilent("pm install -r " + path);
					synchronized (GloubVariables.g_tmpInstall) {
						GloubVariables.g_tmpInstall.remove(path);
						GloubVariables.isRootInstalling--;
					}
					if (result != 0) {
						installApk(mContext, path);
					}
				}
			}).start();
		} else {
			installApk(mContext, path);
		}
		// true means an install was started, or is already running for this path; it does not mean
		// the install has finished.
		return true;
	}

	public boolean openApp(String pkg) {
		try {
			// null for packages without a launcher activity, which is reported as false.
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
			if (intent == null) {
				return false;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void UninstallApk(Context ctx, String pkg) {
		try {
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "uninstall error:" + e);
		}
	}

	/** 通过su静默执行命令，返回退出码，出错时-1 */
	public int execRootCmdSilent(String cmd) {
		// Writes the command and then exit into the su shell's stdin, so the shell ends and
		// waitFor returns its exit status. Any exception along the way gives -1.
		DataOutputStream dos = null;
		try {
			Process p = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(p.getOutputStream());
			dos.writeBytes(cmd + "\n");
			dos.writeBytes("exit\n");
			dos.flush();
			return p.waitFor();
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean isRootSystem() {
		// Returns true as soon as any listed path exists; existence says nothing about whether su
		// grants access.
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isWifiActive(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// Checks only whether the Wi-Fi network is connected, not whether it is the active default
		// network.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	///////////////////////////////// 通知 /////////////////////////////////

	private void notify(int id, String ticker, String title, String text, Intent intent) {
		// The notification id doubles as the request code, so each id owns its PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its extras on repeat posts. Auto cancel removes the
		// notification when it is tapped.
		PendingIntent pi = PendingIntent.getActivity(mContext, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(mContext).setSmallIcon(R.drawable.icon)
				.setTicker(ticker).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true).build();
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}

	private Intent mainIntent(int page) {
		Intent it = new Intent(mContext, Main.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running Main and delivers the page extra to it,
		// rather than stacking a new instance.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra("toDownloadPage", page);
		return it;
	}

	/** 可更新应用通知，点击进入管理页 */
	public void showUpdateNotification(int count) {
		notify(NOTIFY_APP_UPDATE, count + "个应用可以更新", "应用更新提示", count + "个应用可以更新", mainIntent(4));
	}

	/** 正在下载任务数通知，点击进入下载页；没有任务时取消 */
	public synchronized void showDownloadingNotification() {
		// Synchronized on this instance, so two callers cannot interleave counting with posting or
		// cancelling.
		int n = 0;
		// Counts pending, running and paused downloads, including ones hidden from the downloads
		// UI. Ids with no stored softId mapping are still counted.
		Cursor c = downloadManager.query(new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(false)
				.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
						| DownloadManager.STATUS_PAUSED));
		if (c != null) {
			MarketDownloadIDDAO dao = MarketDownloadIDDAO.getInstance(mContext);
			int idCol = c.getColumnIndex(DownloadManager.COLUMN_ID);
			while (c.moveToNext()) {
				String softId = dao.getSoftIdByDownloadId(c.getLong(idCol));
				// 一键安装不计入
				if (softId == null || !softId.startsWith("MS-")) {
					n++;
				}
			}
			c.close();
		}
		// Adds the old service's downloading and waiting tasks. For example, 2 manager downloads
		// plus 1 running and 1 waiting there give 4.
		if (GloubVariables.g_DownloadService != null) {
			n += GloubVariables.g_DownloadService.getDownloadingCount()
					+ GloubVariables.g_DownloadService.getWaitingCount();
		}
		// A count of zero cancels the same id, which removes any stale count still showing.
		if (n > 0) {
			notify(NOTIFY_DOWNLOADING, n + "个任务正在下载", "下载任务", n + "个任务正在下载", mainIntent(5));
		} else {
			((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_DOWNLOADING);
		}
	}

	///////////////////////////////// 界面辅助 /////////////////////////////////

	public void LoadBackGroundRes(int resId, View v, Context ctx) {
		v.setBackgroundResource(resId);
	}

	/** 先显示默认图，再异步加载url(3G无图模式下只显示默认图) */
	public void LoadImage(String url, ImageView iv, int defaultResId, Context ctx) {
		// The default image is set first, so a reused ImageView never keeps an earlier picture,
		// whether loading is skipped or still in progress.
		iv.setImageResource(defaultResId);
		if (url == null || url.equals("") || !GloubVariables.isShowPhoto()) {
			return;
		}
		// AQuery loads with memory and file caching both on, showing the decoded default bitmap
		// while the URL loads.
		new AQuery(ctx).id(iv).image(url, true, true, 0, defaultResId,
				BitmapFactory.decodeResource(ctx.getResources(), defaultResId), 0);
	}

	/** 星级0-5 */
	public void LoadGrade(int grade, ImageView iv) {
		// Clamped so any int is a valid index: 7 shows five stars, and -1 shows none.
		iv.setImageResource(GRADE_RES[Math.max(0, Math.min(5, grade))]);
	}

	public int convertDipOrPx(int dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
		// + 0.5, which is 5 px.
		return (int) (dip * MarketConstants.SCREEN_DENSITY + 0.5f);
	}

	/**
	 * Uses binary units with two decimals: 500 gives 500B, 1536 gives 1.50K, and 3145728 gives
	 * 3.00M.
	 */
	public String getStrSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size >= 1024 * 1024) {
			return df.format(size / 1048576f) + "M";
		} else if (size >= 1024) {
			return df.format(size / 1024f) + "K";
		}
		return size + "B";
	}

	///////////////////////////////// 小工具 /////////////////////////////////

	public boolean CheckSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public long getFreeSpaceAtDirectory(String path) {
		try {
			StatFs sf = new StatFs(path);
			// Available blocks times block size, in bytes. A bad path makes StatFs throw, which
			// gives 0.
			return sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
		} catch (Exception e) {
			return 0;
		}
	}

	public String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// High nibble first, each masked to 0..15 so negative bytes do not sign-extend. Byte
			// -1 (0xff) gives ff, and 10 gives 0a; the output is lowercase, two characters per
			// byte.
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/** 文件的MD5，文件不存在或读取失败时返回null */
	public String getFileMD5(File f) {
		if (f == null || !f.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(f);
			byte[] buf = new byte[8192];
			int len;
			// Reads in 8 KB chunks until read returns -1. The digest is 16 bytes, so the result is
			// 32 hex characters.
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** 同步下载图片到filePath */
	public void saveBitmapToFile(String imageUrl, String filePath) {
		HttpClient client = createHttpClient();
		OutputStream out = null;
		try {
			HttpResponse res = client.execute(new HttpGet(imageUrl));
			if (res.getStatusLine().getStatusCode() != 200) {
				return;
			}
			File file = new File(filePath);
			// Parent folders are created before writing; a non-200 reply returns earlier, so no
			// file is created in that case.
			file.getParentFile().mkdirs();
			InputStream in = res.getEntity().getContent();
			out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			Log.d(TAG, "save image fail:" + imageUrl + " " + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			client.getConnectionManager().shutdown();
		}
	}

	public Bitmap drawableToBitmap(Drawable d) {
		// A BitmapDrawable's own bitmap is returned without copying, so recycling the result also
		// affects the drawable.
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap from
		// rejecting the dimensions.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bmp;
	}

	public byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect. Recycling happens only after
		// compression has finished with the pixels.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** 缩成长边不超过80像素的新图(微信缩略图限制32K)，不回收原图 */
	public Bitmap createBitmapThumbnail(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		// The scale never exceeds 1, so small images are not enlarged. 400x200 gives a scale of
		// 0.2 and an 80x40 thumbnail, while 60x30 stays 60x30.
		float scale = Math.min(1f, 80f / Math.max(w, h));
		Bitmap thumb = Bitmap.createScaledBitmap(src, Math.max(1, (int) (w * scale)),
				Math.max(1, (int) (h * scale)), true);
		// createScaledBitmap can return the source itself when the size is unchanged; copying in
		// that case gives the caller a separate bitmap.
		return thumb == src ? src.copy(src.getConfig(), false) : thumb;
	}

	/** 创建桌面快捷方式 */
	public void createShortCut(Context ctx) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.app_name));
		// duplicate false asks the launcher not to add a second icon if one already exists. The
		// shortcut opens Login.
		shortcut.putExtra("duplicate", false);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(ctx, Login.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(ctx, R.drawable.icon));
		ctx.sendBroadcast(shortcut);
	}
}
