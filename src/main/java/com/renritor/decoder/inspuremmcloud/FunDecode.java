package com.renritor.decoder.inspuremmcloud;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

/**
 * Frame that stacks the camera surface view and zoom controls, both centred horizontally.
 */
public class FunDecode extends FrameLayout {

	public FunDecodeSurfaceView mDecodeView = null;
	ZoomControls zoomControls = null;
	int currentZoomLevel = 0;
	int maxZoomLevel = 1;
	boolean is_smoothzoom = true;
	boolean enableToZoom = false;
	Camera.Parameters params;


	/**
	 * All three constructors build the same children and then read camera parameters. The surface
	 * view's camera must therefore be open once its constructor returns.
	 */
	public FunDecode(Context my_context, AttributeSet attrs, int defStyle) {

		super(my_context, attrs, defStyle);
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;

		zoomControls = new ZoomControls(my_context,attrs);
		mDecodeView = new FunDecodeSurfaceView(my_context,attrs);
		this.addView(mDecodeView, param);
		this.addView(zoomControls,param);

		defaultsetting();
	}
	public FunDecode(Context my_context, AttributeSet attrs) {

		super(my_context, attrs);
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;

		zoomControls = new ZoomControls(my_context,attrs);
		mDecodeView = new FunDecodeSurfaceView(my_context,attrs);
		this.addView(mDecodeView, param);
		this.addView(zoomControls,param);

		defaultsetting();
	}
	public FunDecode(Context my_context) {

		super(my_context);
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;

		zoomControls = new ZoomControls(my_context);
		mDecodeView = new FunDecodeSurfaceView(my_context);
		this.addView(mDecodeView, param);
		this.addView(zoomControls,param);

		defaultsetting();
	}
	
	
	/**
	 * Zoom levels run from 0 to maxZoomLevel. Without zoom support the controls are hidden and
	 * setZoomLevel returns 0.
	 */
	private void defaultsetting()
	{
		params = mDecodeView.camera.getParameters();
		if(params.isZoomSupported())
		{
			enableToZoom = true;
			maxZoomLevel = params.getMaxZoom();
			is_smoothzoom = params.isSmoothZoomSupported();

			
			zoomControls.setIsZoomInEnabled(true);
			zoomControls.setIsZoomOutEnabled(true);
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks are ignored unless a camera exists and preview is running.
					if(mDecodeView.camera!=null && mDecodeView.isPreview)
					{
						if(currentZoomLevel<maxZoomLevel)
						{
							currentZoomLevel++;
							if(is_smoothzoom)
								mDecodeView.camera.startSmoothZoom(currentZoomLevel);
							else
							{
								// Parameters are read fresh so that setParameters keeps every
								// other camera setting.
								params = mDecodeView.camera.getParameters();
								params.setZoom(currentZoomLevel);
								mDecodeView.camera.setParameters(params);
							}
						}						
					}
				}
			});

			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mDecodeView.camera!=null && mDecodeView.isPreview)
					{
						if(currentZoomLevel>0)
						{
							currentZoomLevel--;
							if(is_smoothzoom)
								mDecodeView.camera.startSmoothZoom(currentZoomLevel);
							else
							{

								params = mDecodeView.camera.getParameters();
								params.setZoom(currentZoomLevel);
								mDecodeView.camera.setParameters(params);
							}
						}						
					}
				}
			});

		}
		else
		{
			zoomControls.setVisibility(View.GONE);
			enableToZoom = false;
		}
	}
	
	
	public FunDecodeSurfaceView getDecodeView()
	{
		return mDecodeView;
	}

	
	/**
	 * 0 hides the controls. Any other value shows them, but only when the camera supports zoom.
	 */
	public void ZoomShow(int iszoom)
	{
		if(iszoom==0)
			zoomControls.setVisibility(View.GONE);
		else if(enableToZoom)
			zoomControls.setVisibility(View.VISIBLE);
	}
	
	public int setZoomLevel(double ratio)
	{
		if(mDecodeView.camera!=null && mDecodeView.isPreview)
		{
			if(enableToZoom)
			{

				// The ratio is scaled and truncated, e.g. 0.5 with max 30 gives 15. Values outside
				// 0 to 1 are passed on unclamped.
				currentZoomLevel = (int)(ratio*maxZoomLevel);

				if(is_smoothzoom)
					mDecodeView.camera.startSmoothZoom(currentZoomLevel);
				else
				{
					params = mDecodeView.camera.getParameters();
					params.setZoom(currentZoomLevel);
					mDecodeView.camera.setParameters(params);
				}											
			}
			else
				return 0;
		}
		else
			return 0;
		
		return 1;
	}

	/**
	 * Needs an open camera; the given string is applied as the flash mode.
	 */
	public void setFlash(String flash_mode)
	{
		params = mDecodeView.camera.getParameters();
		params.setFlashMode(flash_mode);
		mDecodeView.camera.setParameters(params);

	}
}
