/*
 * Runs an Android camera preview on a SurfaceView and feeds single preview frames to a decode
 * thread through UIActivityHandler. The constructors run defaultSetting, which sets the license
 * flag, registers the surface callback and opens the camera. surfaceCreated then picks the display
 * rotation and preview size, attaches the preview and calls listener.SurfaceReady. After that the
 * caller calls startScan, which configures the camera, creates UIActivityHandler and begins
 * preview with a 500 ms autofocus timer. Results return through handleDecode to
 * listener.GetResult. surfaceDestroyed stops the handler and releases the camera.
 */
package com.renritor.decoder.inspuremmcloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FunDecodeSurfaceView extends SurfaceView {
	// Application packages accepted by the license check.
	private String componenet_name = "com.renritor.decoder.inspuremmcloud";
	private String pk_name1 = "com.inspur.emmcloud";
	private String pk_name2 = "";
	private String pk_name3 = "";
	private String pk_name4 = "";
	private String pk_name5 = "";
	private String pk_name6 = "";

	private final String tag = "FunDecodeSurfaceView";

	/**
	 * Public because UIActivityHandler reads it directly. It becomes null after releaseCamera, and
	 * startScan and surfaceCreated reopen it then.
	 */
	public Camera camera = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * UIActivityHandler only arms its preview callback while this is true. It is set by
	 * beginPreview and cleared by stopPreview.
	 */
	public boolean isPreview = false;

	/**
	 * Passed to setDisplayOrientation. surfaceCreated overwrites it, and setRange and the preview
	 * size getters use it to decide whether width and height swap.
	 */
	private int degree = 90;

	/**
	 * The size is in camera orientation, not display orientation. UIActivityHandler passes these
	 * values with every frame it sends to the decoder.
	 */
	public int preview_width;
	public int preview_height;

	public UIActivityHandler mHandler = null;
	private static final long VIBRATE_DURATION = 200L;
	private static final int REQUEST_CAMERA = 0;

	private FunDecodeHandler listener;

	public void setListener(FunDecodeHandler listener) {
		this.listener = listener;
	}

	private Context my_context;
	private Rect my_range;

	/**
	 * Holds 1 when the license check passes and 0 otherwise. startScan and stopScan return 0 and
	 * do nothing while it is 0.
	 */
	int license_ok = 0;

	Camera.Parameters params;

	public FunDecodeSurfaceView(Context context) {
		super(context);
		my_context = context;

		defaultSetting();

	}

	public FunDecodeSurfaceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		my_context = context;

		defaultSetting();
	}

	public FunDecodeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		my_context = context;

		defaultSetting();
	}

	// Triggers autofocus when the camera is in auto or macro focus mode.
	public void setfunCameraFocus(Camera.AutoFocusCallback autoFocus) {
		if (camera.getParameters().getFocusMode().equals(
				Camera.Parameters.FOCUS_MODE_AUTO)
				|| camera.getParameters().getFocusMode()
						.equals(Camera.Parameters.FOCUS_MODE_MACRO))
			camera.autoFocus(autoFocus);
	}

	// Timer and Task for repeated autoFocus. This shall be used in autoFocus
	// mode operation.
	Timer focusTimer;
	AutoFocusTask focusTask;

	/**
	 * Scheduled every 500 ms by beginPreview. It focuses only when more than 2000 ms have passed
	 * since hit_time. For example, if handleDecode stamps hit_time at 10000, the ticks up to 12000
	 * skip, and the tick at 12500 focuses (12500 - 10000 = 2500) and moves hit_time to 12500.
	 */
	private class AutoFocusTask extends TimerTask {
		@Override
		public void run() {
			long cnt_time = System.currentTimeMillis();

			long temp = cnt_time - hit_time;

			if (temp > 2000) {
				try {
					setfunCameraFocus(myAutoFocusCallback);
					// hit_time advances only when the focus call did not throw, so a failed
					// attempt is retried on the next tick.
					hit_time = cnt_time;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
		}
	};

	/**
	 * Because the constructors call this, the camera is opened as soon as the view is created,
	 * before any surface exists.
	 */
	private void defaultSetting() {
		String appid = my_context.getApplicationInfo().packageName;
		if (appid.contains(pk_name1) || appid.contains(pk_name2)
				|| appid.contains(pk_name3) || appid.contains(pk_name4)
				|| appid.contains(pk_name5) || appid.contains(pk_name6)
				|| appid.equalsIgnoreCase("com.renritor.decoder_features_caller")
				|| appid.equalsIgnoreCase(componenet_name)) {
			license_ok = 1;
		} else {
			license_ok = 0;
			Toast toast = Toast.makeText(my_context,
					"The license check of barcode library failed.",
					Toast.LENGTH_LONG);
			toast.show();
		}

		Calendar c = Calendar.getInstance();
		int mYear = 0;
		int mMonth = 0;

		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH) + 1;

		// The license is rejected after 2021.
		if (mYear > 2021) {
			license_ok = 0;
			Toast toast = Toast.makeText(my_context,
					"The license check of barcode library failed.",
					Toast.LENGTH_LONG);
			toast.show();
		}

		// An all-zero rectangle means no range is set. setRange treats an all-zero input the same
		// way.
		my_range = new Rect();
		my_range.left = 0;
		my_range.top = 0;
		my_range.right = 0;
		my_range.bottom = 0;

		// init SurfaceHolder
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(surfaceHolderCallBack);
		// Push buffers are needed for camera preview on older Android versions. Newer versions
		// ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		camera = Camera.open();
	}

	// SurfaceHolder.Callback, implement callback function
	private SurfaceHolder.Callback surfaceHolderCallBack = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			if (holder.getSurface() == null) { // preview surface does not exist
				return;
			}

			// Only refreshes params. The preview is not restarted here.
			params = camera.getParameters();

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			FunDecodeSurfaceView.this.setWillNotDraw(false);

			WindowManager winManager = (WindowManager) my_context
					.getSystemService(Context.WINDOW_SERVICE);
			// Maps the display rotation to a camera orientation as (90 - rotation) mod 360. For
			// example, ROTATION_180 gives -90, which becomes 270.
			switch (winManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				degree = 90;
				break;
			case Surface.ROTATION_90:
				degree = 0;
				break;
			case Surface.ROTATION_180:
				degree = 270;
				break;
			case Surface.ROTATION_270:
				degree = 180;
				break;
			}

			if (camera == null) {
				camera = Camera.open();
			}

			params = camera.getParameters();

			List<Camera.Size> supportedSizes = camera.getParameters()
					.getSupportedPreviewSizes();

			int hit = 0;
			if (null != supportedSizes && 0 < supportedSizes.size()) {

				// Preferred sizes are listed largest first. The first one the camera supports
				// wins.
				int prefer_width[] = new int[10];
				int prefer_height[] = new int[10];
				int prefer_list_num = 0;
				try {
					// API levels above 9 get six sizes and levels 5 to 8 get three. Level 9 itself
					// and levels 4 or lower fall to the two-size list.
					if (Build.VERSION.SDK_INT > 9) {
						prefer_width[0] = 1920;
						prefer_height[0] = 1080;

						prefer_width[1] = 1280;
						prefer_height[1] = 960;

						prefer_width[2] = 1280;
						prefer_height[2] = 720;

						prefer_width[3] = 800;
						prefer_height[3] = 600;

						prefer_width[4] = 800;
						prefer_height[4] = 480;

						prefer_width[5] = 640;
						prefer_height[5] = 480;

						prefer_list_num = 6;
					} else {
						if (Build.VERSION.SDK_INT < 9 && Build.VERSION.SDK_INT > 4) {
							prefer_width[0] = 800;
							prefer_height[0] = 480;

							prefer_width[1] = 640;
							prefer_height[1] = 480;

							prefer_width[2] = 480;
							prefer_height[2] = 320;

							prefer_list_num = 3;
						} else
						{
							prefer_width[0] = 640;
							prefer_height[0] = 480;

							prefer_width[1] = 480;
							prefer_height[1] = 320;

							prefer_list_num = 2;
						}
					}
				} catch (Exception e) {
					prefer_width[0] = 640;
					prefer_height[0] = 480;

					prefer_width[1] = 480;
					prefer_height[1] = 320;

					prefer_list_num = 2;
				}

				// The outer loop runs over preferences, so preference order beats the order of
				// supportedSizes. If a camera supports 1280x720 and 640x480, the match is found at
				// i = 2, giving 1280x720.
				loop_end: for (int i = 0; i < prefer_list_num; i++) {
					for (int j = 0; j < supportedSizes.size(); j++) {
						preview_width = supportedSizes.get(j).width;
						preview_height = supportedSizes.get(j).height;
						if (preview_width == prefer_width[i]
								&& preview_height == prefer_height[i]) {
							hit = 1;
							break loop_end;
						}
					}
				}
				// With no match, the fields still hold the last size scanned. They are replaced
				// here by the camera's current preview size.
				if (hit == 0) {
					preview_width = params.getPreviewSize().width;
					preview_height = params.getPreviewSize().height;
				}
			}

			else {
				preview_width = params.getPreviewSize().width;
				preview_height = params.getPreviewSize().height;
			}

			try {
				// The display must be attached before startPreview. listener must be set before
				// the surface is created, or this call fails. SurfaceReady tells the caller that
				// startScan can now run.
				camera.setPreviewDisplay(holder);

				listener.SurfaceReady();
						
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The decode thread is stopped before the camera is released, so it gets no frame from
			// a released camera.
			if (mHandler != null) {
				mHandler.quitSynchronously();
				mHandler = null;
			}
			releaseCamera();
		}
	};

	/**
	 * Does nothing without a camera or while a preview is already running. The focus task starts
	 * at once and repeats every 500 ms.
	 */
	public void beginPreview() {
		if (camera == null || isPreview)
			return;

		camera.startPreview();
		focusTimer = new Timer();
		if (focusTask == null) {
			focusTask = new AutoFocusTask();
			focusTimer.schedule(focusTask, 0, 500);

		}

		isPreview = true;
	}

	// Stops the preview and the autofocus timer.
	public void stopPreview() {
		// With no camera, nothing happens and isPreview keeps its value.
		if (camera != null) {
			camera.stopPreview();
			if (focusTask != null) {

				focusTask.cancel();
				focusTask = null;
			}

			if (focusTimer != null) {
				focusTimer.cancel();
				focusTimer = null;
			}

			isPreview = false;
		}
	}

	// Getter of degree
	public int getDegree() {
		return degree;
	}

	// Setter of degree
	private void setDegree(int degree) {
		this.degree = degree;
	}

	// Release camera
	public void releaseCamera() {
		if (camera != null) {
			// The preview callback is cleared before release, so no frame is delivered to
			// UIActivityHandler afterwards.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	public void setRange(Rect r) {
		if (r.left == 0 && r.top == 0 && r.right == 0 && r.bottom == 0) {
			my_range.left = 0;
			my_range.top = 0;
			my_range.right = 0;
			my_range.bottom = 0;
		} else {
			// For portrait orientations, the display-space rectangle is turned into camera
			// coordinates. With preview 1280x720, degree 90 and r = (100,200,300,400), the result
			// is left 200, top 720-300=420, right 400, bottom 720-100=620.
			if (degree == 90 || degree == 270) {
				my_range.left = r.top;
				my_range.top = preview_height - r.right;
				my_range.right = r.bottom;
				my_range.bottom = preview_height - r.left;
			} else {
				my_range.left = r.left;
				my_range.top = r.top;
				my_range.right = r.right;
				my_range.bottom = r.bottom;
			}
		}
	}

	/**
	 * Returns the field itself, the same Rect that setRange and startScan write into.
	 */
	public Rect getRange() {
		return my_range;
	}

	/**
	 * Returns 0 when the license check failed and 1 otherwise. It uses the preview size chosen in
	 * surfaceCreated, so it belongs after SurfaceReady.
	 */
	public int startScan() {
		if (license_ok == 0) {
			return 0;
		}

		if (camera == null)
			camera = Camera.open();

		params = camera.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

		List<String> focusModes = params.getSupportedFocusModes();

		// Without auto focus support, the focus mode is left unchanged. setfunCameraFocus then
		// skips focusing unless the mode is macro.
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		else {
			Toast toast = Toast
					.makeText(my_context, "Camera auto focus failed",
							Toast.LENGTH_LONG);
			toast.show();
			Log.d(tag, "focus mode: no auto mode");
		}

		params.setPreviewSize(preview_width, preview_height);

		camera.setParameters(params);

		camera.setDisplayOrientation(degree);

		// Creating the handler starts the decode thread. Its own first arming attempt finds
		// isPreview still false, so the queued auto_focus message is what arms the first frame
		// once it is handled.
		if (mHandler == null) {
			mHandler = new UIActivityHandler(this, null, true);
			Message message = Message.obtain(mHandler, R.id.auto_focus);
			message.sendToTarget();
		} else {
			Message message = Message.obtain(mHandler, R.id.auto_focus);
			message.sendToTarget();
		}

		my_range.left = 0;
		my_range.top = 0;
		my_range.right = 0;
		my_range.bottom = 0;

		// Sets isPreview true before the queued auto_focus message is processed, provided
		// startScan runs on the handler's own thread.
		beginPreview();

		// Reads back the size the camera actually applied.
		preview_width = camera.getParameters().getPreviewSize().width;
		preview_height = camera.getParameters().getPreviewSize().height;
		return 1;
	}

	/**
	 * Stops only the preview and the focus timer. UIActivityHandler and its decode thread stay
	 * alive.
	 */
	public int stopScan() {
		if (license_ok == 0) {
			return 0;
		}

		stopPreview();
		return 1;
	}

	// The function shall be called when barcode decoding is done.
	long hit_time = 0;

	/**
	 * Stamps hit_time so AutoFocusTask holds off focusing for 2 s, then rearms the one-frame
	 * preview callback. listener must not be null.
	 */
	public void handleDecode(Object result, Bitmap barcode, int duration) {
		Log.i(tag, "  result:    " + result);

		hit_time = System.currentTimeMillis();

		listener.GetResult(result);

		mHandler.restartPreviewAndDecode();
	}

	/**
	 * For 90 and 270, the camera width becomes the display height. A 1280x720 preview at 90
	 * degrees reports height 1280.
	 */
	public int getPreviewHeight() {
		if (degree == 90 || degree == 270)
			return preview_width;
		else
			return preview_height;
	}

	public int getPreviewWidth() {
		if (degree == 90 || degree == 270)
			return preview_height;
		else
			return preview_width;
	}

}
