/*
 * Exercises Main's manage tab and the SubManaActivity screens it starts. These cover the update
 * list with ignore, unignore, download and install, the installed-app list with sorting and
 * uninstall, the photo, music, video and file browsers with open and delete, the feedback dialog,
 * and the header's back, search and menu. Each test installs packages through TestEnv.install with
 * a dummy APK of a chosen size, then opens Main and clicks a manage button. It takes the intent
 * that click started and builds SubManaActivity from it. Loading runs in the background, so
 * assertions wait through TestEnv.idleUntil for text, toasts or adapter changes.
 */
package com.wj.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.db.IgnoreUpdateDAO;
import com.wj.factory.CSoft;
import com.wj.market.manage.Main_Manage_Activity2;
import com.wj.market.manage.SubManaActivity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Issue 12: the manage tab's updates, installed apps, local media, feedback and SubManaActivity's header. */
@RunWith(RobolectricTestRunner.class)
public class ManageJobTest {
	private Application app;
	/**
	 * Kept so a test can later drive Main's lifecycle or hand it a new intent.
	 */
	private ActivityController<Main> mainCtl;

	@Before
	public void setUp() throws Exception {
		// the state a new process starts with
		GloubVariables.g_updateAppList = new HashMap<String, CSoft>();
		GloubVariables.SETTING_ROOT_BACKINSTALL = false;
		GloubVariables.SETTING_3GNO_PHOTO = false;
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = false;
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private void install(String pkg, String label, int versionCode, int size) throws Exception {
		// The APK's byte count is what the installed list reports as the app's size. For example,
		// 2048 bytes shows as "2.00K".
		File apk = new File(app.getCacheDir(), pkg + ".apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[size]);
		out.close();
		TestEnv.install(pkg, versionCode, pi -> {
			pi.versionName = "v" + versionCode;
			pi.applicationInfo.nonLocalizedLabel = label;
			// Points the package at the written file, which the size comes from.
			pi.applicationInfo.sourceDir = apk.getAbsolutePath();
		});
	}

	/** Main, switched to the manage tab by its bottom-bar button. */
	private Main_Manage_Activity2 openManageTab() {
		mainCtl = Robolectric.buildActivity(Main.class).setup();
		Main main = mainCtl.get();
		main.findViewById(R.id.main_manage).performClick();
		return (Main_Manage_Activity2) main.getLocalActivityManager().getActivity("main_manage");
	}

	/** Clicks one of the manage tab's buttons and opens the SubManaActivity it starts. */
	private SubManaActivity openSub(Main_Manage_Activity2 manage, int button) throws Exception {
		manage.findViewById(button).performClick();
		// getNextStartedActivity consumes the intent, so each openSub builds from the activity
		// that its own click started.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SubManaActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SubManaActivity.class, next).setup().get();
	}

	private static TextView shown(View root, String text) throws Exception {
		final TextView[] found = new TextView[1];
		// The one-element array lets the lambda keep the view it found.
		TestEnv.idleUntil("\"" + text + "\"", () -> (found[0] = TestEnv.withText(root, text)) != null);
		return found[0];
	}

	private static void toast(String text) throws Exception {
		// Only the latest toast is compared, so a repeated text needs ShadowToast.reset first, or
		// an old toast would end the wait at once.
		TestEnv.idleUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The list row (a child of the list) that shows the text. */
	private static View row(AbsListView list, String text) throws Exception {
		shown(list, text);
		// Only direct children are searched. Text found deeper than a row's own subtree still
		// fails with AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (TestEnv.withText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text);
	}

	@Test
	public void updatesAreListedIgnoredCountedAndDownloaded() throws Exception {
		install("com.example.flashlight", "手电筒", 10, 1000);
		install("com.example.music", "音乐播放器", 100, 1000);
		// At versions 10, 100 and 302, the first two apps are listed as updates and the calculator
		// must not be.
		install("com.example.calculator", "计算器", 302, 1000);
		Main_Manage_Activity2 manage = openManageTab();
		SubManaActivity sub = openSub(manage, R.id.main_manage2_updateAppBtn);
		ListView list = (ListView) sub.findViewById(R.id.update_listview);
		View flash = row(list, "手电筒");
		assertNotNull(TestEnv.withText(flash, "2.1.0"));
		assertNotNull(TestEnv.withText(flash, "v10"));
		row(list, "音乐播放器");
		assertNull(TestEnv.withText(list, "计算器"));
		final TextView badge = (TextView) manage.findViewById(R.id.manage_update_count);
		// The manage tab's badge counts the two updates.
		TestEnv.idleUntil("the manage badge", () -> badge.isShown() && "2".equals(badge.getText().toString()));

		flash.findViewById(R.id.updatelist_cb).performClick();
		// Checking one row shows the undo bar with how many rows are picked.
		assertEquals("忽略1条记录", ((TextView) sub.findViewById(R.id.undobar_message)).getText().toString());
		sub.findViewById(R.id.undobar_button).performClick();
		toast("操作完成");
		assertNull(TestEnv.withText(list, "手电筒"));
		// The ignore is stored under the app's id "1001", not its package.
		assertTrue(IgnoreUpdateDAO.getInstance(app).hasIgnore("1001"));
		View box = row(list, "音乐播放器").findViewById(R.id.updatelist_cb);
		box.performClick(); // the applied row is no longer counted
		assertEquals("忽略1条记录", ((TextView) sub.findViewById(R.id.undobar_message)).getText().toString());
		// A second click unchecks the box before the row's button is used.
		box.performClick();
		final TextView button = (TextView) row(list, "音乐播放器").findViewById(R.id.ins_item_txtStatus);
		assertEquals("更新", button.getText().toString());
		button.performClick();
		// After the download the button turns to "安装"; clicking it then opens the file.
		TestEnv.idleUntil("the downloaded update", () -> "安装".equals(button.getText().toString()));
		button.performClick();
		Intent install = opened();
		assertEquals(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/1009.apk", install.getData().getPath());
		// The file must be the whole APK served for the app.
		assertEquals(MarketServer.apk("1009").length, new File(install.getData().getPath()).length());
		// The right button switches to the ignored list, where only the flashlight shows.
		sub.findViewById(R.id.ignore_right_button).performClick();
		row(list, "手电筒");
		assertNull(TestEnv.withText(list, "音乐播放器"));

		sub.findViewById(R.id.update_backButton_subView).performClick();
		assertTrue(sub.isFinishing());
		mainCtl.pause().resume(); // Main comes back to the front when SubManaActivity closes
		final TextView mainBadge = (TextView) mainCtl.get().findViewById(R.id.main_manage_count);
		// With one app ignored, both the tab's badge and Main's badge must read 1.
		TestEnv.idleUntil("the counts without the ignored app", () -> "1".equals(badge.getText().toString())
				&& mainBadge.isShown() && "1".equals(mainBadge.getText().toString()));
	}

	@Test
	public void noUpdateShowsTheEmptyTextAndIgnoredOnesAreUnignored() throws Exception {
		Main_Manage_Activity2 manage = openManageTab();
		SubManaActivity sub = openSub(manage, R.id.main_manage2_updateAppBtn);
		// With nothing installed, the update list shows its empty text.
		assertTrue(shown(sub.findViewById(R.id.update_err), "无更新项").isShown());
		sub.findViewById(R.id.update_backButton_subView).performClick();

		install("com.example.flashlight", "手电筒", 10, 1000);
		sub = openSub(manage, R.id.main_manage2_updateAppBtn);
		ListView list = (ListView) sub.findViewById(R.id.update_listview);
		row(list, "手电筒").findViewById(R.id.updatelist_cb).performClick();
		sub.findViewById(R.id.undobar_button).performClick();
		toast("操作完成");
		sub.findViewById(R.id.ignore_right_button).performClick();
		row(list, "手电筒").findViewById(R.id.updatelist_cb).performClick();
		// On the ignored tab, picking a row offers to unignore instead of ignoring.
		assertEquals("解除忽略1条记录", ((TextView) sub.findViewById(R.id.undobar_message)).getText().toString());
		// Clears the earlier "操作完成", so the wait below sees only the new toast.
		ShadowToast.reset();
		sub.findViewById(R.id.undobar_button).performClick();
		toast("操作完成");
		assertFalse(IgnoreUpdateDAO.getInstance(app).hasIgnore("1001"));
		TestEnv.idleUntil("the emptied ignored tab", () -> TestEnv.withText(list, "手电筒") == null);
		sub.findViewById(R.id.ignore_left_button).performClick();
		row(list, "手电筒");
	}

	@Test
	public void anAppUpdatedMeanwhileShowsOpenWithoutReloadingTheListEverySecond() throws Exception {
		install("com.example.music", "音乐播放器", 100, 1000);
		SubManaActivity sub = openSub(openManageTab(), R.id.main_manage2_updateAppBtn);
		ListView list = (ListView) sub.findViewById(R.id.update_listview);
		row(list, "音乐播放器");
		// Reinstalled at 340 while the list is open, the app is no longer behind the server.
		install("com.example.music", "音乐播放器", 340, 1000); // updated through the installer
		// Switching away and back redraws the rows, so the music row now shows "打开".
		sub.findViewById(R.id.ignore_right_button).performClick();
		sub.findViewById(R.id.ignore_left_button).performClick();
		shown(list, "打开");
		// The adapter is kept and must be replaced exactly once. After 2.5 seconds and an idle, it
		// is still the same object, so the list is not rebuilt on every poll.
		final Object first = list.getAdapter();
		TestEnv.idleUntil("the one reload", () -> list.getAdapter() != first);
		Object reloaded = list.getAdapter();
		Thread.sleep(2500);
		TestEnv.idleUntil("later polls", () -> true);
		assertSame(reloaded, list.getAdapter());
	}

	@Test
	public void aFailedUpdateCheckOffersAReload() throws Exception {
		install("com.example.music", "音乐播放器", 100, 1000);
		// The server is down while the update check runs, so it fails.
		MarketServer.stop();
		SubManaActivity sub = openSub(openManageTab(), R.id.main_manage2_updateAppBtn);
		TestEnv.idleUntil("the error panel", () -> sub.findViewById(R.id.update_err).isShown());
		MarketServer.start();
		sub.findViewById(R.id.update_btn_reload).performClick();
		row((ListView) sub.findViewById(R.id.update_listview), "音乐播放器");
	}

	@Test
	public void installedAppsAreSortedAndUninstalled() throws Exception {
		// Sizes of 1024, 3072 and 2048 bytes. Sorting by size then gives the music player, the
		// flashlight and the calculator.
		install("com.example.music", "音乐播放器", 340, 1024);
		install("com.example.calculator", "计算器", 302, 3072);
		install("com.example.flashlight", "手电筒", 21, 2048);
		SubManaActivity sub = openSub(openManageTab(), R.id.main_manage2_uninstallBtn);
		ListView list = (ListView) sub.findViewById(R.id.install_listview);
		View flash = row(list, "手电筒");
		assertNotNull(TestEnv.withText(flash, "v21"));
		assertNotNull(TestEnv.withText(flash, "2.00K"));
		assertNotNull(((ImageView) flash.findViewById(R.id.install4_ed_ico)).getDrawable());
		// The default order puts 计算器 first and 音乐播放器 last.
		assertEquals(Arrays.asList("计算器", "手电筒", "音乐播放器"), titles(list));
		sub.findViewById(R.id.install_right_button).performClick();
		TestEnv.idleUntil("the order by size", () -> titles(list).equals(Arrays.asList("音乐播放器", "手电筒", "计算器")));

		row(list, "手电筒").findViewById(R.id.install4_item_txtStatus).performClick();
		// The row's own button asks the system to uninstall that one package.
		assertUninstall("com.example.flashlight");
		row(list, "手电筒").findViewById(R.id.install4_cb).performClick();
		row(list, "计算器").findViewById(R.id.install4_cb).performClick();
		assertEquals("卸载2个应用", ((TextView) sub.findViewById(R.id.undobar_message)).getText().toString());
		sub.findViewById(R.id.undobar_button).performClick();
		// The confirm dialog repeats the count picked in the undo bar.
		assertEquals("是否卸载这2个应用程序。", ((TextView) sub.findViewById(R.id.uninstall_content)).getText().toString());
		sub.findViewById(R.id.uninstall_confirm_btn).performClick();
		// Confirming sends one delete intent for each picked package.
		assertUninstall("com.example.flashlight", "com.example.calculator");
		TestEnv.idleUntil("the list without them", () -> titles(list).equals(Arrays.asList("音乐播放器")));
	}

	/** The titles of the test's apps in the installed list, in their order. */
	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>(TestEnv.texts(list));
		// retainAll keeps only these three titles, in the list's order, dropping every other text.
		out.retainAll(Arrays.asList("计算器", "手电筒", "音乐播放器"));
		return out;
	}

	private void assertUninstall(String... pkgs) {
		Set<String> asked = new HashSet<String>();
		// Drains every started activity. Each one must be ACTION_DELETE, and the package name is
		// the scheme-specific part of its data URI.
		for (Intent in; (in = shadowOf(app).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_DELETE, in.getAction());
			asked.add(in.getData().getSchemeSpecificPart());
		}
		// Comparing sets ignores the order and any repeats of the delete intents.
		assertEquals(new HashSet<String>(Arrays.asList(pkgs)), asked);
	}

	/** Puts files on external storage. */
	private static void media(String... paths) throws Exception {
		for (String path : paths) {
			File f = new File(Environment.getExternalStorageDirectory(), path);
			f.getParentFile().mkdirs();
			// Each file holds its own path as bytes, so none is empty.
			Files.write(f.toPath(), path.getBytes());
		}
	}

	/** Long-presses the row and picks the context menu's only item, 删除. */
	private static void delete(View row) {
		row.performLongClick();
		// The long press shows the context menu as the latest AlertDialog.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	private Intent opened() {
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		return in;
	}

	@Test
	public void photoAlbumsOpenAndDeleteTheirPhotos() throws Exception {
		// The file under .thumbs must not form an album, so only two albums are expected.
		media("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/c.png", ".thumbs/d.jpg");
		SubManaActivity sub = openSub(openManageTab(), R.id.main_manage2_myPhotoBtn);
		GridView albums = (GridView) sub.findViewById(R.id.myPhoto_list);
		assertNotNull(TestEnv.withText(row(albums, "Camera"), "2"));
		assertNotNull(TestEnv.withText(row(albums, "Pictures"), "1"));
		assertEquals(2, albums.getAdapter().getCount());
		albums.performItemClick(row(albums, "Camera"), 0, 0);
		final GridView photos = (GridView) sub.findViewById(R.id.mySubPhoto_list);
		TestEnv.idleUntil("the album's photos", () -> photos.isShown() && photos.getChildCount() == 2);
		photos.performItemClick(photos.getChildAt(1), 1, 0);
		Intent in = opened();
		assertEquals("image/*", in.getType());
		File shown = new File(in.getData().getPath());
		assertTrue(shown.exists());

		// Deleting from the menu removes the file from the card, not just the row.
		delete(photos.getChildAt(1));
		TestEnv.idleUntil("one photo left", () -> photos.getChildCount() == 1);
		assertFalse(shown.exists());
		sub.findViewById(R.id.myPhoto_backButton_subView).performClick();
		// Back inside an album returns to the album grid without finishing the activity.
		assertFalse(sub.isFinishing());
		TestEnv.idleUntil("the albums again", () -> albums.isShown());
	}

	@Test
	public void musicVideosAndFilesOpenAndDelete() throws Exception {
		media("Music/song.mp3", "Music/tune.mp3", "Movies/clip.mp4", "Movies/trip.mp4", "Documents/report.pdf",
				"Documents/notes.txt");
		Main_Manage_Activity2 manage = openManageTab();
		// Parallel arrays: each row holds a manage button and its list, and each case holds the
		// file to open and the MIME type expected.
		int[][] ids = { { R.id.main_manage2_myMusicBtn, R.id.myMusic_list }, { R.id.main_manage2_myVideoBtn, R.id.myVideo_list },
				{ R.id.main_manage2_myFileBtn, R.id.myFile_list } };
		String[][] cases = { { "song.mp3", "audio/*" }, { "clip.mp4", "video/*" }, { "report.pdf", "application/pdf" } };
		for (int i = 0; i < ids.length; i++) {
			final String name = cases[i][0];
			SubManaActivity sub = openSub(manage, ids[i][0]);
			ListView list = (ListView) sub.findViewById(ids[i][1]);
			View r = row(list, name);
			// The row's index among the list's children is passed as its position.
			list.performItemClick(r, list.indexOfChild(r), 0);
			Intent in = opened();
			assertEquals(cases[i][1], in.getType());
			assertTrue(in.getData().getPath().endsWith(name));
			delete(row(list, name));
			TestEnv.idleUntil(name + " gone", () -> TestEnv.withText(list, name) == null);
			assertFalse(new File(in.getData().getPath()).exists());
			// Two files were put in each folder, so one row is left after the delete.
			assertEquals(1, list.getChildCount());
		}
	}

	@Test
	public void deletingTheLastItemLeavesTheEmptyStateWithoutAStaleRow() throws Exception {
		media("Music/song.mp3", "Documents/report.pdf");
		Main_Manage_Activity2 manage = openManageTab();
		int[][] ids = { { R.id.main_manage2_myMusicBtn, R.id.myMusic_list, R.id.myMusic_err },
				{ R.id.main_manage2_myFileBtn, R.id.myFile_list, R.id.myFile_err } };
		String[] names = { "song.mp3", "report.pdf" };
		for (int i = 0; i < ids.length; i++) {
			SubManaActivity sub = openSub(manage, ids[i][0]);
			ListView list = (ListView) sub.findViewById(ids[i][1]);
			delete(row(list, names[i]));
			View err = sub.findViewById(ids[i][2]);
			TestEnv.idleUntil("the empty state", () -> err.isShown());
			// With the list empty, a tap inside the list's area must start nothing. The down and
			// up events go to the decor 20 pixels into the list, using window coordinates.
			assertEquals(0, list.getCount());
			int[] at = new int[2];
			list.getLocationInWindow(at);
			long t = SystemClock.uptimeMillis();
			View root = sub.getWindow().getDecorView();
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
			TestEnv.idleUntil("the tap", () -> true);
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void deletingAfterTheListShrankSparesTheOtherFiles() throws Exception {
		media("Music/a.mp3", "Music/b.mp3", "Music/c.mp3", "Movies/a.mp4", "Movies/b.mp4", "Movies/c.mp4");
		Main_Manage_Activity2 manage = openManageTab();
		int[][] ids = { { R.id.main_manage2_myMusicBtn, R.id.myMusic_list }, { R.id.main_manage2_myVideoBtn, R.id.myVideo_list } };
		String[] dirs = { "Music/", "Movies/" };
		for (int i = 0; i < ids.length; i++) {
			ListView list = (ListView) openSub(manage, ids[i][0]).findViewById(ids[i][1]);
			TestEnv.idleUntil("three rows", () -> list.getChildCount() == 3);
			// The files behind rows 0 and 1 are named after the rows' first texts.
			File gone = new File(Environment.getExternalStorageDirectory(), dirs[i] + TestEnv.texts(list.getChildAt(0)).get(0));
			File kept = new File(Environment.getExternalStorageDirectory(), dirs[i] + TestEnv.texts(list.getChildAt(1)).get(0));
			// The menu for row 2 is opened now but chosen only after the list has shrunk.
			list.getChildAt(2).performLongClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			// Row 0's file is removed behind the list's back.
			assertTrue(gone.delete());
			list.performItemClick(list.getChildAt(0), 0, 0); // a missing file reloads the list without it
			TestEnv.idleUntil("two rows", () -> list.getChildCount() == 2);
			// Choosing delete after the list lost a row must not remove the file of the row that
			// moved up.
			shadowOf(menu).clickOnItem(0);
			assertTrue(kept.exists());
		}
	}

	@Test
	public void emptyStorageShowsEachEmptyState() throws Exception {
		Main_Manage_Activity2 manage = openManageTab();
		int[][] cases = { { R.id.main_manage2_myMusicBtn, R.id.myMusic_err }, { R.id.main_manage2_myVideoBtn, R.id.myVideo_err },
				{ R.id.main_manage2_myFileBtn, R.id.myFile_err } };
		for (int[] c : cases) {
			View err = openSub(manage, c[0]).findViewById(c[1]);
			TestEnv.idleUntil("the empty state", () -> err.isShown());
		}
		SubManaActivity sub = openSub(manage, R.id.main_manage2_myPhotoBtn);
		GridView albums = (GridView) sub.findViewById(R.id.myPhoto_list);
		View camera = row(albums, "Camera");
		// The Camera album is shown even with no photos, with a count of 0.
		assertNotNull(TestEnv.withText(camera, "0"));
		albums.performItemClick(camera, 0, 0);
		// Tapping the empty album gives a toast instead of opening it.
		assertEquals("该目录下没有图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		Main_Manage_Activity2 manage = openManageTab();
		manage.findViewById(R.id.main_manage2_feedback).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// An empty feedback is refused with a toast, and the dialog stays open.
		dlg.findViewById(R.id.commont_ok).performClick();
		assertEquals("请填写反馈意见", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());
		((EditText) dlg.findViewById(R.id.commont_edit)).setText("希望增加夜间模式");
		dlg.findViewById(R.id.commont_ok).performClick();
		assertEquals("您的建议我们已经收到", ShadowToast.getTextOfLatestToast());
		assertFalse(dlg.isShowing());
		// The server records comments under an id; the text must arrive there.
		TestEnv.idleUntil("the feedback at the server", () -> MarketServer.comments("31921").contains("希望增加夜间模式"));
	}

	private static boolean menuShown() {
		// The menu is a separate window, so every window's views are searched and not just the
		// activity's.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v.findViewById(R.id.menu_setting) != null && v.findViewById(R.id.menu_setting).isShown()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void headerGoesBackSearchesAndOpensTheMenu() throws Exception {
		Main_Manage_Activity2 manage = openManageTab();
		SubManaActivity sub = openSub(manage, R.id.main_manage2_uninstallBtn);
		// MENU opens the menu and a second MENU closes it.
		sub.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		TestEnv.idleUntil("the menu", () -> menuShown());
		sub.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		TestEnv.idleUntil("the menu closed", () -> !menuShown());
		sub.findViewById(R.id.install_backButton_subView).performClick();
		assertTrue(sub.isFinishing());

		sub = openSub(manage, R.id.main_manage2_updateAppBtn);
		sub.findViewById(R.id.update_search_btn).performClick();
		// Search finishes SubManaActivity and starts Main with the "search" extra.
		assertTrue(sub.isFinishing());
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), in.getComponent().getClassName());
		assertTrue(in.getBooleanExtra("search", false));
		// Handing that intent to the running Main switches it to its search child.
		mainCtl.newIntent(in);
		assertEquals("main_search", mainCtl.get().getLocalActivityManager().getCurrentId());
	}
}
