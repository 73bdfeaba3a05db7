/*
 * Drives the app detail page Soft_info_main under Robolectric against the local market server,
 * checking its header, cached details, error panel and reload, intro expansion, related apps,
 * screenshots, comments, sharing and menu. Pages are opened either from a real home-screen tap or
 * from rowIntent, which rebuilds the extras a list row passes from the server's info XML. The open
 * helper waits until the body shows and the intro tab exists, and tab clicks reach the embedded
 * activities through the local activity manager. Started activities are read one at a time from
 * the application shadow.
 */
package com.wj.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.SizingGallery;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.FullScreenPhotoView;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.WechatConfirmDialog;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Issue 10: an app's detail page (Soft_info_main) with its intro, screenshots, comments, sharing and menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DetailJobTest {
	/**
	 * The Robolectric application, used to read strings and to pop started activities.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
		// These statics live for the whole process, so they are reset before each test; otherwise
		// one test's local app list, WeChat download flag or captured WeChat request would carry
		// into the next.
		GloubVariables.g_localAppList.clear();
		GloubVariables.isDownloadingWechat = false;
		WXAPIFactory.lastReq = null;
	}

	/** The next activity the app started, which must be of the given class. */
	private Intent started(Class<?> cls) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next start
		// in order, and a second call for the same start will not see it.
		Intent in = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing was started", in);
		assertEquals(cls.getName(), in.getComponent().getClassName());
		return in;
	}

	/** The intent a list row puts (ListAdpter) for the app with this id, as the server lists it. */
	private Intent rowIntent(String id) {
		// Takes the first entry of the app's info XML, fetched by id; rowIntent therefore needs
		// the server running when it is called.
		CSoft s = CTools.getInstance().GetXMLfromUrl(app.getString(R.string.SoftInfoXML) + "&id=" + id).get(0);
		Bundle b = new Bundle();
		// xml is passed empty, while every other extra is copied from the fetched entry field by
		// field.
		b.putString("xml", "");
		b.putString("title", s.getTitle());
		b.putString("ico", s.getIcoUrl());
		b.putString("size", s.getSize());
		b.putString("softid", s.getSoftID());
		b.putString("ver", s.getVer());
		b.putString("vercode", s.getVerCode());
		b.putString("pname", s.getPackageName());
		b.putString("grade", s.getGrade());
		b.putString("url", s.getURL());
		return new Intent(app, Soft_info_main.class).putExtras(b);
	}

	/** Builds the detail page from the intent and waits until its intro tab shows. */
	private Soft_info_main open(Intent in) throws Exception {
		// setup() runs the activity through create, start and resume; the wait lets background
		// loading finish, since the text checks and the tab lookups need the body and the intro
		// activity.
		final Soft_info_main page = Robolectric.buildActivity(Soft_info_main.class, in).setup().get();
		TestEnv.idleUntil("the detail page", () -> page.findViewById(R.id.info_main_body).isShown()
				&& page.getLocalActivityManager().getActivity("intro") != null);
		return page;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The tab's embedded activity, after a click on the tab. */
	private Activity tab(Soft_info_main page, int tabId, String id) {
		// The lookup follows the click, so it returns the activity that the tab host holds under
		// that id once the tab is selected.
		page.findViewById(tabId).performClick();
		return page.getLocalActivityManager().getActivity(id);
	}

	@Test
	public void tapInHomeListOpensHeaderAndCachedDetails() throws Exception {
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		final View screen = main.getWindow().getDecorView();
		// Starts from Main so that the whole path from a home-screen tile to the detail page is
		// exercised.
		TestEnv.idleUntil("the home tab's apps", () -> TestEnv.withText(screen, "手电筒") != null);
		View tile = TestEnv.withText(screen, "手电筒");
		// The view found is the title text; walking up the parents stops at the first ancestor
		// with a click listener, the tile that opens the page.
		while (!tile.hasOnClickListeners()) {
			tile = (View) tile.getParent();
		}
		tile.performClick();
		Soft_info_main page = open(started(Soft_info_main.class));

		assertEquals("手电筒", text(page, R.id.info_main_title));
		assertEquals("版本:2.1.0", text(page, R.id.info_main_ver));
		assertEquals("大小:1.2M", text(page, R.id.info_main_size));
		assertEquals("语种:中文", text(page, R.id.info_main_language));
		assertEquals("资费:免费", text(page, R.id.info_main_money));
		assertEquals("系统需求:Android 2.2以上", text(page, R.id.info_main_system));
		final ImageView ico = (ImageView) page.findViewById(R.id.info_main_ico);
		// The icon loads in the background; waiting for an intrinsic width of 72 waits for the
		// loaded icon, not just any drawable.
		TestEnv.idleUntil("the icon", () -> ico.getDrawable() != null && ico.getDrawable().getIntrinsicWidth() == 72);
		ImageView grade = (ImageView) page.findViewById(R.id.info_main_grade);
		// The star image is checked by the resource it was created from.
		assertEquals(R.drawable.star4, shadowOf(grade.getDrawable()).getCreatedFromResId());
		// The page stores the fetched details in a file named by the soft id under the cache
		// folder; waiting for a non-empty file and then finding the description text in it shows
		// the details were written.
		final File cache = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/cache/1001");
		TestEnv.idleUntil("the cache file", () -> cache.length() > 0);
		assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("一键点亮闪光灯"));

		// Once cached, the details show without the server.
		MarketServer.stop();
		// A copy of the first page's intent reopens the same app after the server stops, so the
		// system requirement can come only from the cache file.
		Soft_info_main again = open(new Intent(page.getIntent()));
		assertEquals("系统需求:Android 2.2以上", text(again, R.id.info_main_system));
	}

	@Test
	public void failedLoadShowsErrorAndReloadLoads() throws Exception {
		// The intent is built while the server still runs, since rowIntent itself fetches from it;
		// only then is the server stopped.
		Intent in = rowIntent("1002");
		MarketServer.stop();
		final Soft_info_main page = Robolectric.buildActivity(Soft_info_main.class, in).setup().get();
		// The page is built directly with the server down, so its load fails and the error panel
		// shows instead of the body.
		TestEnv.idleUntil("the error panel", () -> page.findViewById(R.id.info_main_err).isShown());
		assertTrue(TestEnv.texts(page.findViewById(R.id.info_main_err)).contains("加载失败，请检查网络"));

		// The server is back before the reload click, so the same page, without being rebuilt,
		// loads and shows its body.
		MarketServer.start();
		page.findViewById(R.id.info_main_btn_reload).performClick();
		TestEnv.idleUntil("the reloaded page", () -> page.findViewById(R.id.info_main_body).isShown());
		assertEquals("资费:免费", text(page, R.id.info_main_money));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, for the line counts
	public void introExpandsAndCollapses() throws Exception {
		Soft_info_main page = open(rowIntent("2003"));
		Activity intro = page.getLocalActivityManager().getActivity("intro");
		// A condition that is always true serves as a plain wait, so that queued work such as
		// layout can run before heights and line counts are read.
		TestEnv.idleUntil("layout", () -> true);
		TextView txt = (TextView) intro.findViewById(R.id.info_incld_txtcontent);
		TextView show = (TextView) intro.findViewById(R.id.info_incld_show);
		assertTrue(txt.getText().toString().contains("经典仙侠角色扮演"));
		// While collapsed, the shown text has the intro's opening but not that later section
		// marker.
		assertFalse(txt.getText().toString().contains("【游戏视频】"));
		int collapsed = txt.getHeight();
		int lines = txt.getLineCount();
		// Collapsed means maxLines is below the real line count; the message prints both numbers
		// if it is not.
		assertTrue("collapsed " + txt.getMaxLines() + " of " + lines, txt.getMaxLines() < lines);

		show.performClick();
		TestEnv.idleUntil("layout", () -> true);
		assertEquals("收起", show.getText().toString());
		// Expanded, maxLines equals the line count measured while collapsed, and the view grows
		// taller.
		assertEquals(lines, txt.getMaxLines());
		assertTrue(txt.getHeight() > collapsed);

		show.performClick();
		TestEnv.idleUntil("layout", () -> true);
		assertEquals("展开", show.getText().toString());
		// Collapsing again must return to exactly the first height.
		assertEquals(collapsed, txt.getHeight());
	}

	@Test
	public void relatedAppOpensItsOwnPage() throws Exception {
		Soft_info_main page = open(rowIntent("2009"));
		final Activity intro = page.getLocalActivityManager().getActivity("intro");
		final View list = intro.findViewById(R.id.info_incld_relation_list);
		TestEnv.idleUntil("related apps", () -> TestEnv.withText(list, "密室逃脱") != null);
		// The related list shows each app's name followed by its size, four apps in the server's
		// order.
		assertEquals("[密室逃脱, 28.6M, 数独, 1.9M, 拼图达人, 8.4M, 连连看, 5.1M]", TestEnv.texts(list).toString());

		View cell = TestEnv.withText(list, "拼图达人");
		while (!cell.hasOnClickListeners()) {
			cell = (View) cell.getParent();
		}
		// The tap opens another detail page and marks it with isrela=1, which the checks below
		// rely on.
		cell.performClick();
		Intent in = started(Soft_info_main.class);
		assertEquals(1, in.getIntExtra("isrela", 0));
		Soft_info_main other = open(in);
		assertEquals("拼图达人", text(other, R.id.info_main_title));
		// A related app's page shows no related apps of its own.
		Activity otherIntro = other.getLocalActivityManager().getActivity("intro");
		// The page opened with isrela set keeps its relation block hidden.
		assertFalse(otherIntro.findViewById(R.id.info_incld_relation).isShown());
	}

	@Test
	public void screenshotOpensFullScreenAndTouchCloses() throws Exception {
		Soft_info_main page = open(rowIntent("1001"));
		Activity image = tab(page, R.id.info_main_btnimg, "image");
		final SizingGallery gallery = (SizingGallery) image.findViewById(R.id.info_incld_gallery);
		// A selected view shows that the gallery's screenshots are in place; the click goes to
		// that selected item.
		TestEnv.idleUntil("the screenshots", () -> gallery.getSelectedView() != null);
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
		Intent in = started(FullScreenPhotoView.class);
		// The screenshot URL is passed to the full-screen view as imgUrl.
		assertEquals("http://localhost/img/shot/1001_1.png", in.getStringExtra("imgUrl"));

		final FullScreenPhotoView photo = Robolectric.buildActivity(FullScreenPhotoView.class, in).setup().get();
		final ImageView img = (ImageView) photo.findViewById(R.id.fullScreen_photo);
		// The served shot is 480x800 (AQuery may reuse the gallery's half-size decode); the placeholder is 90x150.
		TestEnv.idleUntil("the screenshot", () -> img.getDrawable() != null
				&& img.getDrawable().getIntrinsicHeight() >= 400);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN on the content view is enough to close the view; no up event is
		// sent.
		photo.findViewById(android.R.id.content).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(photo.isFinishing());
	}

	@Test
	public void commentsTabListsServerComments() throws Exception {
		Soft_info_main page = open(rowIntent("1001"));
		Activity comment = tab(page, R.id.info_main_btncomment, "comment");
		final ListView list = (ListView) comment.findViewById(R.id.comment_list);
		// Two child rows means both server comments are laid out.
		TestEnv.idleUntil("the comments", () -> list.getChildCount() == 2);
		// Each row's texts read in order as name, device, time and comment.
		assertEquals("[张三, 中兴 U880, 2014-01-15 07:58, 小巧好用。]", TestEnv.texts(list.getChildAt(0)).toString());
		assertEquals("[老王, 华为 C8813, 2014-01-10 22:03, 亮度够用，停电时很实用。]",
				TestEnv.texts(list.getChildAt(1)).toString());
	}

	@Test
	public void postedCommentIsConfirmedAndListed() throws Exception {
		Soft_info_main page = open(rowIntent("1001"));
		Activity comment = tab(page, R.id.info_main_btncomment, "comment");
		comment.findViewById(R.id.comment_btnshow).performClick();
		// The latest dialog is the comment dialog that the show button just opened.
		final Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.commont_edit)).setText("很亮，好用！");
		dlg.findViewById(R.id.commont_ok).performClick();
		// The dialog closes once the server has answered the post.
		TestEnv.idleUntil("the server's answer", () -> !dlg.isShowing());
		assertEquals("已提交，等待审核", ShadowToast.getTextOfLatestToast());
		// The server holds the new comment first in its list for this app.
		assertEquals("很亮，好用！", MarketServer.comments("1001").get(0));

		// A freshly opened page reads the comments again and now shows three rows, with the new
		// comment in the first.
		Activity fresh = tab(open(rowIntent("1001")), R.id.info_main_btncomment, "comment");
		final ListView list = (ListView) fresh.findViewById(R.id.comment_list);
		TestEnv.idleUntil("the comments", () -> list.getChildCount() == 3);
		assertTrue(TestEnv.texts(list.getChildAt(0)).contains("很亮，好用！"));
	}

	/** A server that does not answer holds neither the screen nor the comment: its failure keeps the text. */
	@Test
	public void commentToSilentServerKeepsScreenLiveAndText() throws Exception {
		Activity comment = tab(open(rowIntent("1001")), R.id.info_main_btncomment, "comment");
		comment.findViewById(R.id.comment_btnshow).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.commont_edit)).setText("很亮，好用！");
		MarketServer.stop();
		// With the market server stopped, a socket on loopback port 80 accepts the connection but
		// never replies, so the post waits on the server instead of failing to connect;
		// try-with-resources closes it after the click.
		try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			long t = System.currentTimeMillis();
			dlg.findViewById(R.id.commont_ok).performClick();
			// The click must come back within 5 seconds, so it must not block on the server's
			// reply.
			assertTrue("the tap waited for the server", System.currentTimeMillis() - t < 5000);
		}
		// Once the post fails, the failure toast shows, while the dialog stays open with the typed
		// text still in it.
		TestEnv.idleUntil("the failure", () -> "提交失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dlg.isShowing());
		assertEquals("很亮，好用！", ((EditText) dlg.findViewById(R.id.commont_edit)).getText().toString());
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		Soft_info_main page = open(rowIntent("1001"));
		Activity comment = tab(page, R.id.info_main_btncomment, "comment");
		comment.findViewById(R.id.comment_btnshow).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// With nothing typed, the post is refused on the spot: the toast shows, the dialog stays,
		// and the server still holds only its two comments.
		dlg.findViewById(R.id.commont_ok).performClick();
		assertEquals("您还没写评论", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());
		assertEquals(2, MarketServer.comments("1001").size());
	}

	@Test
	public void shareOpensChooserWithText() throws Exception {
		Soft_info_main page = open(rowIntent("1001"));
		// The left button of the page shares the app: it starts a chooser that wraps an
		// ACTION_SEND.
		page.findViewById(R.id.soft_main_leftBtn).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text joins the app name, the page URL with the soft id, and the store's
		// download link.
		assertEquals("我用【示例商店】下载的【手电筒】还不错，你也试试！http://localhost/xml.asp?a=4&id=1001"
				+ "，我还推荐你以后就用示例商店客户端：http://www.store.example/store.apk下载更多好玩的应用！",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void wechatMissingIsDownloadedInstalledThenShared() throws Exception {
		// Install after download is on, so the finished WeChat download starts its installer.
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = true;
		Soft_info_main page = open(rowIntent("1001"));
		// WeChat is not in the local app list cleared by setUp, so the right button starts the
		// confirm dialog instead of sharing.
		page.findViewById(R.id.soft_main_rightBtn).performClick();
		Activity dialog = Robolectric.buildActivity(WechatConfirmDialog.class, started(WechatConfirmDialog.class))
				.setup().get();
		assertEquals("您还没有下载微信，是否先下载微信后再试试分享？", text(dialog, R.id.nonetworkconfirm_txt));
		dialog.findViewById(R.id.nonetwork_confirm_btn).performClick();
		assertTrue(dialog.isFinishing());

		// The WeChat apk is saved under the soft id 2779 in the apps folder.
		final File apk = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/2779.apk");
		// Each poll pops one started activity, so the loop consumes starts until the ACTION_VIEW
		// for this apk appears.
		TestEnv.idleUntil("WeChat's installer", () -> {
			Intent in = shadowOf(app).getNextStartedActivity();
			return in != null && Intent.ACTION_VIEW.equals(in.getAction()) && apk.getPath().equals(in.getData().getPath());
		});
		assertArrayEquals(MarketServer.apk("2779"), Files.readAllBytes(apk.toPath()));
		TestEnv.install("com.tencent.mm", 351);
		// PACKAGE_ADDED is broadcast after the package is registered, and the main looper is idled
		// so receivers run; the second tap then shares instead of asking to download.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.tencent.mm")));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		page.findViewById(R.id.soft_main_rightBtn).performClick();
		TestEnv.idleUntil("the WeChat request", () -> WXAPIFactory.lastReq != null);
	}

	@Test
	public void wechatInstalledSharesPageToWechat() throws Exception {
		TestEnv.install("com.tencent.mm", 351);
		// The installed apps are scanned here so that the page sees WeChat without a PACKAGE_ADDED
		// broadcast.
		CTools.getInstance().getInstalledAppInfo(true); // Login's scan of the installed apps

		Soft_info_main page = open(rowIntent("1001"));
		page.findViewById(R.id.soft_main_rightBtn).performClick();
		TestEnv.idleUntil("the WeChat request", () -> WXAPIFactory.lastReq != null);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		// The request carries the page URL, the app title and a short description, and its
		// thumbnail bytes decode to the 72-pixel-wide icon.
		assertEquals("http://localhost/xml.asp?a=4&id=1001", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("手电筒", req.message.title);
		assertEquals("我用示例商店下载的手电筒还不错，你也试试！", req.message.description);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(72, thumb.getWidth());
	}

	@Test
	public void menuKeyOpensMenu() throws Exception {
		Soft_info_main page = open(rowIntent("1001"));
		// A MENU key-down event alone opens the popup menu.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals("[关于, 检查更新, 设置, 反馈, 退出]", TestEnv.texts(pop.getContentView()).toString());
		// Choosing the settings entry starts SettingActivity and dismisses the popup.
		pop.getContentView().findViewById(R.id.menu_setting).performClick();
		started(SettingActivity.class);
		assertFalse(pop.isShowing());
	}
}
