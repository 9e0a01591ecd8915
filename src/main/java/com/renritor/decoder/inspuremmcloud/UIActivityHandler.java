/*
 * Coordinates one-frame-at-a-time decoding on the thread that created it. The constructor starts a
 * DecodeThread. restartPreviewAndDecode arms a one-shot preview callback that sends a single frame
 * to the decode thread's handler. decode_failed re-arms the callback. decode_succeeded reports
 * through FunDecodeSurfaceView.handleDecode, which re-arms it. mState gates arming: SUCCESS allows
 * it, PREVIEW marks a frame request in progress, and DONE follows quitSynchronously.
 */
package com.renritor.decoder.inspuremmcloud;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public final class UIActivityHandler extends Handler {

	public static enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final FunDecodeSurfaceView mSurfaceView;
	private final DecodeThread mDecodeThread;
	public State mState;

	private Point mScreenResolution;
	private Handler mDecodeHandler;
	private int mPreviewMessage;

	/**
	 * The surface view's camera must be open. Starting in SUCCESS lets the first
	 * restartPreviewAndDecode proceed.
	 */
	UIActivityHandler(final FunDecodeSurfaceView surfaceView,
			final String decodeMode, final boolean beginScanning) {
		mSurfaceView = surfaceView;
		mDecodeThread = new DecodeThread(surfaceView, decodeMode,
				mSurfaceView.preview_width, mSurfaceView.preview_height);
		mDecodeHandler = mDecodeThread.mHandler;
		mDecodeThread.start();
		mState = State.SUCCESS;

		mSurfaceView.camera.startPreview();

		if (beginScanning) {
			restartPreviewAndDecode();
		}

	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		// Removes itself, then nulls mDecodeHandler, so at most one frame is sent per arming even
		// if another frame arrives first.
		public void onPreviewFrame(final byte[] data, final Camera camera) {
			camera.setPreviewCallback(null);
			if (mDecodeHandler != null) {
				final Message message = mDecodeHandler.obtainMessage(
						mPreviewMessage, mSurfaceView.preview_width,
						mSurfaceView.preview_height, data);
				message.sendToTarget();
				mDecodeHandler = null;
			}
		}
	};

	long hit_time = 0, focus_time = 0;

	@Override
	public void handleMessage(final Message message) {
		switch (message.what) {
		// Arms the callback without checking mState, unlike restartPreviewAndDecode.
		case R.id.restart_preview:
			mState = State.PREVIEW;
			if (mSurfaceView.camera != null && mSurfaceView.isPreview) {
				mDecodeHandler = mDecodeThread.mHandler;
				mPreviewMessage = R.id.decode;
				mSurfaceView.camera.setPreviewCallback(previewCallback);
			}
			break;
		case R.id.auto_focus:
			mState = State.SUCCESS;
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			mState = State.SUCCESS;
			final Bundle bundle = message.getData();
			Bitmap barcode = bundle.getParcelable(DecodeThread.BARCODE_BITMAP);

			final int duration = message.arg1;
			// This does not re-arm here. handleDecode calls restartPreviewAndDecode, which
			// proceeds because mState was just set to SUCCESS.
			mSurfaceView.handleDecode(message.obj, barcode, duration);

			hit_time = System.currentTimeMillis();

			break;
		case R.id.decode_failed:
			mState = State.SUCCESS;
			restartPreviewAndDecode();
			break;
		}
	}

	/**
	 * Blocks until the decode thread exits, and ignores interruption. Pending success and restart
	 * messages are then dropped.
	 */
	public void quitSynchronously() {
		mState = State.DONE;
		mSurfaceView.stopPreview();
		final Message quit = Message.obtain(mDecodeThread.mHandler, R.id.quit);
		quit.sendToTarget();
		try
		{
			mDecodeThread.join();
		} catch (final InterruptedException e)
		{
		}

		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.restart_preview);
	}

	/**
	 * Arms only from SUCCESS, so repeated calls while a frame is pending do nothing. If the camera
	 * is missing or not previewing, the state still moves to PREVIEW, and only a later message
	 * resets it to SUCCESS.
	 */
	public void restartPreviewAndDecode() {
		if (mState == State.SUCCESS) {
			mState = State.PREVIEW;
			if (mSurfaceView.camera != null && mSurfaceView.isPreview) {
				mDecodeHandler = mDecodeThread.mHandler;
				mPreviewMessage = R.id.decode;
				mSurfaceView.camera.setPreviewCallback(previewCallback);
			}
		}
	}
}
