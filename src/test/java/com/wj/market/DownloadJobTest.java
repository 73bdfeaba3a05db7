/*
 * Follows downloads through the market UI under Robolectric against the local market server. The
 * server's throttle slows transfers so tests can catch a download midway, and a throttle of 0 lets
 * it finish. Downloads start from the detail page's main button, from list row buttons, or
 * straight from MarketDownloadManager. Tests then check page buttons, list statuses, the download
 * tab's running and done groups, notifications, install intents, the apk files and the server's
 * download and statistics counters. setUp sets every global download setting, since these statics
 * outlive a test, and individual tests change one before starting.
 */
package com.wj.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mozillaonline.providers.DownloadManager;

import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.WifiConfirmDialog;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
		// The defaults here are: downloads on any network, install when done, no root install,
		// show the Wi-Fi warning, keep the apk after install, and an empty update list.
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = false;
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = true;
		GloubVariables.SETTING_ROOT_BACKINSTALL = false;
		GloubVariables.SHOW_WIFI_CONFIRM = true;
		GloubVariables.SETTING_DELETEAPK_BY_INSTALLED = false;
		GloubVariables.g_updateAppList.clear();
	}

	/** The detail page of softId, opened with the extras a list row passes. */
	private Soft_info_main openDetail(String softId) throws Exception {
		// Copies the fetched entry's fields into the extras a list row passes; the wait for a
		// shown body means the page's info has loaded.
		CSoft s = CTools.getInstance().GetXMLfromUrl(app.getString(R.string.SoftInfoXML) + "&id=" + softId).get(0);
		Intent in = new Intent(app, Soft_info_main.class);
		in.putExtra("title", s.getTitle());
		in.putExtra("ico", s.getIcoUrl());
		in.putExtra("size", s.getSize());
		in.putExtra("softid", softId);
		in.putExtra("ver", s.getVer());
		in.putExtra("vercode", s.getVerCode());
		in.putExtra("pname", s.getPackageName());
		in.putExtra("grade", s.getGrade());
		in.putExtra("url", s.getURL());
		final Soft_info_main page = Robolectric.buildActivity(Soft_info_main.class, in).setup().get();
		TestEnv.idleUntil("the detail page", () -> page.findViewById(R.id.info_main_body).isShown());
		return page;
	}

	/**
	 * Each download is saved as <softId>.apk in the apps folder under the download path, and tests
	 * check these files' bytes and existence.
	 */
	private static File apk(String softId) {
		return new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/" + softId + ".apk");
	}

	@Test
	public void detailPageDownloadsPausesResumesAndInstalls() throws Exception {
		// A throttle of 40*1024 keeps the download running long enough to see progress and pause
		// it.
		MarketServer.setThrottle(40 * 1024);
		Soft_info_main page = openDetail("1001");
		final Button main = (Button) page.findViewById(R.id.info_main_btnfun);
		final Button left = (Button) page.findViewById(R.id.soft_main_leftBtn);
		assertEquals("下载", main.getText().toString());
		main.performClick();
		// The pattern accepts one- or two-digit percentages from 1% to 99%, so it matches only a
		// download that is running and not yet done.
		TestEnv.idleUntil("progress", () -> main.getText().toString().matches("[1-9][0-9]?%"));
		assertEquals("暂停", left.getText().toString());
		left.performClick();
		TestEnv.idleUntil("the pause", () -> "继续".equals(left.getText().toString()));
		// The first sleep lets in-flight writes end after the pause label shows; the file length
		// must then stay the same over the next 600 ms.
		Thread.sleep(300);
		long paused = apk("1001").length();
		Thread.sleep(600);
		assertEquals(paused, apk("1001").length());
		left.performClick();
		TestEnv.idleUntil("the install state", () -> "安装".equals(main.getText().toString()));
		assertArrayEquals(MarketServer.apk("1001"), Files.readAllBytes(apk("1001").toPath()));
		// The server counts a single download of 1001 across the pause and the resume.
		assertEquals(1, MarketServer.downloadCount("1001"));
		// With install when done on, the finished download starts ACTION_VIEW on the apk's path.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk("1001").getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void stopOnTheDetailPageDropsTheTask() throws Exception {
		MarketServer.setThrottle(20 * 1024);
		Soft_info_main page = openDetail("1001");
		final Button main = (Button) page.findViewById(R.id.info_main_btnfun);
		main.performClick();
		// Waits until bytes reach the file, so the stop below ends a transfer that has started.
		TestEnv.idleUntil("progress", () -> apk("1001").length() > 0);
		Button right = (Button) page.findViewById(R.id.soft_main_rightBtn);
		assertEquals("停止", right.getText().toString());
		// The stop drops the task: the page goes back to its download and share buttons, the
		// partial apk is deleted, and the manager lists no tasks.
		right.performClick();
		TestEnv.idleUntil("the download button", () -> "下载".equals(main.getText().toString()));
		assertEquals("分享", ((Button) page.findViewById(R.id.soft_main_leftBtn)).getText().toString());
		assertFalse(apk("1001").exists());
		assertEquals(0, MarketDownloadManager.getInstance().getAllDownloadTasks().size());
	}

	/** The app's notification of running downloads, or null when none shows. */
	private Notification downloading() {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// The running-downloads notification is told apart from others by the ending of its
			// text.
			if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("个任务正在下载")) {
				return n;
			}
		}
		return null;
	}

	private boolean downloadingOne() {
		Notification n = downloading();
		// True only when the notification counts exactly one running task.
		return n != null && "1个任务正在下载".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** The row under screen that shows the title. */
	private static View row(View screen, String title) {
		TextView t = TestEnv.withText(screen, title);
		// A row is the grandparent of its title view; null when no title matches, so callers can
		// wait for a row to appear or vanish.
		return t == null ? null : (View) t.getParent().getParent();
	}

	/** The kind tab's list of 实用工具 (手电筒, 计算器, 文件管理). */
	private static View toolApps(Main main) throws Exception {
		// Selects the kind tab and reads its embedded activity's views, where the kinds list and
		// then that kind's apps appear.
		main.findViewById(R.id.main_kind).performClick();
		final View screen = main.getLocalActivityManager().getActivity("main_kind").getWindow().getDecorView();
		TestEnv.idleUntil("the app kinds", () -> TestEnv.withText(screen, "实用工具") != null);
		View kindRow = row(screen, "实用工具");
		ListView kinds = (ListView) kindRow.getParent();
		// The click goes through the ListView's performItemClick, so the list's item handler runs
		// as it would for a tap.
		kinds.performItemClick(kindRow, kinds.getPositionForView(kindRow), 0);
		TestEnv.idleUntil("the apps of the kind", () -> row(screen, "文件管理") != null);
		return screen;
	}

	@Test
	public void listRowButtonDownloadsNotifiesAndInstalls() throws Exception {
		// Install when done is off, so the finished download starts nothing, and the install
		// starts only from the row button.
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = false;
		MarketServer.setThrottle(100 * 1024);
		final View screen = toolApps(Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get());
		row(screen, "手电筒").findViewById(R.id.soft_item_btn).performClick();
		// Right after the click the row status already reads 暂停, with no wait.
		assertEquals("暂停", status(screen, "手电筒"));
		TestEnv.idleUntil("the notification", () -> downloadingOne());
		TestEnv.idleUntil("the install button", () -> "安装".equals(status(screen, "手电筒")));
		// When done, the notification is gone and no installer has been started.
		assertEquals(null, downloading());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		row(screen, "手电筒").findViewById(R.id.soft_item_btn).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk("1001").getAbsolutePath(), install.getData().getPath());
		// The install click is reported to the server as one statistic of type 2 for 1001.
		TestEnv.idleUntil("the install statistics", () -> MarketServer.statCount("1001", "2") == 1);
	}

	/** 同时下载任务数: beyond the number a download waits on the download tab and starts by itself when one ends; a raised number holds from the next start. */
	@Test
	public void downloadsBeyondTheSetNumberWait() throws Exception {
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = false;
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Two taps on minus leave room for one running download, as the waiting row below shows.
		settings.findViewById(R.id.setting_minus_btn).performClick();
		settings.findViewById(R.id.setting_minus_btn).performClick();
		MarketServer.setThrottle(60 * 1024);
		Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
		View apps = toolApps(main);
		row(apps, "手电筒").findViewById(R.id.soft_item_btn).performClick();
		row(apps, "计算器").findViewById(R.id.soft_item_btn).performClick();
		main.findViewById(R.id.main_download).performClick();
		final View tab = main.getLocalActivityManager().getActivity("main_download").getWindow().getDecorView();
		// The second download waits in the running group, and the server has had no request for
		// 1002.
		TestEnv.idleUntil("the waiting row", () -> "暂停".equals(button(tab, "手电筒")) && "等待".equals(button(tab, "计算器")));
		assertEquals(0, MarketServer.downloadCount("1002"));
		// When the first ends it leaves the running group, so its button is null, and the waiting
		// one starts by itself.
		TestEnv.idleUntil("the second download", () -> button(tab, "手电筒") == null && "暂停".equals(button(tab, "计算器")));
		// The raised number applies from the next start, so a third download then runs beside the
		// second.
		settings.findViewById(R.id.setting_plus_btn).performClick();
		// The kind tab is selected again so its rows, found earlier on the saved screen, can be
		// clicked.
		main.findViewById(R.id.main_kind).performClick();
		row(apps, "文件管理").findViewById(R.id.soft_item_btn).performClick();
		main.findViewById(R.id.main_download).performClick();
		TestEnv.idleUntil("two at once", () -> "暂停".equals(button(tab, "计算器")) && "暂停".equals(button(tab, "文件管理")));
		// The throttle is set to 0 so the two remaining transfers end quickly.
		MarketServer.setThrottle(0);
		TestEnv.idleUntil("both done", () -> button(tab, "计算器") == null && button(tab, "文件管理") == null);
	}

	/** The text of the row's button in the download tab's running group, or null when the row is not there. */
	private static String button(View tab, String title) {
		View row = row(tab, title);
		// Rows in the running group carry the cell1 button and rows in the done group the cell2
		// one, so a done row gives null here.
		Button b = row == null ? null : (Button) row.findViewById(R.id.downloadlist_cell1_btn);
		return b == null ? null : b.getText().toString();
	}

	/** The system's word that the package is installed reports the install and, when set, deletes its download. */
	@Test
	public void installedPackageIsReportedAndItsApkDeletedWhenSet() throws Exception {
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = false;
		GloubVariables.SETTING_DELETEAPK_BY_INSTALLED = true;
		// Both downloads are waited to their end; installAPK for 1002 with its stored download id
		// then starts its install through the market, and the PACKAGE_ADDED broadcast for its
		// package completes it.
		download("1002", true);
		download("1003", true);
		CTools.getInstance().installAPK("1002", "计算器", "com.example.calculator", MarketDownloadIDDAO.getInstance(app).getDownloadIdBySoftId("1002"));
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.calculator")));
		// With delete after install set, the finished install is reported as type 3, the apk is
		// removed, and the id row for 1002 is gone, so the lookup gives -1.
		TestEnv.idleUntil("the finished-install statistics", () -> MarketServer.statCount("1002", "3") == 1);
		assertFalse(apk("1002").exists());
		assertEquals(-1, MarketDownloadIDDAO.getInstance(app).getDownloadIdBySoftId("1002"));
		GloubVariables.SETTING_DELETEAPK_BY_INSTALLED = false;
		// The package name of 1003 is read from the server so that the broadcast matches it; with
		// deletion off and no installAPK call, the apk stays and no type 3 report is sent.
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:" + CTools.getInstance().GetXMLfromUrl(app.getString(R.string.SoftInfoXML) + "&id=1003").get(0).getPackageName())));
		assertTrue(apk("1003").exists());
		assertEquals(0, MarketServer.statCount("1003", "3")); // installed without the market's install button
	}

	private static String status(View screen, String title) {
		return ((TextView) row(screen, title).findViewById(R.id.soft_item_txtStatus)).getText().toString();
	}

	/** Starts softId's download as a list row does and, when wait is set, waits for it to end. */
	private long download(String softId, boolean wait) throws Exception {
		CSoft s = CTools.getInstance().GetXMLfromUrl(app.getString(R.string.SoftInfoXML) + "&id=" + softId).get(0);
		final MarketDownloadManager mdm = MarketDownloadManager.getInstance();
		// addDownloadTask returns the download id; waiting until isDownloading is false for its
		// state covers both a finished and a failed download.
		final long id = mdm.addDownloadTask(s.getURL(), softId, s.getTitle(), s.getIcoUrl(), s.getVer(), s.getVerCode(), s.getPackageName());
		if (wait) {
			TestEnv.idleUntil("the download of " + softId, () -> !mdm.isDownloading(mdm.getStateByDownloadId(id)));
		}
		return id;
	}

	@Test
	public void downloadTabPausesResumesAndInstalls() throws Exception {
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = false;
		download("1002", true);
		MarketServer.setThrottle(20 * 1024);
		// The first download ends at full speed before the throttle is set, so 1002 lands in the
		// done group while 1003 is still running.
		final long running = download("1003", false);
		TestEnv.idleUntil("the notification", () -> downloadingOne());
		// Main is built from the saved intent of the notification's content intent, as a tap on it
		// would open Main, and the download tab's activity is read from it.
		Main main = Robolectric.buildActivity(Main.class, shadowOf(downloading().contentIntent).getSavedIntent()).setup().get();
		final View screen = main.getLocalActivityManager().getActivity("main_download").getWindow().getDecorView();
		TestEnv.idleUntil("both groups", () -> row(screen, "计算器") != null && row(screen, "文件管理") != null);
		final Button pause = (Button) row(screen, "文件管理").findViewById(R.id.downloadlist_cell1_btn);
		assertEquals("暂停", pause.getText().toString());
		pause.performClick();
		// The pause shows in the manager's state at once; the row's label follows later.
		assertEquals(DownloadManager.STATUS_PAUSED, MarketDownloadManager.getInstance().getStateByDownloadId(running));
		TestEnv.idleUntil("the paused row", () -> "继续".equals(button(screen, "文件管理")));
		row(screen, "文件管理").findViewById(R.id.downloadlist_cell1_btn).performClick();
		// Waits for both the manager's running state and the 暂停 label, since either may update
		// first.
		TestEnv.idleUntil("the resumed row", () -> MarketDownloadManager.getInstance().getStateByDownloadId(running) == DownloadManager.STATUS_RUNNING
				&& "暂停".equals(button(screen, "文件管理")));
		MarketServer.setThrottle(0);
		// The finished row moves to the done group, recognised by its cell2 button.
		TestEnv.idleUntil("the row in the done group", () -> row(screen, "文件管理").findViewById(R.id.downloadlist_cell2_btn) != null);
		Button install = (Button) row(screen, "计算器").findViewById(R.id.downloadlist_cell2_btn);
		assertEquals("安装", install.getText().toString());
		install.performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(apk("1002").getAbsolutePath(), started.getData().getPath());
		TestEnv.idleUntil("the install statistics", () -> MarketServer.statCount("1002", "2") == 1);
	}

	private View openDownloadTab() throws Exception {
		Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("toDownloadPage", 5)).setup().get();
		return main.getLocalActivityManager().getActivity("main_download").getWindow().getDecorView();
	}

	private static String undoBar(View tab) {
		View bar = tab.findViewById(R.id._undobar);
		// Null when the bar is missing or hidden, otherwise the text of its message.
		return bar == null || !bar.isShown() ? null : ((TextView) bar.findViewById(R.id.undobar_message)).getText().toString();
	}

	@Test
	public void downloadTabDeletesSelectedRowsWithTheUndoBar() throws Exception {
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = false;
		download("1002", true);
		download("1003", true);
		final View tab = openDownloadTab();
		TestEnv.idleUntil("the done rows", () -> row(tab, "计算器") != null && row(tab, "文件管理") != null);
		// Checking a row shows the undo bar with a count of 1, and unchecking it hides the bar
		// again.
		View check = row(tab, "计算器").findViewById(R.id.downloadlist_cell2_cb);
		check.performClick();
		assertEquals("您要删除1条记录", undoBar(tab));
		check.performClick();
		assertEquals(null, undoBar(tab));
		check.performClick();
		// The bar's button deletes the checked record: its row, its apk and its id row, so the
		// lookup gives -1, while the other record stays.
		tab.findViewById(R.id.undobar_button).performClick();
		TestEnv.idleUntil("the removal", () -> "操作完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, row(tab, "计算器"));
		assertFalse(apk("1002").exists());
		assertEquals(-1, MarketDownloadIDDAO.getInstance(app).getDownloadIdBySoftId("1002"));
		assertTrue(apk("1003").exists() && row(tab, "文件管理") != null);
		ViewGroup list = (ViewGroup) tab.findViewById(R.id.downloadList_list);
		// Child 1 of the list is the header of the group holding the remaining done row; its
		// checkbox selects the whole group, here one record.
		list.getChildAt(1).findViewById(R.id.downloadlist_group_cb).performClick();
		TestEnv.idleUntil("the bar for all", () -> "您要删除1条记录".equals(undoBar(tab)));
		tab.findViewById(R.id.undobar_button).performClick();
		TestEnv.idleUntil("the row gone", () -> row(tab, "文件管理") == null);
		assertFalse(apk("1003").exists());
		assertEquals(0, MarketDownloadManager.getInstance().getAllDownloadTasks().size());
	}

	@Test
	public void failedDownloadShowsItsReasonAndCanBeRetried() throws Exception {
		final MarketDownloadManager mdm = MarketDownloadManager.getInstance();
		// The server has no apk for soft id 9999, so the download fails, and its reason is shown
		// as 404.
		String url = app.getString(R.string.DownLoadURL) + "9999";
		final long first = mdm.addDownloadTask(url, "9999", "旧应用", null, "1.0", "10", "com.example.gone");
		TestEnv.idleUntil("the failure", () -> mdm.getStateByDownloadId(first) == DownloadManager.STATUS_FAILED);
		final View tab = openDownloadTab();
		TestEnv.idleUntil("the failed row", () -> row(tab, "旧应用") != null);
		Button button = (Button) row(tab, "旧应用").findViewById(R.id.downloadlist_cell1_btn);
		assertEquals("错误", button.getText().toString());
		// Opening the tab reports the failure reason as a toast.
		assertEquals("旧应用下载错误，可能是未知：404", ShadowToast.getTextOfLatestToast());
		button.performClick();
		// The failed row's button does not retry; it only asks the user to delete the task and try
		// again.
		assertEquals("下载出现错误，请删除该任务后重试", ShadowToast.getTextOfLatestToast());
		// Adding the same soft id again gives a larger new id and drops the old task, whose state
		// then reads -1; only the retry remains listed.
		final long retry = mdm.addDownloadTask(url, "9999", "旧应用", null, "1.0", "10", "com.example.gone");
		assertTrue(retry > first);
		assertEquals(-1, mdm.getStateByDownloadId(first));
		TestEnv.idleUntil("the retry's failure", () -> mdm.getStateByDownloadId(retry) == DownloadManager.STATUS_FAILED);
		assertEquals(1, mdm.getDownloadingTasks().size());
	}

	private void broadcast(Intent intent) {
		// Idling the main looper after the broadcast lets the receivers run before the test checks
		// their effects.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiOnlyDownloadWaitsForWifi() throws Exception {
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = true;
		// With only a mobile network, a Wi-Fi-only download has to wait.
		TestEnv.network(ConnectivityManager.TYPE_MOBILE);
		Soft_info_main page = openDetail("1004");
		final Button main = (Button) page.findViewById(R.id.info_main_btnfun);
		final Button left = (Button) page.findViewById(R.id.soft_main_leftBtn);
		main.performClick();
		// The task waits paused, with the left button showing 继续, and after 500 ms the server
		// still has no request for 1004.
		TestEnv.idleUntil("the waiting task", () -> "继续".equals(left.getText().toString()));
		Thread.sleep(500);
		assertEquals(0, MarketServer.downloadCount("1004"));
		TestEnv.network(ConnectivityManager.TYPE_WIFI);
		NetworkInfo wifi = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The broadcast carries the Wi-Fi NetworkInfo in its extra; the receiver resumes waiting
		// downloads and shows its toast.
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		assertEquals("Wifi连接上，自动继续下载任务", ShadowToast.getTextOfLatestToast());
		TestEnv.idleUntil("the download", () -> "安装".equals(main.getText().toString()));
		assertEquals(1, MarketServer.downloadCount("1004"));
	}

	/** A download whose id row is not yet written (a push download right after its enqueue) is left out when Wi-Fi returns. */
	@Test
	public void wifiReturnSkipsADownloadWithoutItsIdRow() throws Exception {
		MarketServer.setThrottle(20 * 1024);
		// Enqueued straight on the download manager, so no id row is written for 1002; the Wi-Fi
		// broadcast must still resume 1003 and toast without failing on it.
		CTools.getInstance().downloadManager.enqueue(new DownloadManager.Request(android.net.Uri.parse(app.getString(R.string.DownLoadURL) + "1002"))
				.setDestinationInExternalPublicDir("/5577Market/apps", "1002.apk"));
		download("1003", false);
		NetworkInfo wifi = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		assertEquals("Wifi连接上，自动继续下载任务", ShadowToast.getTextOfLatestToast());
	}

	/** The WifiConfirmDialog the last broadcast opened, or null. */
	private WifiConfirmDialog wifiDialog() {
		// Pops the next started activity; any class other than the dialog fails the check.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		assertEquals(WifiConfirmDialog.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WifiConfirmDialog.class, next).setup().get();
	}

	@Test
	public void wifiLossWithWifiOnlyStopsDownloadsAndWarnsUntilWifiReturns() throws Exception {
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = true;
		MarketServer.setThrottle(20 * 1024);
		final long id = download("1005", false);
		TestEnv.network(ConnectivityManager.TYPE_MOBILE);
		// Wi-Fi-only is set and the network is now mobile, so the Wi-Fi-disabled broadcast stops
		// downloads and opens the warning dialog.
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		final WifiConfirmDialog dialog = wifiDialog();
		assertTrue(TestEnv.texts(dialog.getWindow().getDecorView()).get(0).contains("所有下载任务已经停止"));
		TestEnv.idleUntil("the stopped task", () -> MarketDownloadManager.getInstance().getStateByDownloadId(id) == DownloadManager.STATUS_PAUSED);
		TestEnv.network(ConnectivityManager.TYPE_WIFI);
		// Once Wi-Fi is back, the dialog finishes by itself.
		TestEnv.idleUntil("the dialog to close", () -> dialog.isFinishing());
	}

	@Test
	public void mobileDataWarningShowsUntilTurnedOff() throws Exception {
		MarketServer.setThrottle(20 * 1024);
		final long id = download("1005", false);
		TestEnv.network(ConnectivityManager.TYPE_MOBILE);
		// Without Wi-Fi-only, the Wi-Fi-disabled broadcast opens nothing, and the warning comes
		// with the connectivity change.
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		WifiConfirmDialog dialog = wifiDialog();
		assertTrue(TestEnv.texts(dialog.getWindow().getDecorView()).get(0).contains("开启了3G模式下载"));
		// Ticking the box and confirming closes the dialog and stores SHOW_WIFI_CONFIRM as false.
		// The next connectivity change then opens nothing, and the download keeps running.
		dialog.findViewById(R.id.wifi_confirm_cb).performClick();
		dialog.findViewById(R.id.wifi_confirm_btn).performClick();
		assertTrue(dialog.isFinishing());
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOW_WIFI_CONFIRM", true));
		assertTrue(MarketDownloadManager.getInstance().isDownloading(MarketDownloadManager.getInstance().getStateByDownloadId(id)));
	}

	@Test
	public void installedAppOpensFromTheDetailPage() throws Exception {
		String pkg = "com.example.flashlight";
		TestEnv.install(pkg, 21);
		// A launcher ResolveInfo for the package lets the page find the app's main activity; with
		// the package installed, the main button reads 打开 and starts that class.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg;
		launcher.activityInfo.name = pkg + ".MainActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
		Soft_info_main page = openDetail("1001");
		final Button main = (Button) page.findViewById(R.id.info_main_btnfun);
		assertEquals("打开", main.getText().toString());
		main.performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(pkg + ".MainActivity", started.getComponent().getClassName());
	}
}
