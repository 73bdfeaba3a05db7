/*
 * Drives the QR scan flow end to end under Robolectric. A header button in Main's home tab, or in
 * SubManaActivity, starts CaptureActivity for a result. scan() builds that activity, runs its
 * surface callbacks so the camera opens, and reads the preview size. A made-up NV21 frame holding
 * an encoded code then goes through the camera's preview callback. returnResult() hands the
 * capture result back, and the asking activity should then start an ACTION_VIEW intent. Scan
 * carries the request, the capture activity, the camera and the frame size between these steps.
 */
package com.wj.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wj.market.manage.SubManaActivity;
import com.wj.zxing.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 23 (issue 15): scan a QR code from a tab's header and open what it holds. */
@RunWith(RobolectricTestRunner.class)
public class QrJobTest {
	/**
	 * Rebuilt by setUp for each test, so no state carries over from one test to the next.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		// Must run before Main is built, because it resets the singletons, server, storage and
		// network that the activity reads while it starts.
		TestEnv.setUp();
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/** The QR button of the home tab, and of the manage tab's update screen, scans a code and opens its URL. */
	@Test
	public void scanOpensTheCodesUrl() throws Exception {
		// The tab is an activity embedded in Main's LocalActivityManager under the id "main_home".
		Activity home = main.getLocalActivityManager().getActivity("main_home");
		home.findViewById(R.id.home_qrcode_btn).performClick();
		// The request is read from Main's shadow, not the home tab's, because that is where the
		// embedded tab's start is recorded.
		Scan scan = scan(main);
		String url = "http://m.market.example/qr/home?id=1016";
		// The frame is sized to the camera's preview size so that the decoder gets a buffer of the
		// expected length.
		scan.frame(code(url, scan.width, scan.height));
		// The result goes back to Main, which is expected to start the view intent.
		returnResult(main, scan);
		assertViewed(url);

		// The manage tab's update button starts SubManaActivity as a normal activity, so it is
		// built from that recorded intent.
		main.findViewById(R.id.main_manage).performClick();
		Activity manage = main.getLocalActivityManager().getActivity("main_manage");
		manage.findViewById(R.id.main_manage2_updateAppBtn).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SubManaActivity.class.getName(), next.getComponent().getClassName());
		SubManaActivity sub = Robolectric.buildActivity(SubManaActivity.class, next).setup().get();
		sub.findViewById(R.id.update_qrcode_btn).performClick();
		// Here the request sits on sub itself, because sub is not embedded in a group.
		scan = scan(sub);
		url = "http://m.market.example/qr/manage?id=2010";
		scan.frame(code(url, scan.width, scan.height));
		returnResult(sub, scan);
		assertViewed(url);
	}

	/** A frame without a code returns nothing and the scan goes on; BACK cancels and nothing opens. */
	@Test
	public void frameWithoutCodeWaitsAndBackCancels() throws Exception {
		Activity home = main.getLocalActivityManager().getActivity("main_home");
		home.findViewById(R.id.home_sub_qrcode_btn).performClick();
		Scan scan = scan(main);
		// NV21 length is width*height luma bytes plus half as many chroma bytes; for example
		// 640x480 gives 307200 + 153600 = 460800.
		byte[] blank = new byte[scan.width * scan.height * 3 / 2];
		// A uniform luma value with no pattern, so the decoder finds no code.
		Arrays.fill(blank, (byte) 200);
		scan.frame(blank);
		assertFalse("no code, no result", scan.capture.isFinishing());
		assertTrue("the preview goes on", shadowOf(scan.camera).isPreviewing());

		// BACK should finish the capture screen with RESULT_CANCELED.
		scan.capture.onBackPressed();
		assertTrue(scan.capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.capture).getResultCode());
		// Handing back a cancelled result must start nothing.
		returnResult(main, scan);
		assertNull("a cancelled scan opens nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The scan screen that from started for a result, with its surface created and camera open. */
	private static Scan scan(Activity from) {
		Scan s = new Scan();
		s.request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), s.request.intent.getComponent().getClassName());
		// getNextStartedActivity removes the intent from the application's queue, so assertViewed
		// later sees only the view intent.
		assertEquals(s.request.intent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		s.capture = Robolectric.buildActivity(CaptureActivity.class, s.request.intent).setup().get();
		// Expects the SurfaceView to be the first child of the content frame.
		SurfaceView view = (SurfaceView) ((ViewGroup) s.capture.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Calling each registered callback plays the system's part in creating the surface; the
		// camera field is read only after this.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// Reads CaptureActivity's private field by the name "camera", so renaming that field
		// breaks this helper.
		s.camera = ReflectionHelpers.getField(s.capture, "camera");
		Camera.Size size = s.camera.getParameters().getPreviewSize();
		s.width = size.width;
		s.height = size.height;
		return s;
	}

	/** Hands the scan screen's result back to the activity that asked for it, as the system does. */
	private static void returnResult(Activity from, Scan s) {
		// Passing the request intent lets the shadow match the result to the original request
		// code.
		shadowOf(from).receiveResult(s.request.intent, shadowOf(s.capture).getResultCode(), shadowOf(s.capture).getResultIntent());
	}

	private static void assertViewed(String url) {
		// Takes the next started activity from the queue; it must be ACTION_VIEW carrying exactly
		// the scanned URL.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	/** An NV21 frame of width x height with a QR code of text in its middle. */
	private static byte[] code(String text, int width, int height) throws Exception {
		// The code covers 3/4 of the shorter edge; at 640x480 the side is 360, leaving margins of
		// 140 at left and right and 60 at top and bottom.
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Value 128 leaves the chroma plane neutral; the luma part is overwritten by the loop
		// below.
		Arrays.fill(nv21, (byte) 128);
		int left = (width - side) / 2, top = (height - side) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Only the luma plane is written: a set bit inside the square becomes 0 (black),
				// and everything else becomes 255 (white).
				boolean black = x >= left && x < left + side && y >= top && y < top + side && qr.get(x - left, y - top);
				nv21[y * width + x] = (byte) (black ? 0 : 255);
			}
		}
		return nv21;
	}

	private static class Scan {
		IntentForResult request;
		CaptureActivity capture;
		Camera camera;
		int width, height;

		void frame(byte[] nv21) {
			// Delivers the bytes as one preview frame to the callback that CaptureActivity
			// registered on the camera.
			shadowOf(camera).invokePreviewCallback(nv21);
		}
	}
}
