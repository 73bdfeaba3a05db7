/*
 * Exercises Main's search tab against MarketServer. A search started by typing, the button, a hot
 * word or voice opens a Search_list child inside Main_Search's LocalActivityManager, with the
 * keyword as the child's id. results() runs the looper until that child's loading view hides. Hot
 * words appear in a KeywordsFlow and are read from a cache file in the files dir while a stored
 * timestamp is under a day old. main, search and field are set by startMain and openSearchTab, in
 * that order, and must be refreshed after any new Main.
 */
package com.wj.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.market.util.KeywordsFlow;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Job: search apps (Main → 搜索 tab). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
	private Main main;
	/**
	 * Stale after startMain until openSearchTab runs again.
	 */
	private Main_Search search;
	private AutoCompleteTextView field;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		startMain();
	}

	private void startMain() {
		main = Robolectric.buildActivity(Main.class,
				new Intent(RuntimeEnvironment.getApplication(), Main.class)).setup().get();
	}

	private void openSearchTab() {
		// Clicking the tab creates Main_Search under the id "main_search" before it is looked up.
		main.findViewById(R.id.main_find).performClick();
		search = (Main_Search) main.getLocalActivityManager().getActivity("main_search");
		field = (AutoCompleteTextView) search.findViewById(R.id.search_auto_tv);
	}

	/** The results list of the keyword's Search_list, once its first page shows. */
	private ListView results(String key) throws Exception {
		final Search_list list = (Search_list) search.getLocalActivityManager().getActivity(key);
		// A hidden loading view marks the arrival of the first page of results.
		TestEnv.idleUntil("the results of " + key,
				() -> list.findViewById(R.id.info_loading).getVisibility() == View.GONE);
		return (ListView) list.findViewById(R.id.info_listview);
	}

	/** The titles of the result rows, as the user sees them when scrolling through the list. */
	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// A null adapter yields an empty list; each row is built with getView, so titles come from
		// bound rows, as they would appear on screen.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			TextView t = (TextView) a.getView(i, null, list).findViewById(R.id.soft_item_title);
			// Rows without a title view add nothing.
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	private boolean showsHotWords() {
		// The hot-words state means the flow is visible and the results body is gone.
		return search.findViewById(R.id.keywordsFlowv).getVisibility() == View.VISIBLE
				&& search.findViewById(R.id.search_body).getVisibility() == View.GONE;
	}

	@Test
	public void typedSearchListsPagedMatchesOpensDetailAndJoinsHistory() throws Exception {
		openSearchTab();
		// Enter: every app whose name or package has the keyword, page after page at the end.
		field.setText("example");
		// Sent as a full key press, down then up.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		final ListView list = results("example");
		TestEnv.idleUntil("all pages, scrolling to the end", () -> {
			// Selecting the last row on each pass reaches the end of the list, where the next page
			// loads; the loop stops at 35 titles.
			list.setSelection(list.getAdapter().getCount() - 1);
			return titles(list).size() == 35;
		});
		List<String> all = titles(list);
		// 35 distinct titles prove that no page repeats another's rows.
		assertEquals(35, new HashSet<String>(all).size());
		assertEquals("极速浏览器", all.get(0));
		assertEquals("一笔画", all.get(34));
		// No footer is left once the last page has loaded.
		assertEquals(0, list.getFooterViewsCount());

		// A row opens the app's detail page.
		int pos = all.indexOf("数独");
		// The position is passed both as the position and as the row id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Soft_info_main.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the app's id as the "softid" extra.
		assertEquals("2011", detail.getStringExtra("softid"));

		// BACK returns to the hot words; the button searches too.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(showsHotWords());
		field.setText("数独");
		search.findViewById(R.id.search_btn).performClick();
		// The button searches the field's text just as Enter does.
		assertEquals(Arrays.asList("数独"), titles(results("数独")));

		// Both keywords join the history that the field offers.
		ListAdapter history = field.getAdapter();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < history.getCount(); i++) {
			offered.add(history.getItem(i).toString());
		}
		// Newest keyword first; "nothing" is in the list although this test never searches it.
		assertEquals(Arrays.asList("数独", "example", "nothing"), offered);
	}

	@Test
	public void tappingAHotWordSearchesIt() throws Exception {
		openSearchTab();
		final KeywordsFlow flow = (KeywordsFlow) search.findViewById(R.id.keywordsFlowv);
		TestEnv.idleUntil("the hot words", () -> flow.getChildCount() > 0);
		// Hidden here because no activity handles speech recognition; the voice test registers one
		// to show it.
		assertEquals(View.GONE, search.findViewById(R.id.voice_btn).getVisibility());
		assertEquals(Arrays.asList("微信", "手电筒", "输入法", "浏览器", "音乐", "赛车", "斗地主", "天气", "象棋", "消除",
				"地图", "相机"), TestEnv.texts(flow));
		// Tapping a word both fills the field and runs its search.
		TestEnv.withText(flow, "浏览器").performClick();
		assertEquals("浏览器", field.getText().toString());
		assertEquals(Arrays.asList("极速浏览器"), titles(results("浏览器")));
	}

	@Test
	public void hotWordsComeFromTheCacheForOneDay() throws Exception {
		// The first start has no cache, so the words come from the server.
		assertEquals("微信", hotWordsOfANewMain().get(0));
		// Other words in the cache show where the words come from.
		Files.write(new File(main.getFilesDir(), "search_hot_key.xml").toPath(),
				"旧词||".getBytes(StandardCharsets.UTF_8));
		// A new Main reads the cached entry, which yields one word and no empty ones.
		assertEquals(Arrays.asList("旧词"), hotWordsOfANewMain());
		// A timestamp exactly 86400000 ms (24 h) old counts as expired, so the next Main fetches
		// from the server again.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putLong("SEARCH_HOT_KEY", System.currentTimeMillis() - 86400000L).commit();
		assertEquals("微信", hotWordsOfANewMain().get(0));
	}

	private List<String> hotWordsOfANewMain() throws Exception {
		// A new Main is needed because Main_Search reads the hot words only when it is created.
		startMain();
		openSearchTab();
		final KeywordsFlow flow = (KeywordsFlow) search.findViewById(R.id.keywordsFlowv);
		TestEnv.idleUntil("the hot words", () -> flow.getChildCount() > 0);
		return TestEnv.texts(flow);
	}

	@Test
	public void emptyFieldIsRefusedAndAKeywordWithoutMatchesShowsAnEmptyList() throws Exception {
		openSearchTab();
		search.findViewById(R.id.search_btn).performClick();
		// An empty field is refused with a toast and the hot words stay shown.
		assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(showsHotWords());

		field.setText("没有这个应用");
		search.findViewById(R.id.search_btn).performClick();
		ListView list = results("没有这个应用");
		assertEquals(0, titles(list).size());
		// A keyword with no matches still shows the list's panel, just with no rows.
		assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
	}

	@Test
	public void serverDownShowsTheErrorPanel() throws Exception {
		openSearchTab();
		// The server is stopped only after the tab has opened, so only the search request fails.
		MarketServer.stop();
		field.setText("数独");
		search.findViewById(R.id.search_btn).performClick();
		Search_list list = (Search_list) search.getLocalActivityManager().getActivity("数独");
		View err = list.findViewById(R.id.info_err);
		TestEnv.idleUntil("the error panel", () -> err.getVisibility() == View.VISIBLE);
		MarketServer.start();
		// Reload repeats the same keyword's request once the server is back.
		list.findViewById(R.id.info_btn_reload).performClick();
		assertEquals(Arrays.asList("数独"), titles(results("数独")));
	}

	@Test
	public void voiceSearchRunsWithTheRecognizersResult() throws Exception {
		ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognize");
		// Registering an activity for ACTION_RECOGNIZE_SPEECH is what makes the voice button
		// appear.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(recognizer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(recognizer,
				new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		openSearchTab();
		View voice = search.findViewById(R.id.voice_btn);
		assertEquals(View.VISIBLE, voice.getVisibility());
		voice.performClick();
		// As with other tab children, the request is recorded on Main.
		ShadowActivity.IntentForResult asked = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// Two candidates; the test expects only the first to be searched.
		Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("输入法", "书法")));
		// As the system hands it back: to Main with the asking child's id. (Robolectric's own call
		// takes an older overload that skips ActivityGroup's routing to the child.)
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", from(String.class, "main_search"),
				from(int.class, asked.requestCode), from(int.class, Activity.RESULT_OK), from(Intent.class, said),
				from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
		// The spoken text reaches the field asynchronously, so the looper must run first.
		TestEnv.idleUntil("the spoken keyword", () -> "输入法".equals(field.getText().toString()));
		assertEquals(Arrays.asList("拼音输入法"), titles(results("输入法")));
	}

	@Test
	public void searchButtonsOnOtherTabsOpenTheSearchTab() throws Exception {
		main.findViewById(R.id.main_kind).performClick();
		View kind = main.getLocalActivityManager().getActivity("main_kind").getWindow().getDecorView();
		// The kind tab's own search button is found by its visible text.
		TestEnv.withText(kind, "搜索").performClick();
		// Main must switch its current child to the search tab.
		assertEquals("main_search", main.getLocalActivityManager().getCurrentId());
	}
}
