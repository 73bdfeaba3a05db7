/*
 * Drives the push recommendation path under Robolectric. A Wi-Fi broadcast or an alarm reaches
 * AlarmReceiver, which polls MarketServer and records the message in PushDBDAO. Depending on the
 * message's mode, it then posts a notification, schedules AlarmToShowDialog, or downloads the app
 * first. Tests control timing by writing lastPushMessageTime and shown-message times into the past
 * instead of waiting. They fire alarms through ShadowAlarmManager and check the next trigger with
 * assertDue. Because the receiver keeps working on other threads, taken, pushWorkDone and
 * TestEnv.idleUntil decide when to assert. Each test first resets the statics the receiver and
 * downloads read.
 */
package com.wj.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wj.db.PushDBDAO;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.entity.PushDBDTO;
import com.wj.market.pushService.AlarmReceiver;
import com.wj.market.pushService.AlarmToShowDialog;
import com.wj.market.pushService.PushMessageDialog2;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.PushMessageDialog;
import com.wj.stub.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 24 (issue 14): push recommendations, from Wi-Fi connecting through the alarms to what the user sees. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
	/**
	 * Milliseconds, so they can be compared directly with alarm trigger times and
	 * System.currentTimeMillis.
	 */
	private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	private Application app;
	/**
	 * Shadows of the application's alarm and notification services, fetched once per test after
	 * TestEnv.setUp.
	 */
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// the settings a new process starts with
		GloubVariables.nextRequestPushServiceSpace = DAY;
		GloubVariables.SETTING_INSTALL_BY_DOWNLOADED = true;
		GloubVariables.SETTING_ROOT_BACKINSTALL = false;
		GloubVariables.SETTING_ONLYWIFI_DOWNLOAD = false;
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Mode 1: Wi-Fi connects, the alarms run, a notification shows; its dialog downloads out of the download tab and installs. */
	@Test
	public void wifiConnectBringsNotificationThatDownloadsAndInstalls() throws Exception {
		// Arguments are state, type 1 (TYPE_WIFI), subtype 0, available and connected, the shape a
		// Wi-Fi connect broadcast carries.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		// Idling delivers the broadcast on the main looper, and the receiver schedules its first
		// alarm a minute out.
		shadowOf(Looper.getMainLooper()).idle();
		assertDue(AlarmReceiver.class, MINUTE);
		fire(AlarmReceiver.class);
		assertDue(AlarmReceiver.class, HOUR); // a new install waits an hour
		fire(AlarmReceiver.class);
		assertDue(AlarmReceiver.class, HOUR);
		// Message 7 is the one MarketServer offers by default; the wait ends once the receiver has
		// stored it.
		taken("7");
		TestEnv.idleUntil("the push notification", () -> notifications.getNotification(5577) != null);

		Notification n = notifications.getNotification(5577);
		// The notification uses RemoteViews, so applying them to a throwaway FrameLayout is how
		// TestEnv.texts gets at what the user would read.
		List<String> texts = TestEnv.texts(n.contentView.apply(app, new FrameLayout(app)));
		assertEquals(Arrays.asList("地图导航全新上线", "离线地图和语音导航，出门不迷路。"), texts);
		assertTrue("the icon is fetched", new File(MarketConstants.DOWNLOAD_FILE_PATH, "icon/7.png").exists());

		// Sending the content intent queues the start of PushMessageDialog, which is checked by
		// class and then built from that very intent.
		n.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(PushMessageDialog.class.getName(), tapped.getComponent().getClassName());
		final PushMessageDialog dialog = Robolectric.buildActivity(PushMessageDialog.class, tapped).setup().get();
		View screen = dialog.getWindow().getDecorView();
		assertTrue(TestEnv.texts(screen).containsAll(Arrays.asList("地图导航全新上线", "版本：6.0.0", "安装包大小：18.3M", "离线地图和语音导航，出门不迷路。")));
		TestEnv.withText(screen, "下载").performClick();
		// The button is looked up again on each poll because its label changes from download to
		// install only after the file arrives.
		TestEnv.idleUntil("the install button", () -> TestEnv.withText(dialog.getWindow().getDecorView(), "安装") != null);
		assertTrue(apk("MS-7600").exists());
		// An empty task list shows the push download went outside the market's own download tab.
		assertTrue("hidden from the download tab", MarketDownloadManager.getInstance().getAllDownloadTasks().isEmpty());

		// The decor view captured before the download is reused; the install button lives on the
		// same screen.
		TestEnv.withText(screen, "安装").performClick();
		assertInstaller("MS-7600.apk");
	}

	/** Mode 2: the dialog waits until the user is on the launcher, shows the message's colours, downloads, and can be switched off. */
	@Test
	public void modeTwoWaitsForTheLauncherAndShowsAStyledDialog() throws Exception {
		// With 7 off and 9 on, the poll returns the mode 2 message.
		MarketServer.setPushActive("7", false);
		MarketServer.setPushActive("9", true);
		// The last request is put two hours back, past the hour wait, so firing polls right away.
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		taken("9");
		TestEnv.idleUntil("the dialog's alarm", () -> alarm(AlarmToShowDialog.class) != null);
		assertNull("no notification in mode 2", notifications.getNotification(5577));

		// With Main on top, the dialog alarm must start nothing and reschedule itself a minute
		// later.
		topActivity(new ComponentName(app, Main.class));
		fire(AlarmToShowDialog.class);
		assertNull("not over the market", shadowOf(app).getNextStartedActivity());
		assertDue(AlarmToShowDialog.class, MINUTE);
		topActivity(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
		fire(AlarmToShowDialog.class);
		// A one-element array holds the captured intent because a lambda can only assign through
		// an effectively final local.
		final Intent[] shown = new Intent[1];
		TestEnv.idleUntil("the dialog", () -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(PushMessageDialog2.class.getName(), shown[0].getComponent().getClassName());

		PushMessageDialog2 dialog = Robolectric.buildActivity(PushMessageDialog2.class, shown[0]).setup().get();
		TextView title = (TextView) dialog.findViewById(R.id.pushMsgDialog_titleTxt);
		TextView info = (TextView) dialog.findViewById(R.id.pushMsgDialog_contentTxt);
		Button download = (Button) dialog.findViewById(R.id.pushMsgDialog_rightBtn);
		assertEquals("今日推荐：地图导航", title.getText().toString());
		assertEquals("出门旅行的好帮手。", info.getText().toString());
		// Each colour comes from message 9 as MarketServer serves it; title, content, both buttons
		// and the button zone are checked separately.
		assertEquals(0xFF000000, title.getCurrentTextColor());
		assertEquals(0xFFFFCC00, background(dialog, R.id.pushMsgDialog_titleZone));
		assertEquals(0xFF222222, info.getCurrentTextColor());
		assertEquals(0xFFFFF8E0, background(dialog, R.id.pushMsgDialog_contentZone));
		assertEquals(0xFF888888, ((TextView) dialog.findViewById(R.id.pushMsgDialog_leftBtn)).getCurrentTextColor());
		assertEquals(0xFF000000, download.getCurrentTextColor());
		assertEquals(0xFFFFCC00, background(dialog, R.id.pushMsgDialog_rightBtn));
		assertEquals(0xFFFFF0C0, background(dialog, R.id.pushMsgDialog_buttonZone));

		dialog.findViewById(R.id.pushMsgDialog_cb).performClick(); // don't show again
		download.performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pushMsgDialog_progress).getVisibility());
		// peek leaves the install intent in the queue for assertInstaller to consume.
		TestEnv.idleUntil("the installer after the download", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertInstaller("MS-9600.apk");
		assertTrue("hidden from the download tab", MarketDownloadManager.getInstance().getAllDownloadTasks().isEmpty());
		PushMessageDialog2 again = Robolectric.buildActivity(PushMessageDialog2.class, shown[0]).setup().get();
		// Idling lets the reopened dialog find the finished file and relabel its button before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("opened again it installs", "安装", ((Button) again.findViewById(R.id.pushMsgDialog_rightBtn)).getText().toString());

		// a day later another mode 2 message comes, and is not shown
		dayPasses();
		MarketServer.setPushActive("9", false);
		MarketServer.setPushActive("6", true);
		// The don't-show-again box was ticked before the download, and no dialog alarm is
		// scheduled for the new message.
		fire(AlarmReceiver.class);
		taken("6");
		TestEnv.idleUntil("the alarm's work", PushJobTest::pushWorkDone);
		assertNull("not shown", alarm(AlarmToShowDialog.class));
	}

	/** Mode 3: the app is downloaded first, silently, and the notification comes when it is there; its dialog installs. */
	@Test
	public void modeThreeDownloadsFirstThenNotifies() throws Exception {
		// Message 8 is the mode 3 one; its notification waits until the silent download has
		// finished.
		MarketServer.setPushActive("8", true);
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		taken("8");
		TestEnv.idleUntil("the notification after the download", () -> notifications.getNotification(5577) != null);
		assertTrue(apk("MS-8600").exists());
		assertTrue("hidden from the download tab", MarketDownloadManager.getInstance().getAllDownloadTasks().isEmpty());
		Notification n = notifications.getNotification(5577);
		// The notification text differs from mode 1 because the app is already on the device when
		// it appears.
		assertTrue(TestEnv.texts(n.contentView.apply(app, new FrameLayout(app))).contains("地图导航已为您备好"));

		n.contentIntent.send();
		PushMessageDialog dialog = Robolectric.buildActivity(PushMessageDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestEnv.withText(dialog.getWindow().getDecorView(), "安装").performClick();
		assertInstaller("MS-8600.apk");
	}

	/** No message: the server answers 404, nothing is shown and the alarm comes again in an hour. */
	@Test
	public void noMessageShowsNothing() throws Exception {
		// With no active message the server answers 404.
		MarketServer.setPushActive(false);
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		// The next poll is still scheduled an hour out.
		assertDue(AlarmReceiver.class, HOUR);
		TestEnv.idleUntil("the alarm's work", PushJobTest::pushWorkDone);
		assertNull(notifications.getNotification(5577));
		assertNull(alarm(AlarmToShowDialog.class));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The poll sends the last message id, the market's version and install day, the SDK, the free space and the model. */
	@Test
	public void pollSendsTheDeviceData() throws Exception {
		// The poll runs off the test thread, so a copy-on-write list lets it append while the test
		// reads.
		List<String> asked = new CopyOnWriteArrayList<String>();
		// Passing null alongside the list records each poll's query in it while offering no
		// message.
		TestEnv.answerPush(null, asked);
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		TestEnv.idleUntil("the alarm's work", PushJobTest::pushWorkDone);
		assertEquals(1, asked.size());
		// The fields in para are joined by %7C%7C (URL-encoded "||"). They are the last message id
		// 0, the market's version code, an eight-digit install day, SDK 35, a possibly negative
		// free-space figure and the model.
		assertTrue(asked.get(0), asked.get(0).matches("a=16&para=0%7C%7C\\d+%7C%7C\\d{8}%7C%7C35%7C%7C-?\\d+%7C%7Crobolectric"));
	}

	/** Opened without colours, the styled dialog keeps its own; closed while their downloads run, both dialogs let go of their receivers. */
	@Test
	public void dialogsClosedDuringTheirDownloadsLetGoOfTheirReceivers() throws Exception {
		// Slowing the server keeps both downloads running when their dialogs are destroyed.
		MarketServer.setThrottle(20 * 1024);
		Intent in = new Intent().putExtra("softId", "MS-7").putExtra("vercode", "600").putExtra("title", "地图导航")
				.putExtra("url", "http://localhost/xml.asp?a=4&id=1016").putExtra("packageName", "com.example.maps");
		ActivityController<PushMessageDialog> one = Robolectric.buildActivity(PushMessageDialog.class, in).setup();
		TestEnv.withText(one.get().getWindow().getDecorView(), "下载").performClick();
		// A copy of the intent with another softId makes the second dialog start its own task.
		ActivityController<PushMessageDialog2> two = Robolectric.buildActivity(PushMessageDialog2.class, new Intent(in).putExtra("softId", "MS-9")).setup();
		// With no colour extras in the intent, the styled dialog falls back to its own content
		// colour.
		assertEquals(0xFF757746, ((TextView) two.get().findViewById(R.id.pushMsgDialog_contentTxt)).getCurrentTextColor());
		two.get().findViewById(R.id.pushMsgDialog_rightBtn).performClick();
		one.pause().stop().destroy();
		two.pause().stop().destroy();
		// Matching on the class name covers nested and anonymous receivers of both dialog classes.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(w.broadcastReceiver.toString(), w.broadcastReceiver.getClass().getName().contains("PushMessageDialog"));
		}
	}

	/** At most one message a day (the newest shown counts), never one id twice, and 20 minutes between requests. */
	@Test
	public void onceADayNeverTheSameTwice() throws Exception {
		// The newest shown message is only two hours old, so the once-a-day rule holds back this
		// poll.
		shownBefore("3", 3 * DAY);
		shownBefore("5", 2 * HOUR);
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		assertDue(AlarmReceiver.class, 8 * HOUR);
		TestEnv.idleUntil("the alarm's work", PushJobTest::pushWorkDone);
		assertNull("one a day", notifications.getNotification(5577));

		// Deleting 5 leaves 7, shown two days ago, as the newest.
		PushDBDAO.getInstance(app).deleteIgnoreItem("5");
		shownBefore("7", 2 * DAY);
		// With the last request only 30 minutes back, the alarm is expected 20 minutes out; moved
		// two hours back, it polls and reschedules an hour out.
		ranBefore(30 * MINUTE);
		fire(AlarmReceiver.class);
		assertDue(AlarmReceiver.class, 20 * MINUTE);
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		assertDue(AlarmReceiver.class, HOUR);
		TestEnv.idleUntil("the alarm's work", PushJobTest::pushWorkDone);
		// The server offers 7 again, but an id already shown is never shown twice.
		assertNull("id 7 was shown before", notifications.getNotification(5577));
	}

	/** A message for an app installed at its version is skipped; at an older version it offers the update. */
	@Test
	public void installedAppIsSkippedOrOfferedAsUpdate() throws Exception {
		// The installed version 600 equals the message's vercode, so the message is dropped before
		// it is even stored.
		TestEnv.install("com.example.maps", 600);
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		TestEnv.idleUntil("the alarm's work", PushJobTest::pushWorkDone);
		assertNull(notifications.getNotification(5577));
		assertFalse(PushDBDAO.getInstance(app).hasMessage("7"));

		// At 500 the same message becomes an update offer with its own text.
		TestEnv.install("com.example.maps", 500);
		ranBefore(2 * HOUR);
		fire(AlarmReceiver.class);
		taken("7");
		TestEnv.idleUntil("the update notification", () -> notifications.getNotification(5577) != null);
		Notification n = notifications.getNotification(5577);
		assertEquals(Arrays.asList("地图导航有新版本", "新版支持实时路况，快来更新。"),
				TestEnv.texts(n.contentView.apply(app, new FrameLayout(app))));
	}

	// ---- helpers ----

	private ScheduledAlarm alarm(Class<?> receiver) {
		// Matches on the component class of each PendingIntent's saved intent and returns the
		// first hit, or null when the receiver has no alarm.
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
				return a;
			}
		}
		return null;
	}

	private void assertDue(Class<?> receiver, long in) {
		ScheduledAlarm a = alarm(receiver);
		assertNotNull(receiver.getSimpleName() + " scheduled", a);
		long left = a.triggerAtTime - System.currentTimeMillis();
		// The window runs from ten seconds before in up to in, allowing for time spent between
		// scheduling and this check; for HOUR, 3,590,000 < left ≤ 3,600,000 ms.
		assertTrue(receiver.getSimpleName() + " due in " + left + " ms, not " + in, left <= in && left > in - 10000);
	}

	/** The receiver's alarm goes off: the scheduled one, or one left from an earlier run of the market. */
	private void fire(Class<?> receiver) {
		// When no alarm is pending, as happens after only ranBefore, a direct broadcast stands in
		// for one left by an earlier run; idling then delivers it on the main looper.
		ScheduledAlarm a = alarm(receiver);
		if (a != null) {
			alarms.fireAlarm(a);
		} else {
			app.sendBroadcast(new Intent(app, receiver));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True once no thread runs AlarmReceiver's code (or is just starting) and the main looper has nothing left to do. */
	private static boolean pushWorkDone() {
		// Scans every JVM thread; a prefix match on AlarmReceiver's name also counts its nested
		// classes as busy.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getValue().length == 0 && !t.getKey().isDaemon()) {
				return false;
			}
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith(AlarmReceiver.class.getName())) {
					return false;
				}
			}
		}
		// checked after the threads: a thread's last act may be a message to the looper
		return shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Waits until message id is recorded as pushed; it then shows after the receiver's 10 s pause. */
	private void taken(final String id) throws Exception {
		// Polls PushDBDAO because the message is stored from the receiver's own thread.
		TestEnv.idleUntil("message " + id + " taken", () -> PushDBDAO.getInstance(app).hasMessage(id));
	}

	/** The market asked the push server that long ago. */
	private void ranBefore(long ago) {
		// commit writes synchronously, so the receiver sees the time as soon as the alarm fires.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastPushMessageTime", System.currentTimeMillis() - ago).commit();
	}

	/** Message id was shown that long ago. */
	private void shownBefore(String id, long ago) {
		// Times are stored as decimal strings of epoch milliseconds.
		PushDBDAO.getInstance(app).addPushMessage(new PushDBDTO("", id, String.valueOf(System.currentTimeMillis() - ago)));
	}

	/** Every shown message and the last request move a day and two hours back. */
	private void dayPasses() {
		PushDBDAO db = PushDBDAO.getInstance(app);
		// Each row is deleted and added again with its time moved back, keeping its id.
		for (PushDBDTO m : db.getAllIgnoreUpdateList()) {
			db.deleteIgnoreItem(m.getMessageId());
			db.addPushMessage(new PushDBDTO("", m.getMessageId(), String.valueOf(Long.parseLong(m.getMessageTime()) - DAY - 2 * HOUR)));
		}
		ranBefore(DAY + 2 * HOUR);
	}

	private void topActivity(ComponentName top) {
		// A single-task list makes this component what the dialog alarm sees as the top activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Push downloads are named by soft key under DOWNLOAD_FILE_PATH/apps.
	 */
	private static File apk(String softKey) {
		return new File(MarketConstants.DOWNLOAD_FILE_PATH, "apps/" + softKey + ".apk");
	}

	private static int background(Activity a, int id) {
		// Throws ClassCastException if the background is not a plain colour drawable.
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	private void assertInstaller(String apk) {
		// Consumes the next started activity and checks it is a package-archive view whose path
		// ends in the market's apps folder and the given file name.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("/5577Market/apps/" + apk));
	}
}
