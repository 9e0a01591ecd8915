package com.renritor.decoder.inspuremmcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scanner frame as an app puts it on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FunDecodeTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private FunDecode frame;
	private SurfaceHolder.Callback window;

	private static void cameraWithZoom() {
		Camera.Parameters params = TestCamera.reset();
		params.set("zoom-supported", "true");
		params.set("max-zoom", "30");
		params.setZoom(0);
	}

	private void startScan() throws InterruptedException {
		window = TestCamera.createSurface(frame.getDecodeView(), new FunDecodeHandler() {
			public void GetResult(Object result) {
			}

			public void SurfaceReady() {
			}
		});
		TestCamera.startScan(frame.getDecodeView());
	}

	@After
	public void tearDown() throws InterruptedException {
		if (window != null)
			TestCamera.destroySurface(frame.getDecodeView(), window);
	}

	@Test
	public void zoomControlsShowOnlyWhenTheCameraZooms() {
		TestCamera.reset();
		frame = new FunDecode(context);
		assertSame(frame.getDecodeView(), frame.getChildAt(0));
		assertSame(frame.zoomControls, frame.getChildAt(1));
		assertEquals(View.GONE, frame.zoomControls.getVisibility());
		frame.ZoomShow(1);
		assertEquals(View.GONE, frame.zoomControls.getVisibility());

		cameraWithZoom();
		frame = new FunDecode(context, Robolectric.buildAttributeSet().build());
		frame.ZoomShow(0);
		assertEquals(View.GONE, frame.zoomControls.getVisibility());
		frame.ZoomShow(1);
		assertEquals(View.VISIBLE, frame.zoomControls.getVisibility());
	}

	@Test
	public void zoomStepsByLevelAndButtons() throws InterruptedException {
		cameraWithZoom();
		frame = new FunDecode(context);
		assertEquals(0, frame.setZoomLevel(0.5));

		startScan();
		Camera camera = frame.getDecodeView().camera;
		assertEquals(1, frame.setZoomLevel(0.5));
		assertEquals(15, camera.getParameters().getZoom());
		View zoomOut = frame.zoomControls.getChildAt(0), zoomIn = frame.zoomControls.getChildAt(1);
		zoomIn.performClick();
		assertEquals(16, camera.getParameters().getZoom());
		zoomOut.performClick();
		assertEquals(15, camera.getParameters().getZoom());
	}

	@Test
	public void flashModeGoesToTheCamera() {
		TestCamera.reset();
		frame = new FunDecode(context);
		frame.setFlash("torch");
		assertEquals("torch", frame.getDecodeView().camera.getParameters().getFlashMode());
	}
}
