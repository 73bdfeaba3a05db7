package com.wj.market;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mozillaonline.providers.DownloadManager;
import com.wj.db.IgnoreUpdateDAO;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.db.PushDBDAO;
import com.wj.downloadservice.db.FileDownloadDAO;
import com.wj.factory.CTools;
import com.wj.market.download.DownloaderOperator;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.fileScanService.WjFileManager;
import com.wj.market.util.GloubVariables;
import com.wj.stub.MarketServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Shared set-up for the tests and the start: the stand-in server, storage, network and the looper. */
public final class TestEnv {
	/** One external storage per sandbox, because MarketConstants reads its path once. */
	private static Path sdcard;
	/** Files dirs of this sandbox's earlier tests: MarketConstants and Main_Search read the first one once. */
	private static final List<Path> filesDirs = new ArrayList<Path>();

	private TestEnv() {
	}

	/** Drops the app's singletons, starts the stand-in server afresh, empties external storage and puts the device on Wi-Fi. */
	public static void setUp() throws Exception {
		// Singletons keep the application of an earlier test; each test starts as a new process.
		MarketDownloadIDDAO dao = ReflectionHelpers.getStaticField(MarketDownloadIDDAO.class, "instance");
		if (dao != null) {
			dao.closeDb();
		}
		for (Class<?> c : new Class<?>[] { CTools.class, MarketDownloadManager.class, MarketDownloadIDDAO.class,
				IgnoreUpdateDAO.class, PushDBDAO.class, WjFileManager.class, DownloaderOperator.class, FileDownloadDAO.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		try {
			MarketServer.start().removeContext("/xml.asp"); // an earlier test's answerPush
		} catch (IllegalArgumentException e) {
			// the server answers push requests itself
		}
		MarketServer.reset();
		if (sdcard == null) {
			sdcard = Files.createTempDirectory("sdcard");
		}
		clear(sdcard.toFile());
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		Path files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
		for (Path old : filesDirs) {
			clear(old.toFile());
			Files.deleteIfExists(old);
			Files.createDirectories(old.getParent());
			Files.createSymbolicLink(old, files);
		}
		filesDirs.add(files);
		network(ConnectivityManager.TYPE_WIFI);
		// A new process downloads 3 at once until the settings say otherwise.
		GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD = 3;
		DownloadManager.setMaxConcurrentDownloads(3);
		// Soft_info_include sets a VM policy that kills the JVM on a leaked SQLite object; it would
		// outlive its test and fire on databases that earlier tests' singletons leave behind.
		android.os.StrictMode.setVmPolicy(android.os.StrictMode.VmPolicy.LAX);
	}

	/** Until the next setUp, requests to /xml.asp (push) are noted in asked and answered with xml, or 404 when it is null. */
	public static void answerPush(final String xml, final List<String> asked) throws Exception {
		MarketServer.start().createContext("/xml.asp", x -> {
			asked.add(x.getRequestURI().getRawQuery());
			byte[] b = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			x.sendResponseHeaders(xml == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
	}

	private static void clear(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				clear(f);
				f.delete();
			}
		}
	}

	/** Makes the given network type the connected one; -1 means no network at all. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_MOBILE
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, type == ConnectivityManager.TYPE_MOBILE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi
				: type == ConnectivityManager.TYPE_MOBILE ? mobile : null);
	}

	/** Runs the main looper, 100 ms of clock at a time, until the condition holds; fails after 60 s. */
	public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Boolean done = condition.call();
			if (done != null && done) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Puts pkg at versionCode into the shadow package manager, as if installed; extra sets any further fields first. */
	public static void install(String pkg, int versionCode, Consumer<PackageInfo> extra) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		extra.accept(pi);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	public static void install(String pkg, int versionCode) {
		install(pkg, versionCode, pi -> { });
	}

	/** The texts of the shown TextViews (buttons included) under the view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** The first shown TextView under the view whose text is the given one, or null. */
	public static TextView withText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView found = withText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
