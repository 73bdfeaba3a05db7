/*
 * Drives the market's menu flows end to end under Robolectric. Each test builds Main or another
 * screen, opens the MENU popup with a real key event, clicks an item, and then follows whatever
 * the app produces next: a started activity, a dialog, a toast or a notification. Setup resets the
 * static GloubVariables settings before TestEnv.setUp, so every test starts the way a new process
 * would. The settings test repeats that reset and reruns MarketApplication.onCreate to prove the
 * choices were stored and not just held in statics. MarketServer answers the update, feedback and
 * download requests, and TestEnv.idleUntil polls while background work and the main looper settle.
 */
package com.wj.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mozillaonline.providers.DownloadManager;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CTools;
import com.wj.market.manage.SubManaActivity;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.GloubVariables;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;

/** Issue 13: the MENU popup, settings, about, feedback, the market's self-update and exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobTest {
	/**
	 * The Robolectric application, read after TestEnv.setUp so that it reflects the environment
	 * that call prepares.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Runs first because static fields outlive a single test in the same JVM; without it,
		// only-Wi-Fi set by updateClosedWhileItWaitsDropsItsReceiver would leak into later tests.
		freshProcessSettings();
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** The settings as a new process holds them before MarketApplication reads the stored ones. */
	private static void freshProcessSettings() {
		// The settings test's first assertions depend on these values: only-Wi-Fi is off,
		// install-after-download is on, and 3 parallel downloads is the top of the range, which is
		// why plus starts disabled.
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = false;
		GloubVariables.SETTING_3GNO_PHOTO = false;
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = true;
		GloubVariables.SETTING_ROOT_BACKINSTALL = false;
		GloubVariables.SETTING_DELETEAPK_BY_INSTALLED = false;
		GloubVariables.SETTING_NOTIFY_BY_UPDATE = true;
		GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD = 3;
	}

	private static Main main() {
		// setup() carries Main through create, start, resume and visible, so its views and key
		// handling exist before any MENU press.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Presses MENU as the system does and clicks the popup's item. */
	private static void menu(Activity a, int item) {
		// Dispatching to the decor view runs the activity's own key path rather than calling
		// onKeyDown directly; only ACTION_DOWN is sent, so the popup has to open on the down
		// event.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		a.getWindow().getDecorView().dispatchKeyEvent(down);
		// The latest popup is taken from the application shadow, so when one test builds several
		// activities, this is the one the key press just opened.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("MENU opens the popup", pop);
		assertTrue(pop.isShowing());
		// performClick returns true only when a click listener is set, so an item that is in the
		// layout but not wired fails here.
		assertTrue(pop.getContentView().findViewById(item).performClick());
		assertFalse("an item closes the popup", pop.isShowing());
	}

	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue it reads; the activity is then
		// built from that same intent so its extras reach it as they would in the app.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	private static void toast(final String text) throws Exception {
		// Toasts can come from background work, so this polls through TestEnv.idleUntil instead of
		// checking once.
		TestEnv.idleUntil("toast " + text, () -> ShadowToast.showedToast(text));
	}

	private Notification selfUpdateNotification() {
		// Picks the notification whose content intent targets UpdateSelf, which keeps other
		// notifications the app posts out of the check; returns null when none matches.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (UpdateSelf.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void settingsAreSavedSurviveARestartAndTakeEffect() throws Exception {
		Main main = main();
		menu(main, R.id.menu_setting);
		SettingActivity s = started(main, SettingActivity.class);
		assertFalse(s.findViewById(R.id.setting_onlywifi_btn).isSelected());
		assertTrue(s.findViewById(R.id.setting_nowinstall_btn).isSelected());
		assertFalse(s.findViewById(R.id.setting_plus_btn).isEnabled());
		// Each toggle is clicked once, flipping all five, and minus is clicked twice, so the count
		// goes 3, 2, 1.
		for (int id : new int[] { R.id.setting_onlywifi_btn, R.id.setting_showphoto_btn, R.id.setting_nowinstall_btn,
				R.id.setting_deleteapk_btn, R.id.setting_allowupdate_btn, R.id.setting_minus_btn, R.id.setting_minus_btn }) {
			click(s, id);
		}
		assertEquals("1", ((TextView) s.findViewById(R.id.setting_maxTaskCount_tv)).getText().toString());
		assertFalse("1 is the least", s.findViewById(R.id.setting_minus_btn).isEnabled());
		// Plus from 1 gives 2, the value the restarted process has to read back.
		click(s, R.id.setting_plus_btn);

		// the process ends; a new one starts with its MarketApplication
		freshProcessSettings();
		// attach is not public, so it is called reflectively with the old base context; after the
		// statics reset, onCreate is then the only way the stored choices can come back.
		MarketApplication restarted = new MarketApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
				ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();

		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Every toggle now reads opposite its default and the count is 2, which re-enables minus.
		assertTrue(again.findViewById(R.id.setting_onlywifi_btn).isSelected());
		assertTrue(again.findViewById(R.id.setting_showphoto_btn).isSelected());
		assertFalse(again.findViewById(R.id.setting_nowinstall_btn).isSelected());
		assertTrue(again.findViewById(R.id.setting_deleteapk_btn).isSelected());
		assertFalse(again.findViewById(R.id.setting_allowupdate_btn).isSelected());
		assertEquals("2", ((TextView) again.findViewById(R.id.setting_maxTaskCount_tv)).getText().toString());
		assertTrue(again.findViewById(R.id.setting_minus_btn).isEnabled());

		// on mobile data: no pictures in the home tab's list, and a new download waits for Wi-Fi
		TestEnv.network(ConnectivityManager.TYPE_MOBILE);
		// The home tab is an embedded activity named main_home in Main's LocalActivityManager; its
		// tiles fill in asynchronously, hence the wait on the first tile.
		final View home = main().getLocalActivityManager().getActivity("main_home").getWindow().getDecorView();
		TestEnv.idleUntil("the home tiles", () -> home.findViewById(R.id.remmd_ll1_iv) != null);
		ImageView icon = (ImageView) home.findViewById(R.id.remmd_ll1_iv);
		assertEquals(R.drawable.woji, shadowOf(icon.getDrawable()).getCreatedFromResId());
		UpdateSelf up = Robolectric.buildActivity(UpdateSelf.class, updateIntent()).setup().get();
		click(up, R.id.btnupdate);
		// The task is found by soft id 31921, the id in updateIntent's url.
		long id = MarketDownloadIDDAO.getInstance(app).getDownloadIdBySoftId("31921");
		TestEnv.idleUntil("the task to wait for Wi-Fi",
				() -> CTools.getInstance().downloadManagerPro.getStatusById(id) == DownloadManager.STATUS_PAUSED);
		// A paused status together with zero server downloads shows the task waited instead of
		// fetching.
		assertEquals(0, MarketServer.downloadCount("31921"));

		// the settings page's about entry (its update entry: upToDateAndServerDown...)
		click(again, R.id.setting_about);
		// Only the started intent's target is checked; Main_About's content is covered by
		// aboutShowsVersionAndChannelAndOpensTheSite.
		started(again, Main_About.class);
	}

	@Test
	public void updateClosedWhileItWaitsDropsItsReceiver() throws Exception {
		// Only-Wi-Fi on mobile data keeps the update task paused, so the screen is destroyed while
		// whatever it registered on click is still in place.
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = true;
		TestEnv.network(ConnectivityManager.TYPE_MOBILE); // the download waits, so it cannot end first
		// The counts are compared before the build and after destroy; equal counts mean every
		// receiver UpdateSelf added was removed on the way down.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		ActivityController<UpdateSelf> up = Robolectric.buildActivity(UpdateSelf.class, updateIntent()).setup();
		click(up.get(), R.id.btnupdate);
		up.pause().stop().destroy();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
	}

	private Intent updateIntent() {
		// The vercode here is 32, the same number upToDateAndServerDownAreToldBySettingsCheck
		// gives the installed package.
		return new Intent(app, UpdateSelf.class).putExtra("content", "a||b").putExtra("url", "http://localhost/xml.asp?a=4&id=31921")
				.putExtra("version", "2.2").putExtra("vercode", "32").putExtra("time", "").putExtra("size", "2.3M");
	}

	@Test
	public void aboutShowsVersionAndChannelAndOpensTheSite() throws Exception {
		Main main = main();
		menu(main, R.id.menu_about);
		Main_About about = started(main, Main_About.class);
		// The whole line is compared, so both the version name and the label after the underscore
		// have to match.
		assertEquals("版本: V2.0_(official_20131220)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		// Both links are expected to open the same address through ACTION_VIEW.
		for (int link : new int[] { R.id.about_txt_pc, R.id.about_txt_sj }) {
			click(about, link);
			Intent web = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals("http://m.market.example", web.getDataString());
		}
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		Main main = main();
		menu(main, R.id.menu_feedback);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// Submitting empty text has to toast and leave the dialog open for editing.
		assertTrue(dlg.findViewById(R.id.commont_ok).performClick());
		toast("请填写反馈意见");
		assertTrue("an empty text keeps the dialog", dlg.isShowing());

		((EditText) dlg.findViewById(R.id.commont_edit)).setText("下载很快，谢谢");
		assertTrue(dlg.findViewById(R.id.commont_ok).performClick());
		toast("您的建议我们已经收到");
		assertFalse(dlg.isShowing());
		// The comment reaches MarketServer under soft id 31921 after the dialog closes, so this
		// polls.
		TestEnv.idleUntil("the stand-in to get it", () -> MarketServer.comments("31921").contains("下载很快，谢谢"));
	}

	@Test
	public void newerReleaseIsNotifiedShownDownloadedAndInstalled() throws Exception {
		Main main = main();
		menu(main, R.id.menu_update);
		// The check runs in the background; the toast only confirms it started, and the result
		// arrives later as the UpdateSelf notification.
		toast("已启动后台检测版本");
		TestEnv.idleUntil("the update notification", () -> selfUpdateNotification() != null);

		// Building UpdateSelf from the notification's saved intent exercises the extras the app
		// itself put there.
		UpdateSelf up = Robolectric.buildActivity(UpdateSelf.class,
				shadowOf(selfUpdateNotification().contentIntent).getSavedIntent()).setup().get();
		List<String> texts = TestEnv.texts(up.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("升级版本：2.2"));
		assertTrue(texts.contains("更新时间：2014.03.01"));
		assertTrue(texts.contains("安装包大小：2.3M"));
		assertTrue(texts.contains("新增应用更新提醒\n优化下载速度\n修复若干问题\n"));

		click(up, R.id.btnupdate);
		toast("我机市场开始更新");
		assertEquals(View.VISIBLE, up.findViewById(R.id.update_progress).getVisibility());
		// The activity finishes once the download ends; full progress is checked after that so a
		// bar that lags behind completion still passes.
		TestEnv.idleUntil("the download to end", up::isFinishing);
		TestEnv.idleUntil("full progress", () -> ((ProgressBar) up.findViewById(R.id.update_progress)).getProgress() == 100);
		// One server download plus a matching file length shows the package was fetched once and
		// completely.
		assertEquals(1, MarketServer.downloadCount("31921"));
		File apk = new File(Environment.getExternalStorageDirectory(), "5577Market/apps/31921.apk");
		assertEquals(MarketServer.apk("31921").length, apk.length());
		// The install request points at the downloaded file with the package-archive MIME type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());

		// opened again, the finished download offers the install
		UpdateSelf again = Robolectric.buildActivity(UpdateSelf.class, up.getIntent()).setup().get();
		assertEquals("安装", ((TextView) again.findViewById(R.id.btnupdate)).getText().toString());
		click(again, R.id.btnupdate);
		assertEquals(install.getData(), shadowOf(again).getNextStartedActivity().getData());
	}

	@Test
	public void upToDateAndServerDownAreToldBySettingsCheck() throws Exception {
		// Giving the installed package versionCode 32 makes the offered release not newer, so the
		// check reports up to date and posts no notification.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 32;
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(s, R.id.setting_update);
		toast("已经是最新版本");
		assertEquals(null, selfUpdateNotification());

		// With the server stopped, the same click ends in the request-error toast instead.
		MarketServer.stop();
		click(s, R.id.setting_update);
		toast("请求错误，请检查网络");
	}

	@Test
	public void exitFromMainMenuAndFromTheManageScreen() throws Exception {
		Main main = main();
		menu(main, R.id.menu_exit);
		assertTrue(main.isFinishing());

		// The download tab's own popup also has to carry the exit item.
		Main other = main(); // the download tab has a popup of its own
		assertTrue(other.findViewById(R.id.main_download).performClick());
		menu(other, R.id.menu_exit);
		assertTrue(other.isFinishing());

		// This Main stays alive in the controller so it can receive the intent SubManaActivity
		// sends when it exits.
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		SubManaActivity sub = Robolectric.buildActivity(SubManaActivity.class,
				new Intent(app, SubManaActivity.class).putExtra("type", R.id.main_manage2_uninstallBtn)).setup().get();
		menu(sub, R.id.menu_exit);
		assertTrue(sub.isFinishing());
		// Exiting the manage screen finishes it and starts Main with exit=true; delivering that
		// through newIntent has to finish Main as well.
		Intent toMain = shadowOf(sub).getNextStartedActivity();
		assertTrue(toMain.getBooleanExtra("exit", false));
		c.newIntent(toMain);
		assertTrue(c.get().isFinishing());
	}
}
