package com.wj.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a QR code or barcode from the camera preview. Each preview frame is decoded until one
 * holds a code; the activity then finishes with RESULT_OK and the extras Format (barcode format),
 * Type (parsed result type, e.g. URI or TEXT) and Contents (the text). BACK cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";

	private SurfaceView surfaceView;
	private Camera camera;
	private Camera.Size previewSize;
	private boolean hasSurface = false;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		// Needed by camera previews before Android 3.0.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			startCamera(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		stopCamera();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stopCamera();
	}

	private void startCamera(SurfaceHolder holder) {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				Log.w(TAG, "no back-facing camera");
				return;
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewSize = camera.getParameters().getPreviewSize();
			// One frame at a time: the callback is armed again after a frame without a code.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			Log.w(TAG, "camera failed", e);
			stopCamera();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Result result = null;
		try {
			// Preview frames are NV21: the first width*height bytes are the luminance.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					previewSize.width, previewSize.height, 0, 0, previewSize.width,
					previewSize.height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			// No code in this frame.
		} finally {
			reader.reset();
		}
		if (result == null) {
			if (camera != null) {
				camera.setOneShotPreviewCallback(this);
			}
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("Format", result.getBarcodeFormat().toString());
		intent.putExtra("Type", ResultParser.parseResult(result).getType().toString());
		intent.putExtra("Contents", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
