package com.wj.market;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (mvn -q test -Pstart): the host's part only. It starts the stand-in market server,
 * launches the launcher activity Login under Robolectric, runs the looper until Main shows its home
 * tab, prints the visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartMarket {
	@Test
	public void start() throws Exception {
		TestEnv.setUp();
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		final Intent[] next = new Intent[1];
		TestEnv.idleUntil("Login to start Main", () -> {
			next[0] = shadowOf(login).getNextStartedActivity();
			return next[0] != null && Main.class.getName().equals(next[0].getComponent().getClassName());
		});
		final Main main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
		final View screen = main.getWindow().getDecorView();
		TestEnv.idleUntil("the home tab's apps", () -> TestEnv.texts(screen).size() > 20);
		TestEnv.idleUntil("nothing more to load", () -> true);
		System.out.println("Main shows:");
		for (String text : TestEnv.texts(screen)) {
			System.out.println("  " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// A banner fades in from its placeholder from the first frame it is drawn in, so a second
		// frame is drawn once the fade is over, as a display would show it.
		screen.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("user.dir"), "target/start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png);
	}
}
