/*
 * Drives Main's category tab under Robolectric against MarketServer. It checks the app and game
 * category pages, a category's order and tag tabs with next-page loading, the row buttons that
 * show an app's state, the cached category menu, and the error panel shown when the server is
 * down. The helpers open the tab, swipe a ViewPager to a page, and wait through TestEnv.idleUntil
 * until rows appear. They read each row's text by building every adapter position, so assertions
 * see all rows and not only the ones laid out on screen. Each test starts from TestEnv.setUp and a
 * fresh Main built in setUp.
 */
package com.wj.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.factory.CTools;
import com.wj.market.kind.Main_Kind_Activity;
import com.wj.market.util.GloubVariables;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job: browse app and game categories (Main → 分类 tab). */
@RunWith(RobolectricTestRunner.class)
public class KindJobTest {
	/**
	 * The activity built by startMain; categoryMenuComesFromTheCacheWithinTwoDays replaces it
	 * partway through with a second Main.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		// g_updateAppList is static and outlives a test, so apps marked updatable by an earlier
		// test would otherwise change the row buttons here.
		GloubVariables.g_updateAppList.clear();
		startMain();
	}

	private void startMain() {
		main = Robolectric.buildActivity(Main.class,
				new Intent(RuntimeEnvironment.getApplication(), Main.class)).setup().get();
	}

	private Main_Kind_Activity openKindTab() {
		// The bottom-bar click makes Main start the tab's child under the id "main_kind" in its
		// LocalActivityManager; the cast holds only while that child is a Main_Kind_Activity.
		main.findViewById(R.id.main_kind).performClick();
		return (Main_Kind_Activity) main.getLocalActivityManager().getActivity("main_kind");
	}

	/** Taps the row whose view id shows the given text. */
	private static void tapRow(ListView list, int id, String text) {
		// indexOf gives -1 when no row shows the text, and getView(-1) then throws, so a missing
		// row fails the test instead of clicking nothing.
		int pos = column(list, id).indexOf(text);
		// The row view is freshly built by the adapter, not one on screen, so the click reaches
		// the list's item listener even for rows that were never laid out.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/** The list of the page n of the given pager, after swiping to it. */
	private static ListView page(Main_Kind_Activity kind, int pagerId, int listId, int n) throws Exception {
		ViewPager pager = (ViewPager) kind.findViewById(pagerId);
		pager.setCurrentItem(n);
		// A condition that is always true only runs the pending main-looper work once, which lets
		// the pager create and attach the fragment for page n.
		TestEnv.idleUntil("the page", () -> true);
		// This only works if getItem(n) hands back the fragment the pager already shows, because a
		// fresh fragment has no view yet and getView() would be null.
		return (ListView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(n).getView().findViewById(listId);
	}

	/** The category page n (0 apps, 1 games), once its rows show. */
	private static ListView kinds(Main_Kind_Activity kind, int n) throws Exception {
		final ListView list = page(kind, R.id.main_kind_pager_root, R.id.main_kind_fragment_list, n);
		// The categories arrive from the server in the background, so the wait covers both a null
		// adapter and an empty one before any row is read.
		TestEnv.idleUntil("the categories", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** The list of the category's tab n. */
	private static ListView tab(Main_Kind_Activity kind, int n) throws Exception {
		// A category's order and tag tabs share one pager. Unlike kinds, this does not wait for
		// rows, so each caller waits for the condition it needs.
		return page(kind, R.id.main_kind_pager_subView, R.id.info_listview, n);
	}

	/** Each row's view id's text, as the user sees it when scrolling through the list. */
	private static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// A null adapter yields an empty list instead of an exception.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			TextView t = (TextView) a.getView(i, null, list).findViewById(id);
			// Rows whose layout lacks the id are skipped, so the result can be shorter than
			// getCount().
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void categoryPagesListTheServersKinds() throws Exception {
		Main_Kind_Activity kind = openKindTab();
		View screen = kind.getWindow().getDecorView();
		ListView apps = kinds(kind, 0);
		assertEquals(Arrays.asList("实用工具", "系统输入", "聊天社交", "影音图像", "办公阅读", "生活资讯"),
				column(apps, R.id.main_kind_item_title));
		// The first category's tags appear joined by two spaces, as the row shows them.
		assertEquals("手电筒  文件", column(apps, R.id.main_kind_item_tags).get(0));
		// Tapping the "游戏" header swipes the root pager to page 1; the next line checks that.
		TestEnv.withText(screen, "游戏").performClick();
		assertEquals(1, ((ViewPager) kind.findViewById(R.id.main_kind_pager_root)).getCurrentItem());
		assertEquals(Arrays.asList("趣味", "角色扮演", "体育赛车", "棋牌休闲", "益智"),
				column(kinds(kind, 1), R.id.main_kind_item_title));
	}

	@Test
	public void categoryTabsListAppsByOrderAndTagAndLoadTheNextPage() throws Exception {
		final Main_Kind_Activity kind = openKindTab();
		tapRow(kinds(kind, 1), R.id.main_kind_item_title, "益智");
		// getState turns false once a category is open; after BACK, the test waits for it to turn
		// true again.
		assertFalse(kind.getState());
		assertEquals("益智", ((TextView) kind.findViewById(R.id.main_kind_title_subView)).getText().toString());
		ViewPager pager = (ViewPager) kind.findViewById(R.id.main_kind_pager_subView);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		}
		assertEquals(Arrays.asList("最新", "热门", "消除", "解谜"), titles);
		// The category opens on its second tab, "热门", not on the first.
		assertEquals(1, pager.getCurrentItem());

		// 热门: 11 games by downloads; the 11th comes with the next page at the end of the list.
		final ListView hot = tab(kind, 1);
		// Selecting the last row on each poll is what makes the list ask for its next page. The
		// wait ends only when the rows of both pages add up to 11 titles.
		TestEnv.idleUntil("both pages, scrolling to the end", () -> {
			if (hot.getAdapter() != null) {
				hot.setSelection(hot.getAdapter().getCount() - 1);
			}
			return column(hot, R.id.soft_item_title).size() == 11;
		});
		List<String> hotTitles = column(hot, R.id.soft_item_title);
		assertEquals("开心消除", hotTitles.get(0));
		assertEquals("一笔画", hotTitles.get(10));

		final ListView newest = tab(kind, 0);
		TestEnv.idleUntil("the newest", () -> !column(newest, R.id.soft_item_title).isEmpty());
		assertEquals("密室逃脱", column(newest, R.id.soft_item_title).get(0));

		final ListView tag = tab(kind, 3);
		TestEnv.idleUntil("the tag's apps", () -> !column(tag, R.id.soft_item_title).isEmpty());
		// Tab 3, "解谜", holds only the games carrying that tag, so it lists two titles.
		assertEquals(Arrays.asList("密室逃脱", "数独"), column(tag, R.id.soft_item_title));

		// BACK returns to the category pages, and another category opens afresh.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestEnv.idleUntil("the category pages", () -> kind.getState()
				&& kind.findViewById(R.id.main_kind_root).getVisibility() == View.VISIBLE);
		tapRow(kinds(kind, 0), R.id.main_kind_item_title, "实用工具");
		final ListView tools = tab(kind, 1);
		// "实用工具" shows 3 apps on its "热门" tab instead of the 11 seen before, which shows the sub
		// pager was rebuilt for the new category.
		TestEnv.idleUntil("the tools", () -> column(tools, R.id.soft_item_title).size() == 3);
	}

	@Test
	public void rowButtonShowsTheAppStateAndTheRowOpensItsDetail() throws Exception {
		TestEnv.install("com.example.game.match", 180);
		TestEnv.install("com.example.game.escape", 100);
		// Asks CTools for the updatable apps after the two installs and before the tab opens. That
		// lets the row buttons tell an installed app, an outdated one and an absent one apart
		// ("打开", "更新", "下载").
		CTools.getInstance().getUpdateAbleAppInfo();
		final Main_Kind_Activity kind = openKindTab();
		tapRow(kinds(kind, 1), R.id.main_kind_item_title, "益智");
		final ListView hot = tab(kind, 1);
		TestEnv.idleUntil("the apps", () -> column(hot, R.id.soft_item_title).size() >= 10);
		assertEquals(Arrays.asList("开心消除", "密室逃脱", "数独"), column(hot, R.id.soft_item_title).subList(0, 3));
		assertEquals(Arrays.asList("打开", "更新", "下载"), column(hot, R.id.soft_item_txtStatus).subList(0, 3));

		tapRow(hot, R.id.soft_item_title, "数独");
		// The application shadow records started activities. Tapping a row starts Soft_info_main
		// with the app's softid and title as extras.
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Soft_info_main.class.getName(), detail.getComponent().getClassName());
		assertEquals("2011", detail.getStringExtra("softid"));
		assertEquals("数独", detail.getStringExtra("title"));
	}

	@Test
	public void categoryMenuComesFromTheCacheWithinTwoDays() throws Exception {
		kinds(openKindTab(), 0);
		// The first visit has just written the apps' category menu to kindDTO_app.xml in the files
		// dir.
		Path cache = new File(main.getFilesDir(), "kindDTO_app.xml").toPath();
		String xml = new String(Files.readAllBytes(cache), StandardCharsets.UTF_8);
		// An older menu in the cache, without the first category, shows where the list comes from.
		Files.write(cache, xml.replaceFirst("(?s)<kind>.*?</kind>", "").getBytes(StandardCharsets.UTF_8));
		// The cache was written moments ago, so the fresh Main takes its list from the file, and
		// what was the second category now comes first.
		startMain();
		assertEquals("系统输入", column(kinds(openKindTab(), 0), R.id.main_kind_item_title).get(0));
	}

	@Test
	public void serverDownShowsTheErrorPanelAndReloadLoads() throws Exception {
		// The server is stopped before the tab opens, so the very first load fails.
		MarketServer.stop();
		Main_Kind_Activity kind = openKindTab();
		// The list's parent holds both the list and the error panel, so text searches run from
		// there.
		final View apps = (View) page(kind, R.id.main_kind_pager_root, R.id.main_kind_fragment_list, 0).getParent();
		TestEnv.idleUntil("the error panel", () -> TestEnv.withText(apps, "加载失败，请检查网络") != null);
		MarketServer.start();
		TestEnv.withText(apps, "重新加载").performClick();
		// kinds waits until the reloaded rows show; only then is the panel expected to be gone.
		kinds(kind, 0);
		assertEquals(null, TestEnv.withText(apps, "加载失败，请检查网络"));
	}
}
