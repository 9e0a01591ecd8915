package com.renritor.decoder.inspuremmcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.File;
import java.net.URISyntaxException;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper for the app's side of a scan: the camera's parameters, the window's surface calls
 * and the test resources.
 */
final class TestCamera {
	/**
	 * ShadowCamera keeps one Parameters object per camera for the whole run, so each test sets it
	 * back to a known state before it builds a view.
	 */
	static Camera.Parameters reset() {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.set("preview-size-values", "320x240,640x480");
		params.setPreviewSize(640, 480);
		params.setFlashMode("auto");
		params.remove("zoom-supported");
		params.remove("max-zoom");
		camera.setParameters(params);
		camera.release();
		return params;
	}

	/** Sets the listener and creates the view's surface, as the window would; returns its callback. */
	static SurfaceHolder.Callback createSurface(FunDecodeSurfaceView view, FunDecodeHandler listener) {
		view.setListener(listener);
		SurfaceHolder.Callback window = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
		window.surfaceCreated(view.getHolder());
		return window;
	}

	/** Starts the scan behind the licence and waits until the decode thread takes messages. */
	static void startScan(FunDecodeSurfaceView view) throws InterruptedException {
		view.license_ok = 1;
		assertEquals(1, view.startScan());
		DecodeThread thread = ReflectionHelpers.getField(view.mHandler, "mDecodeThread");
		long end = System.currentTimeMillis() + 5000;
		while (thread.mHandler == null && System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	/** Destroys the surface as the window would, failing instead of hanging if it never returns. */
	static void destroySurface(FunDecodeSurfaceView view, SurfaceHolder.Callback window) throws InterruptedException {
		Thread window_thread = new Thread(() -> window.surfaceDestroyed(view.getHolder()));
		window_thread.setDaemon(true);
		window_thread.start();
		window_thread.join(5000);
		assertFalse("surfaceDestroyed did not return", window_thread.isAlive());
	}

	static String resource(String name) {
		try {
			return new File(TestCamera.class.getClassLoader().getResource(name).toURI()).getPath();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
