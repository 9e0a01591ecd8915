package com.renritor.decoder.inspuremmcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live scan, as an app joins the view; the window's part is the holder callback and
 * the camera is ShadowCamera.
 */
@RunWith(RobolectricTestRunner.class)
public class FunDecodeSurfaceViewTest {
	private FunDecodeSurfaceView view;
	private SurfaceHolder.Callback window;
	private final List<String> results = new ArrayList<>();
	private int ready = 0;

	private void createSurface() {
		view = new FunDecodeSurfaceView(RuntimeEnvironment.getApplication());
		window = TestCamera.createSurface(view, new FunDecodeHandler() {
			public void GetResult(Object result) {
				results.add(new String((byte[]) result));
			}

			public void SurfaceReady() {
				ready++;
			}
		});
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** True while the view asks the camera for a frame. */
	private boolean asksForFrame() {
		return ReflectionHelpers.getField(shadowOf(view.camera), "previewCallback") != null;
	}

	/** Hands one frame to the camera callback once the view asks for one, then waits for its end. */
	private void feed(byte[] frame, BooleanSupplier decoded) throws InterruptedException {
		waitFor(this::asksForFrame);
		shadowOf(view.camera).invokePreviewCallback(frame);
		waitFor(decoded);
	}

	/** A 640 x 480 NV21 frame, white, with the picture's gray levels at (x0, y0). */
	private static byte[] frame(String png, int x0, int y0) throws Exception {
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 0xff);
		if (png != null) {
			BufferedImage image = ImageIO.read(new File(TestCamera.resource(png)));
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					frame[(y0 + y) * 640 + x0 + x] = (byte) image.getRGB(x, y);
		}
		return frame;
	}

	@After
	public void tearDown() throws InterruptedException {
		if (view.mHandler != null)
			TestCamera.destroySurface(view, window);
	}

	@Test
	public void scanGoesOnAfterAMissAndAHit() throws Exception {
		TestCamera.reset();
		createSurface();
		assertEquals(1, ready);
		TestCamera.startScan(view);
		Camera camera = view.camera;
		assertTrue(shadowOf(camera).isPreviewing());

		feed(frame(null, 0, 0), this::asksForFrame);
		assertTrue(results.isEmpty());
		feed(frame("qr_one.png", 270, 190), () -> results.size() == 1);
		feed(frame("qr_two.png", 10, 10), () -> results.size() == 2);
		assertEquals(Arrays.asList("SCAN-ONE", "SCAN-TWO"), results);

		assertEquals(1, view.stopScan());
		assertFalse(shadowOf(camera).isPreviewing());
		TestCamera.destroySurface(view, window);
		assertNull(view.camera);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void rangeIsTurnedIntoCameraCoordinatesAndLimitsTheSearch() throws Exception {
		TestCamera.reset();
		createSurface();
		TestCamera.startScan(view);
		view.setRange(new Rect(100, 200, 300, 400));
		assertEquals(new Rect(200, 180, 400, 380), view.getRange());

		feed(frame("qr_one.png", 0, 0), this::asksForFrame);
		assertTrue(results.isEmpty());
		feed(frame("qr_one.png", 250, 230), () -> results.size() == 1);
	}

	@Test
	public void previewSizeIsTheFirstPreferredThatTheCameraSupports() {
		TestCamera.reset().set("preview-size-values", "640x480,1280x720,320x240");
		createSurface();
		assertEquals(90, view.getDegree());
		assertEquals(720, view.getPreviewWidth());
		assertEquals(1280, view.getPreviewHeight());
	}

	@Test
	public void timerAsksForFocusOnceScanning() throws Exception {
		TestCamera.reset();
		createSurface();
		TestCamera.startScan(view);
		ShadowCamera camera = shadowOf(view.camera);
		waitFor(camera::hasRequestedAutoFocus);
	}
}
