/*
 * Starts the older screens and services one at a time with explicit intents and checks them
 * against MarketServer. The screens covered are home, category, subject, the older manage screens
 * with their download service, and the older detail page; the tests also cover both older download
 * engines, the self-update check, the QR result and the push service. setUp resets the statics a
 * new process begins with. bindService performs the host's half of a bind, so screens that bind
 * later receive the already created service. Loads run off the main thread, so the helpers wait
 * through TestEnv.idleUntil for text or a first row. Several tests slow MarketServer with
 * setThrottle to catch a download partway.
 */
package com.wj.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.wj.db.DBMana;
import com.wj.db.Queue;
import com.wj.factory.Service_DownLoad;
import com.wj.market.ZXing.Qr_Result;
import com.wj.market.download.DownloaderOperator;
import com.wj.market.download.MarketDownloadService;
import com.wj.market.manage.Main_Manage_Activity;
import com.wj.market.pushService.PushService;
import com.wj.market.util.ForPushMActivity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.PushMessageDialog;
import com.wj.stub.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The older-version screens and services, each started by an explicit intent against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the older engine checks the card
		// the statics a new process starts with
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = false;
		// Service_DownLoad keeps its thread map, its update list and its handler in statics, which
		// would otherwise carry over from the previous test.
		Service_DownLoad.mapThread.clear();
		Service_DownLoad.m_lstUpdateInsed.clear();
		Service_DownLoad.DownLoadHandle = null;
	}

	@After
	public void tearDown() {
		// Drops the download service a test left in the global, so the next test does not reach a
		// service built for this one.
		GloubVariables.g_DownloadService = null;
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static View child(ActivityGroup group, String id) {
		// Looks up an ActivityGroup child by its LocalActivityManager id; an unknown id gives null
		// and decor then throws.
		return decor(group.getLocalActivityManager().getActivity(id));
	}

	private static TextView waitText(String what, View root, String text) throws Exception {
		// The lambda cannot hand back the view it found, so the text is looked up once more after
		// the wait.
		TestEnv.idleUntil(what, () -> TestEnv.withText(root, text) != null);
		return TestEnv.withText(root, text);
	}

	/** The first title of the list's rows. */
	private static String firstRow(View root) {
		ListView list = (ListView) root.findViewById(R.id.info_listview);
		// Returns null while the list has no laid-out rows yet, so waitFirstRow keeps polling; the
		// first text of row 0 is taken as its title.
		return list.getChildCount() == 0 ? null : TestEnv.texts(list.getChildAt(0)).get(0);
	}

	private static void waitFirstRow(String what, View root, String title) throws Exception {
		// A null first row never equals the title, so the wait simply continues.
		TestEnv.idleUntil(what, () -> title.equals(firstRow(root)));
	}

	/**
	 * The host's part of a bind: makes the service and gives its binder to the binds that follow.
	 * MarketApplication bound MarketDownloadService at its start, before the binder was there.
	 */
	private <S extends Service> S bindService(Class<S> cls) {
		S service = Robolectric.buildService(cls).create().get();
		IBinder binder = service.onBind(new Intent(app, cls));
		ComponentName name = new ComponentName(app, cls);
		// Registering the binder under the service's component means every later bindService call
		// from a screen is connected to this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		// Only for MarketDownloadService, every connection already bound is handed the binder now,
		// since it was bound before registration and was never connected.
		if (cls == MarketDownloadService.class) {
			for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
				c.onServiceConnected(name, binder);
			}
		}
		return service;
	}

	private void install(String pkg, String label, int versionCode) {
		TestEnv.install(pkg, versionCode, pi -> {
			// The label is what the older screens show as the app's name; the version name is only
			// a placeholder.
			pi.versionName = "old";
			pi.applicationInfo.nonLocalizedLabel = label;
		});
	}

	/** The installer was asked to open the downloaded APK, which holds the stand-in's bytes. */
	private void assertInstalls(File apk) {
		Intent install = shadowOf(app).getNextStartedActivity();
		// The MIME type every package installer intent carries for an APK.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		// A non-empty file shows that the download wrote data before the install was offered.
		assertTrue(apk.length() > 0);
	}

	@Test
	public void homeShowsBannerRecommendedNewestAndHot() throws Exception {
		Main_Home home = start(Main_Home.class, new Intent());
		View rec = child(home, "recommd");
		waitText("recommended grid", rec, "拼音输入法");
		View banner = ((Gallery) rec.findViewById(R.id.info_gallery)).getSelectedView();
		// The banner image view keeps the URL it loaded under AQuery's TAG_URL tag, which shows
		// the banner asked for that image.
		assertEquals("http://localhost/img/banner/101.png", banner.findViewById(R.id.banner_img).getTag(Constants.TAG_URL));
		// The top-bar texts switch which child of Main_Home is shown; each child loads its own
		// list.
		home.findViewById(R.id.main_dh_txtnew).performClick();
		waitFirstRow("newest first", child(home, "newest"), "极速浏览器");
		home.findViewById(R.id.main_dh_txthot).performClick();
		waitFirstRow("hottest first", child(home, "hot"), "微信");
		// Started on its own, Home_hot shows the same hot feed that Main_Home shows.
		Home_hot hot = start(Home_hot.class, new Intent());
		waitFirstRow("hot feed", decor(hot), "微信");
	}

	@Test
	public void kindGroupAndSubjectOpenTheirAppLists() throws Exception {
		Main_Kind kind = start(Main_Kind.class, new Intent());
		// The view's tag joins the category's titles and its id with "|"; clicking it opens that
		// category's list and puts the titles in the header.
		decor(kind).findViewWithTag("小工具,通信,词典|4").performClick();
		assertEquals("小工具,通信,词典", ((TextView) kind.findViewById(R.id.soft_title)).getText().toString());
		waitText("kind 4 apps", child(kind, "41"), "计算器");

		Intent in = new Intent().putExtra("title", "聊天社交").putExtra("id", "6");
		Soft_group group = start(Soft_group.class, in);
		group.findViewById(R.id.soft_dh_txthot).performClick();
		waitFirstRow("kind 6 hottest", child(group, "63"), "微信");

		Main_Subject subject = start(Main_Subject.class, new Intent());
		View kinds = child(subject, "subjectkind");
		waitText("subjects", kinds, "办公利器");
		ListView list = (ListView) kinds.findViewById(R.id.info_listview);
		// Position 1 opens the second subject, whose apps load in the child "kind102".
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitFirstRow("subject 102 apps", child(subject, "kind102"), "电子书阅读");
	}

	@Test
	public void oldManageListsInstalledUpdatesAndDownloads() throws Exception {
		install("com.example.flashlight", "手电筒", 20);
		Service_DownLoad service = bindService(Service_DownLoad.class);
		// The service is bound and started before the screen, so the manage screen finds it
		// running.
		service.onStart(new Intent(app, Service_DownLoad.class), 1);
		Main_Manage manage = start(Main_Manage.class, new Intent());
		manage.findViewById(R.id.mana_dh_txtapp).performClick();
		waitText("installed app", child(manage, "applocal"), "手电筒");

		manage.findViewById(R.id.mana_dh_txtupdate).performClick();
		View update = child(manage, "updateapp");
		// Clicking "更新" starts the update download; the download tab then shows "安装" once the file
		// is complete.
		waitText("update button", update, "更新").performClick();
		manage.findViewById(R.id.mana_dh_txtdl).performClick();
		waitText("downloaded row", child(manage, "download"), "安装").performClick();
		assertTrue(TestEnv.texts(child(manage, "download")).contains("手电筒"));
		// The older engine names the file after the label and the server's version name, in the
		// 5577_dl folder on the card.
		assertInstalls(new File(Environment.getExternalStorageDirectory(), "5577_dl/手电筒2.1.0.apk"));

		ActivityController<Manage_DownLoad> old = Robolectric.buildActivity(Manage_DownLoad.class, new Intent()).setup();
		waitText("downloaded in the old list", decor(old.get()), "手电筒");
		old.pause().stop().destroy(); // ends its poll timer
	}

	@Test
	public void closedOldManageScreensUnbindTheDownloadService() throws Exception {
		bindService(Service_DownLoad.class).onStart(new Intent(app, Service_DownLoad.class), 1);
		// A copy of the bound connections before the screens run. After each screen goes through
		// its full lifecycle, the list must be unchanged, so every bind a screen made has been
		// undone.
		List<ServiceConnection> before = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		for (Class<? extends Activity> c : Arrays.asList(Manage_LocalApp.class, Manage_UpdateApp.class,
				Manage_DownLoad.class, Manage_DownLoad_New.class)) {
			Robolectric.buildActivity(c, new Intent()).setup().pause().stop().destroy();
		}
		assertEquals(before, shadowOf(app).getBoundServiceConnections());
	}

	@Test
	public void failedOldUpdateCanBeRetriedAndTheOldListPausesIt() throws Exception {
		install("com.example.flashlight", "手电筒", 20);
		bindService(Service_DownLoad.class).onStart(new Intent(app, Service_DownLoad.class), 1);
		Manage_UpdateApp update = start(Manage_UpdateApp.class, new Intent());
		TextView button = waitText("update button", decor(update), "更新");
		// MarketServer's static map of apps, read by reflection; removing an entry makes its APK
		// request fail.
		Map<String, Object> apps = ReflectionHelpers.getStaticField(MarketServer.class, "apps");
		Object flashlight;
		synchronized (MarketServer.class) {
			flashlight = apps.remove("1001"); // withdrawn from the market: its APK answers 404
		}
		button.performClick();
		// After the failure the button reads "更新" again, offering a retry.
		button = waitText("update offered again", decor(update), "更新");

		synchronized (MarketServer.class) {
			apps.put("1001", flashlight);
		}
		// 20 KiB per second keeps the download slow enough to pause before it ends.
		MarketServer.setThrottle(20 * 1024);
		button.performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "5577_dl/手电筒2.1.0.apk");
		TestEnv.idleUntil("the download under way", () -> apk.length() > 0);
		ActivityController<Manage_DownLoad> old = Robolectric.buildActivity(Manage_DownLoad.class, new Intent()).setup();
		old.get().findViewById(R.id.dling_btnPau).performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait relies on notification 888 being cancelled once the download stops.
		TestEnv.idleUntil("the download to stop", () -> shadowOf(nm).getNotification(888) == null);
		// A file shorter than the whole APK shows the pause cut the download short.
		assertTrue(apk.length() < MarketServer.apk("1001").length);
		old.pause().stop().destroy();
	}

	@Test
	public void oldDetailShowsThePageAndDownloads() throws Exception {
		bindService(Service_DownLoad.class);
		// The extras Soft_info reads; the empty xml means the page is loaded from the server by
		// softid.
		Intent in = new Intent().putExtra("xml", "").putExtra("softid", "1009").putExtra("title", "音乐播放器")
				.putExtra("ver", "3.4.0").putExtra("vercode", "340").putExtra("pname", "com.example.music");
		ActivityController<Soft_info> c = Robolectric.buildActivity(Soft_info.class, in).setup();
		Soft_info info = c.get();
		ShadowWebView web = shadowOf((WebView) info.findViewById(R.id.soft_info_webview));
		assertEquals("http://m.market.example/show.asp?a=3&id=1009", web.getLastLoadedUrl());
		waitText("download button", decor(info), "下载").performClick();
		waitText("install button", decor(info), "安装").performClick();
		assertInstalls(new File(Environment.getExternalStorageDirectory(), "market_dl/音乐播放器3.4.0.apk"));

		// the page's script asks for the comment dialog, on the bridge's own thread
		Thread script = new Thread(() -> ReflectionHelpers.callInstanceMethod(web.getJavascriptInterface("info"),
				"clickOnForComment", ReflectionHelpers.ClassParameter.from(String.class, "1009")));
		script.start();
		script.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Destroying the detail screen must release exactly one binding, the one it made.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		c.pause().stop().destroy();
		assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
	}

	/** Both older engines take the whole file from a server that ignores ranges: a resumed download, and the newer one's parts. */
	@Test
	public void olderEnginesWriteAWholeFileFromAServerWithoutRanges() throws Exception {
		Service_DownLoad service = bindService(Service_DownLoad.class);
		String url = "http://localhost/img/icon/1001.png"; // served whole, whatever the range
		// The whole icon, fetched directly, is what both engines must end up writing.
		byte[] whole = new URL(url).openStream().readAllBytes();
		Queue que = new Queue();
		que.setAppId("1001");
		que.setName("手电筒");
		que.setVersion("2.1.0");
		que.setUrl(url);
		// The older engine works from a queue row in DBMana, so one is added before down is
		// called.
		new DBMana(app).Add(que);
		File apk = new File(Environment.getExternalStorageDirectory(), "5577_dl/手电筒2.1.0.apk");
		apk.getParentFile().mkdirs();
		// A 100-byte partial file makes the engine resume with a range request. The server sends
		// the whole file anyway, so the result must be the whole file and not 100 bytes followed
		// by it.
		Files.write(apk.toPath(), new byte[100]);
		service.down(que, null);
		// The wait treats DBMana state 1 as the finished download.
		TestEnv.idleUntil("the download's end", () -> new DBMana(app).getState(que) == 1);
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));

		MarketDownloadService engine = bindService(MarketDownloadService.class);
		TestEnv.idleUntil("download service ready", engine::isRunning);
		DownloaderOperator.getInstance().startDownload(url, "手电筒", "com.example.flashlight", "", 0, "2.1.0", "21", "1001");
		TestEnv.idleUntil("the done task", () -> engine.getDownloadCompleteList().size() > 0);
		// This engine writes to DOWNLOAD_FILE_PATH/apps under the app id, so it is checked there.
		assertArrayEquals(whole, Files.readAllBytes(new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/1001.apk").toPath()));
	}

	/** The background self-update check takes a reply without a version code as a failed check, and notifies a newer market. */
	@Test
	public void selfUpdateCheckNotifiesOnlyANewerVersionCode() throws Exception {
		Service_DownLoad service = bindService(Service_DownLoad.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[] release = ReflectionHelpers.getStaticField(MarketServer.class, "release");
		// release[5] is the version code in the server's self-update reply. An empty code must
		// give no notification 999, while "32" must give one.
		release[5] = "";
		service.CheckUpdateSefl(1);
		assertNull(shadowOf(nm).getNotification(999));
		release[5] = "32";
		service.CheckUpdateSefl(1);
		assertNotNull(shadowOf(nm).getNotification(999));
	}

	/** The same app started again while the older engine downloads it: the download goes on and ends once. */
	@Test
	public void olderEngineStartedTwiceFinishesOnce() throws Exception {
		MarketDownloadService service = bindService(MarketDownloadService.class);
		TestEnv.idleUntil("download service ready", service::isRunning);
		// 40 KiB per second keeps the first download running while the same app is started again.
		MarketServer.setThrottle(40 * 1024);
		File apk = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/1015.apk");
		for (int i = 0; i < 2; i++) {
			DownloaderOperator.getInstance().startDownload("http://localhost/xml.asp?a=4&id=1015", "天气预报",
					"com.example.weather", "", 0, "2.5.0", "250", "1015");
			TestEnv.idleUntil("progress", () -> apk.length() > 0);
		}
		TestEnv.idleUntil("the done task", () -> service.getDownloadCompleteList().size() > 0);
		// The pause gives a second, duplicate completion time to show up before the count is
		// checked.
		Thread.sleep(1500);
		assertEquals(1, service.getDownloadCompleteList().size());
		// The file must hold the APK exactly once, with no bytes doubled by the second start.
		assertArrayEquals(MarketServer.apk("1015"), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void managePagerListsDownloadsOfTheOlderEngine() throws Exception {
		MarketDownloadService service = bindService(MarketDownloadService.class);
		TestEnv.idleUntil("download service ready", service::isRunning);
		DownloaderOperator.getInstance().startDownload("http://localhost/xml.asp?a=4&id=1015", "天气预报",
				"com.example.weather", "", 0, "2.5.0", "250", "1015");
		ActivityController<Main_Manage_Activity> pager = Robolectric.buildActivity(Main_Manage_Activity.class,
				new Intent().putExtra("page", 0)).setup();
		View list = pager.get().findViewById(R.id.downloadList_list);
		TestEnv.idleUntil("downloaded task", () -> TestEnv.texts(list).containsAll(Arrays.asList("天气预报", "2.5.0", "安装")));
		TestEnv.withText(list, "安装").performClick();
		assertInstalls(new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/1015.apk"));
		pager.pause().stop().destroy(); // ends the fragment's poll

		// a paused download: the first header's box picks it, not the downloaded one
		MarketServer.setThrottle(20 * 1024);
		String url = "http://localhost/xml.asp?a=4&id=1009";
		DownloaderOperator.getInstance().startDownload(url, "音乐播放器", "com.example.music", "", 0, "3.4.0", "340", "1009");
		TestEnv.idleUntil("the first bytes", () -> new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/1009.apk").length() > 0);
		// The download is paused by its URL, package and id after the first bytes land, so it
		// stays unfinished.
		DownloaderOperator.getInstance().pauseTaskByUrl(url, "com.example.music", "1009");
		pager = Robolectric.buildActivity(Main_Manage_Activity.class, new Intent().putExtra("page", 0)).setup();
		ListView rows = (ListView) pager.get().findViewById(R.id.downloadList_list);
		TestEnv.idleUntil("the paused task", () -> TestEnv.texts(rows).contains("继续"));
		// Child 0 is the first group header and child 1 is the row under it. Checking the header's
		// box must check that paused row.
		rows.getChildAt(0).findViewById(R.id.downloadlist_group_cb).performClick();
		TestEnv.idleUntil("the paused task picked",
				() -> ((CheckBox) rows.getChildAt(1).findViewById(R.id.downloadlist_cell1_cb)).isChecked());
		pager.get().findViewById(R.id.undobar_button).performClick(); // deletes the picked one
		TestEnv.idleUntil("the paused task gone", () -> !TestEnv.texts(rows).contains("音乐播放器"));
		pager.pause().stop().destroy();
	}

	@Test
	public void qrResultShowsTheScannedLinkAndOpensIt() throws Exception {
		Intent in = new Intent().putExtra("Format", "QR_CODE").putExtra("Type", "URI")
				.putExtra("Contents", "http://localhost/show.asp?a=3&id=1001");
		Qr_Result result = start(Qr_Result.class, in);
		// A URI-type result is titled "超链接".
		assertEquals("超链接", ((TextView) result.findViewById(R.id.result_title)).getText().toString());
		TestEnv.withText(decor(result), "打开").performClick();
		Intent view = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/show.asp?a=3&id=1001", view.getDataString());
		// Opening the link also finishes the result screen.
		assertTrue(result.isFinishing());
	}

	@Test
	public void pushServiceNotifiesAndTrampolineStartsTheDownload() throws Exception {
		// Creating PushService starts its poll; the result shows up as notification 5577.
		Robolectric.buildService(PushService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestEnv.idleUntil("push notification", () -> shadowOf(nm).getNotification(5577) != null);
		Notification n = shadowOf(nm).getNotification(5577);
		// The RemoteViews are applied to a FrameLayout to build the notification's views, so their
		// text can be searched.
		View shown = n.contentView.apply(app, new FrameLayout(app));
		assertNotNull(TestEnv.withText(shown, "地图导航全新上线"));
		// The PendingIntent's saved intent is what a tap would send, and it goes to
		// PushMessageDialog.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PushMessageDialog.class.getName(), tap.getComponent().getClassName());
		assertEquals("MS-7", tap.getStringExtra("softId"));

		// Builds the intent for ForPushMActivity from the tap intent's extras, using the keys as
		// that screen reads them.
		Intent push = new Intent().putExtra("pushUrl", tap.getStringExtra("url")).putExtra("fileName", "地图导航")
				.putExtra("packageName", "com.example.maps").putExtra("iconUrl", tap.getStringExtra("iconUrl"))
				.putExtra("verisonCode", "600").putExtra("softId", "MS-7");
		ForPushMActivity tramp = start(ForPushMActivity.class, push);
		Intent toMain = shadowOf(tramp).getNextStartedActivity();
		assertEquals(5, toMain.getIntExtra("toDownloadPage", 0));
		Main main = start(Main.class, toMain);
		File apk = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/MS-7.apk");
		assertEquals("main_download", main.getLocalActivityManager().getCurrentId());
		TestEnv.idleUntil("pushed app downloaded", () -> apk.length() > 0);
	}

	@Test
	public void pushServiceSendsTheDeviceDataAndShowsAMessageWithoutSysver() throws Exception {
		// The server thread adds queries while the test thread reads them, so the list must
		// tolerate concurrent access.
		List<String> asked = new CopyOnWriteArrayList<String>();
		// answerPush serves this reply, which has no sysver element, and records each query the
		// service sends.
		TestEnv.answerPush("<?xml version=\"1.0\" encoding=\"utf-8\"?><data><kind><id>12</id><mode>1</mode><title>新游上线</title><info>快来试试。</info>"
				+ "<imgurl>http://localhost/img/icon/2010.png</imgurl><pname>com.example.new</pname><vercode>5</vercode></kind></data>", asked);
		Robolectric.buildService(PushService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestEnv.idleUntil("push notification", () -> shadowOf(nm).getNotification(5577) != null);
		// The query must carry a=16 and a para whose fields are joined by %7C%7C, the URL encoding
		// of "||". The fields are word characters, digits, eight digits, 35, an optionally
		// negative number, and "robolectric".
		assertTrue(asked.get(0), asked.get(0).matches("a=16&para=\\w*%7C%7C\\d+%7C%7C\\d{8}%7C%7C35%7C%7C-?\\d+%7C%7Crobolectric"));
	}
}
