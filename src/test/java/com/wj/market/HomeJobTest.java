/*
 * Robolectric tests that drive the market app's start and its home tab: Login's delayed start of
 * Main, its network dialogs and update notifications, Main's tabs and exit prompt, and the
 * recommended and subject pages fed by MarketServer. Before each test, setUp resets the static
 * GloubVariables settings and the test environment. Each test then builds activities with
 * Robolectric and either advances the main looper by a fixed time or waits with TestEnv.idleUntil
 * until the expected view or notification appears. The helpers read the next started activity,
 * collect notification texts, fetch the home child activity from Main, and compare on-screen
 * pixels with the server's images. homeRecoversFromServerErrors stops and restarts MarketServer to
 * cause failures and then clear them.
 */
package com.wj.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.db.IgnoreUpdateDAO;
import com.wj.factory.SizingGallery;
import com.wj.market.entity.IgnoreUpdateDTO;
import com.wj.market.home.Home_Recommend_Fragment;
import com.wj.market.home.Main_Home_Activity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.confirmDialog.NoNetworkConfirmDialog;
import com.wj.market.util.confirmDialog.NoPhotoConfirmDialog;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Job: start the market (Login) and browse the home tab (Main → 首页). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class HomeJobTest {
	/**
	 * GREEN is the only background colour the home tab may have while selected, and GREY is the
	 * text colour of every unselected tab name; the selected name must be white.
	 */
	private static final int GREEN = Color.rgb(55, 158, 31), GREY = Color.rgb(109, 109, 109);
	private Application app;

	/**
	 * Static GloubVariables live as long as the JVM, so a value one test changes, such as
	 * SETTING_NOTIFY_BY_UPDATE set to false, would otherwise carry into the next test.
	 */
	@Before
	public void setUp() throws Exception {
		// the state a new process starts with
		GloubVariables.g_updateAppList = new HashMap<>();
		GloubVariables.LOGIN_PASS = false;
		GloubVariables.SETTING_3GNO_PHOTO = false;
		GloubVariables.SETTING_NOTIFY_BY_UPDATE = true;
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so a second call returns null unless
	 * another activity was started; the "Main opened twice" check depends on this.
	 */
	private Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs every message and delayed
	 * runnable that falls due in that span; Login's delayed start of Main is timed this way.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The version name is "0." followed by the code, so versionCode 10 gives "0.10".
	 */
	private void install(String pkg, int versionCode) {
		TestEnv.install(pkg, versionCode, pi -> pi.versionName = "0." + versionCode);
	}

	/**
	 * Reads EXTRA_TEXT of every posted notification; String.valueOf turns a missing text into
	 * "null" instead of throwing.
	 */
	private List<String> notificationTexts() {
		List<String> out = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
			out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return out;
	}

	/**
	 * Main keeps its tabs as child activities; the home tab's activity is stored under
	 * "main_home", and the result is null if it was never started.
	 */
	private Main_Home_Activity home(Main main) {
		return (Main_Home_Activity) main.getLocalActivityManager().getActivity("main_home");
	}

	/**
	 * The grid counts as loaded once some view under the home window shows "微信".
	 */
	private Main_Home_Activity homeWithGrid(Main main) throws Exception {
		final Main_Home_Activity home = home(main);
		TestEnv.idleUntil("the recommended grid", () -> TestEnv.withText(home.getWindow().getDecorView(), "微信") != null);
		return home;
	}

	/** Waits until the view shows the image that the server serves at url, drawn as a display draws it, frame after frame. */
	private static void idleUntilShows(final View screen, final View v, final Callable<String> url) throws Exception {
		TestEnv.idleUntil("the image", () -> {
			// The first draw lays the views out, the half second of looper time lets images loaded
			// in the background and animations finish, and the second draw captures what has
			// settled by then.
			Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(b));
			idle(500);
			screen.draw(new Canvas(b));
			int[] at = new int[2];
			v.getLocationInWindow(at);
			// Takes the pixel at the centre of v in window coordinates, which match the bitmap
			// because screen is the decor view; a 100×80 view at (20, 300) is sampled at (70,
			// 340).
			int shown = b.getPixel(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
			// the stand-in's images are of one colour
			return shown == BitmapFactory.decodeStream(new URL(url.call()).openStream()).getPixel(0, 0);
		});
	}

	/** 1. Login on Wi-Fi: scan, update check, notification "N apps can be updated" (ignored ones not counted), then Main after the delay; the shortcut once; the badge. */
	@Test
	public void loginOnWifiScansNotifiesAndOpensMain() throws Exception {
		// Of the four packages, news is marked up to date and music's update is ignored through
		// the IgnoreUpdateDAO row, so the notification and the badge both expect 2.
		install("com.example.flashlight", 10);
		install("com.example.music", 300);
		install("com.example.news", 331); // up to date
		install("com.example.game.fruit", 1);
		IgnoreUpdateDTO ignored = new IgnoreUpdateDTO();
		ignored.setSoftId("1009");
		ignored.setPackageName("com.example.music");
		IgnoreUpdateDAO.getInstance(app).addCompleteTask(ignored);

		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Main must not have started after 2.9 s but must have started after 3.1 s, which pins
		// Login's delay between those two times.
		idle(2900);
		assertNull(next(login));
		idle(200);
		Intent toMain = next(login);
		assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
		assertTrue(login.isFinishing());
		// Notifications are posted from background work, so the test waits for them; both the app
		// count and the market's own update text must appear.
		TestEnv.idleUntil("the update notifications", () -> notificationTexts().containsAll(List.of("2个应用可以更新", "应用市场有新版本")));

		final Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
		final TextView badge = (TextView) main.findViewById(R.id.main_manage_count);
		TestEnv.idleUntil("the manage badge", () -> badge.isShown());
		assertEquals("2", badge.getText().toString());
		// Building a second Main with the same intent must not send another INSTALL_SHORTCUT
		// broadcast; the loop counts every such broadcast sent so far.
		Robolectric.buildActivity(Main.class, toMain).setup();
		int shortcuts = 0;
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())) {
				shortcuts++;
			}
		}
		assertEquals(1, shortcuts);
	}

	/** 1. With update reminders turned off, the start still checks but posts no "N apps can be updated". */
	@Test
	public void loginWithoutUpdateRemindersPostsNoUpdateCount() throws Exception {
		// The market's own update notice still appears, which proves the check ran; the extra 100
		// ms gives a count notification time to show if one were posted.
		GloubVariables.SETTING_NOTIFY_BY_UPDATE = false;
		install("com.example.flashlight", 10);
		Robolectric.buildActivity(Login.class).setup();
		TestEnv.idleUntil("the market update check", () -> notificationTexts().contains("应用市场有新版本"));
		idle(100);
		assertFalse(notificationTexts().contains("1个应用可以更新"));
	}

	/** 1. No network → NoNetworkConfirmDialog; mobile → NoPhotoConfirmDialog unless turned off; leaving either goes on to Main, once. */
	@Test
	public void loginWithoutWifiAsksFirstThenOpensMain() throws Exception {
		TestEnv.network(-1);
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(NoNetworkConfirmDialog.class.getName(), dialog.getComponent().getClassName());
		// While the dialog is open, even 5 s of looper time does not start Main.
		idle(5000);
		assertNull(next(c.get()));
		NoNetworkConfirmDialog noNet = Robolectric.buildActivity(NoNetworkConfirmDialog.class, dialog).setup().get();
		// Login is paused while the dialog activity is in front and resumed after the dialog
		// finishes, as on a device, and the Main intent is checked only after the resume.
		c.pause();
		noNet.findViewById(R.id.nonetwork_cancel_btn).performClick();
		assertTrue(noNet.isFinishing());
		c.resume();
		assertEquals(Main.class.getName(), next(c.get()).getComponent().getClassName());

		TestEnv.network(ConnectivityManager.TYPE_MOBILE);
		c = Robolectric.buildActivity(Login.class).setup();
		dialog = next(c.get());
		assertEquals(NoPhotoConfirmDialog.class.getName(), dialog.getComponent().getClassName());
		idle(5000);
		assertNull(next(c.get()));
		NoPhotoConfirmDialog noPhoto = Robolectric.buildActivity(NoPhotoConfirmDialog.class, dialog).setup().get();
		c.pause();
		// The box is ticked and the dialog is left with BACK, sent as a key-down then a key-up;
		// the third Login on mobile then starts no dialog and opens Main after the usual delay.
		noPhoto.findViewById(R.id.nophoto_confirm_cb).performClick(); // don't ask again
		noPhoto.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		noPhoto.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(noPhoto.isFinishing());
		c.resume();
		assertEquals(Main.class.getName(), next(c.get()).getComponent().getClassName());

		c = Robolectric.buildActivity(Login.class).setup();
		idle(2900);
		assertNull(next(c.get()));
		idle(200);
		assertEquals(Main.class.getName(), next(c.get()).getComponent().getClassName());
		// Once the Main intent has been taken, nothing else is queued, so the delayed start fired
		// just once even after the earlier dialogs.
		assertNull("Main opened twice", next(c.get()));
	}

	/** 2. Main: five tabs, home selected in its colours; BACK on a root tab asks and finishes on yes. */
	@Test
	public void mainShowsTabsAndAsksBeforeExit() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Index i of tabs, names and texts refers to the same tab, home first; only index 0 should
		// have white text on a GREEN background.
		int[] tabs = { R.id.main_home, R.id.main_kind, R.id.main_find, R.id.main_manage, R.id.main_download };
		int[] names = { R.id.main_home_name, R.id.main_kind_name, R.id.main_find_name, R.id.main_manage_name, R.id.main_download_name };
		String[] texts = { "首页", "分类", "搜索", "管理", "下载" };
		for (int i = 0; i < 5; i++) {
			TextView name = (TextView) main.findViewById(names[i]);
			assertTrue(main.findViewById(tabs[i]).isShown());
			assertEquals(texts[i], name.getText().toString());
			assertEquals(i == 0 ? Color.WHITE : GREY, name.getCurrentTextColor());
			// For the home tab the background must be a ColorDrawable of GREEN; for every other
			// tab the whole expression must be false, whatever their background is.
			assertEquals(i == 0, main.findViewById(tabs[i]).getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) main.findViewById(tabs[i]).getBackground()).getColor() == GREEN);
		}
		assertNotNull(home(main));

		// The same key-down event is sent twice: NEGATIVE keeps Main open and POSITIVE finishes
		// it, and idle(100) lets any posted finish run before the check.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出我机市场吗?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(main.isFinishing());
	}

	/** 3. Recommended: section titles and three apps a row with icon, name and size; a tap opens the detail page; the banners show the server's images and a tap opens the subject's list. */
	@Test
	public void recommendShowsGridAndBanners() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		final Main_Home_Activity home = homeWithGrid(main);
		View screen = main.getWindow().getDecorView();
		List<String> shown = TestEnv.texts(screen);
		assertTrue(shown.toString(), shown.containsAll(List.of("装机必备", "微信", "25.4M", "极速浏览器", "8.6M", "拼音输入法", "6.8M", "热门游戏")));
		// the banners rotate on a timer: 101, 104, 105 in the server's order
		final SizingGallery banner = (SizingGallery) home.findViewById(R.id.info_gallery);
		// The selected position modulo 3 picks the expected image, so position 4 gives index 1 and
		// "104".
		final String[] banners = { "101", "104", "105" };
		TestEnv.idleUntil("the banner", () -> banner.getSelectedView() != null);
		idleUntilShows(screen, banner, () -> "http://localhost/img/banner/" + banners[banner.getSelectedItemPosition() % 3] + ".png");
		// The parent of the name's view is used as the grid cell; its icon is checked and the cell
		// itself is clicked.
		View cell = (View) TestEnv.withText(screen, "微信").getParent();
		idleUntilShows(screen, cell.findViewById(R.id.remmd_ll1_iv), () -> "http://localhost/img/icon/2779.png");

		cell.performClick();
		Intent detail = next(main);
		assertEquals(Soft_info_main.class.getName(), detail.getComponent().getClassName());
		assertEquals("2779", detail.getStringExtra("softid"));
		final Soft_info_main page = Robolectric.buildActivity(Soft_info_main.class, detail).setup().get();
		TestEnv.idleUntil("the detail page", () -> TestEnv.withText(page.getWindow().getDecorView(), "微信") != null);
		// The index is taken before the click and selects the matching entry of the info and
		// first-app arrays; at = 1 expects "本周上架的精品新游戏。" and "仙剑传说".
		int at = banner.getSelectedItemPosition() % 3;
		banner.performItemClick(banner.getSelectedView(), banner.getSelectedItemPosition(), 0);
		// getState is false after a banner or topic click and true again after BACK, as
		// subjectsOpenPagedListAndBack checks.
		assertFalse(home.getState());
		final String info = new String[] { "新机到手，先装上这些常用应用。", "本周上架的精品新游戏。", "编辑精选的影音与资讯应用。" }[at];
		final String first = new String[] { "微信", "仙剑传说", "美图相机" }[at];
		TestEnv.idleUntil("the banner's subject", () -> TestEnv.withText(screen, info) != null
				&& TestEnv.withText(home.findViewById(R.id.subject_subview_listview), first) != null);
	}

	/** 3. The recommended answer is kept 6 h: meanwhile the kept answer shows; after that it is fetched again. */
	@Test
	public void recommendIsCachedForSixHours() throws Exception {
		// The fragment keeps the files folder of the first application in this JVM, as a process
		// keeps its own; each test has a new one, so the kept path is linked to this test's folder.
		Path kept = Paths.get((String) ReflectionHelpers.getStaticField(Home_Recommend_Fragment.class, "CACHE_FILE_PATH"));
		// A link is made only when the kept path is not this test's files folder and does not
		// already exist; if the paths are equal, nothing is linked or deleted.
		boolean link = !kept.equals(app.getFilesDir().toPath()) && !Files.exists(kept);
		if (link) {
			Files.createDirectories(kept.getParent());
			Files.createSymbolicLink(kept, app.getFilesDir().toPath());
		}
		try {
			homeWithGrid(Robolectric.buildActivity(Main.class).setup().get());
			Path cache = kept.resolve("recommd.xml");
			// Editing the kept file shows whether the second Main reads it, since "微信 5.0" can
			// only come from the edited file.
			Files.write(cache, new String(Files.readAllBytes(cache), UTF_8).replace("微信", "微信 5.0").getBytes(UTF_8));
			final View second = Robolectric.buildActivity(Main.class).setup().get().getWindow().getDecorView();
			TestEnv.idleUntil("the kept answer", () -> TestEnv.withText(second, "微信 5.0") != null);

			SharedPreferences ini = app.getSharedPreferences(app.getString(R.string.useriniXML), 0);
			// Moves lastUpdateTime back by 6 × 3600 × 1000 = 21,600,000 ms, so the kept answer is
			// six hours older and the third Main must load the grid again.
			ini.edit().putLong("lastUpdateTime", ini.getLong("lastUpdateTime", 0) - 6 * 3600 * 1000L).commit();
			homeWithGrid(Robolectric.buildActivity(Main.class).setup().get());
		} finally {
			// Removes the link and the two folders above it; Files.delete throws if any of them is
			// not empty.
			if (link) {
				Files.delete(kept);
				Files.delete(kept.getParent());
				Files.delete(kept.getParent().getParent());
			}
		}
	}

	/** 4. Subjects: topics with images; a tap opens the list with header image and text, the next page loads at the end; BACK returns; search opens the search tab. */
	@Test
	public void subjectsOpenPagedListAndBack() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		final Main_Home_Activity home = home(main);
		View screen = main.getWindow().getDecorView();
		((ViewPager) home.findViewById(R.id.main_home_pager)).setCurrentItem(1);
		TestEnv.idleUntil("the topics", () -> TestEnv.withText(screen, "办公利器") != null);
		ListView topics = (ListView) home.findViewById(R.id.info_listview);
		View row = (View) TestEnv.withText(topics, "装机必备").getParent();
		idleUntilShows(screen, row.findViewById(R.id.subject_ico), () -> "http://localhost/img/topic/101.png");

		topics.performItemClick(row, topics.getPositionForView(row), 0);
		final ListView list = (ListView) home.findViewById(R.id.subject_subview_listview);
		TestEnv.idleUntil("the subject's first page", () -> TestEnv.withText(list, "微信") != null);
		assertEquals("新机到手，先装上这些常用应用。", ((TextView) home.findViewById(R.id.subject_title_text)).getText().toString());
		idleUntilShows(screen, home.findViewById(R.id.subject_title_photo), () -> "http://localhost/img/topic/101.png");
		// Scrolling to the last row asks for the next page; the wait scrolls again on each check
		// because every loaded page adds rows, and the list must end with 13 rows.
		list.setSelection(list.getCount() - 1);
		TestEnv.idleUntil("the next page", () -> {
			list.setSelection(list.getCount() - 1);
			return TestEnv.withText(list, "计算器") != null;
		});
		assertEquals(1 + 12, list.getCount());

		// BACK from the subject list returns to the pager and raises none of the exit dialogs that
		// BACK on a root tab shows.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.getState());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(home.findViewById(R.id.main_home_pager).isShown());

		// The search button makes "main_search" the current child activity and turns the search
		// tab's name white.
		home.findViewById(R.id.home_search_btn).performClick();
		assertEquals("main_search", main.getLocalActivityManager().getCurrentId());
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.main_find_name)).getCurrentTextColor());
	}

	/** 3, 4. Without the server the pages show the error panel; reload and the next subject recover once it is back. */
	@Test
	public void homeRecoversFromServerErrors() throws Exception {
		// The server is stopped before Main is built, so the first load of the recommended page
		// fails; the error text is looked for in the view two levels above recommend_lv.
		MarketServer.stop();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		final Main_Home_Activity home = home(main);
		final View recommend = (View) home.findViewById(R.id.recommend_lv).getParent().getParent();
		TestEnv.idleUntil("the error panel", () -> TestEnv.withText(recommend, "加载失败，请检查网络") != null);
		MarketServer.start();
		// The server is back before the click, so the reload must bring up the grid.
		TestEnv.withText(recommend, "重新加载").performClick();
		homeWithGrid(main);

		final SizingGallery banner = (SizingGallery) home.findViewById(R.id.info_gallery);
		TestEnv.idleUntil("the banner", () -> banner.getSelectedView() != null);
		// The server is stopped only after the banner is up, so only the subject request fails;
		// after BACK and a restart, a second click must fill the list with more than one row and
		// leave no error text in the subject view.
		MarketServer.stop();
		banner.performItemClick(banner.getSelectedView(), banner.getSelectedItemPosition(), 0);
		final View subView = home.findViewById(R.id.main_kind_subView);
		TestEnv.idleUntil("the subject's error panel", () -> TestEnv.withText(subView, "加载失败，请检查网络") != null);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MarketServer.start();
		banner.performItemClick(banner.getSelectedView(), banner.getSelectedItemPosition(), 0);
		final ListView list = (ListView) home.findViewById(R.id.subject_subview_listview);
		TestEnv.idleUntil("the subject's list", () -> list.getCount() > 1 && list.getChildCount() > 1);
		assertNull(TestEnv.withText(subView, "加载失败，请检查网络"));
	}
}
