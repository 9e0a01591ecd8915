package com.renritor.decoder.inspuremmcloud;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Looper thread that decodes camera preview frames. R.id.decode carries a frame in obj; R.id.quit
 * drops the view reference and stops the loop. Results go to the view's mHandler.
 */
final class DecodeThread extends Thread {
	private String  componenet_name  = "com.renritor.decoder.inspuremmcloud";
			private String pk_name1 = "com.inspur.emmcloud";
			private String pk_name2="";
			private String pk_name3="";
			private String pk_name4="";
			private String pk_name5="";
			private String pk_name6="";

	public static final String BARCODE_BITMAP = "barcode_bitmap";
	private int license_ok = 0;
	private final String tag = "DecodeThread";

	private String Strfail = "FAIL";
	private String StrNull = "";

	public int ROW = 320;
	public int COL = 480;


	byte[] res_bytes;

	public Handler mHandler;

	private FunDecodeSurfaceView mSurfaceView;

	/**
	 * These native methods need the library loaded in defaultSetting, so every constructor must
	 * call it first.
	 */
	public native String add(int rows, int cols, byte[] img, Context my_context);
	public native byte[] decodeyuv(int rows, int cols, byte[] img,double img_size,
								   int decode_type, int code_count,
								   int preview_yuv, int rotate,
								   int rg_left,int rg_top,
								   int rg_right,int rg_bottom, Context my_context);

	/**
	 * Sets license_ok from the package name and the year, shows a toast on failure, then loads the
	 * native library and allocates the result buffer.
	 */
	private void defaultSetting(Context my_context)
	{
		String appid = "";
		if(my_context != null)
		{
			appid = my_context.getApplicationInfo().packageName;
		}

		license_ok = 1;

		// the library is licensed only for the listed package names
		if((appid.contains(pk_name1) == false)&&(appid.contains(pk_name2) == false)&&(appid.contains(pk_name3) == false)&&(appid.contains(pk_name4) == false)&&(appid.contains(pk_name5) == false)&&(appid.contains(pk_name6) == false)
				&&(appid.equalsIgnoreCase("com.renritor.decoder_features_caller") == false)
				&&(appid.equalsIgnoreCase(componenet_name) == false)
		)
		{
			license_ok = 0;
			Toast toast =Toast.makeText(my_context, "The license check of barcode library failed.", Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			license_ok = 1;
		}

		// The year check runs after the package check and can reset license_ok to 0 whatever that
		// check decided.
		Calendar  c=Calendar.getInstance();
		int mYear=0;
		int   mMonth=0;
		mYear=c.get(Calendar.YEAR);
		mMonth=c.get(Calendar.MONTH)+1;
		if(mYear>2021)
		{
			license_ok=0;
			Toast toast =Toast.makeText(my_context, "The license check of barcode library failed.", Toast.LENGTH_LONG);
			toast.show();
		}

		// Repeated loads of the same library within a process return without reloading it.
		System.loadLibrary("twolib-second_decoder");
		res_bytes = new byte[4096];
	}

	/**
	 * Used only for its native decodeyuv. mSurfaceView stays null and ROW/COL keep their defaults,
	 * so decode_c must not run on this instance.
	 */
	DecodeThread(FunDecodeFileReader fileReader, String mode, int preview_width,int preview_height)
	{
		defaultSetting(fileReader.getContext());
	}


	DecodeThread(FunDecodeSurfaceView surfaceView, String mode, int preview_width,int preview_height)
	{
		defaultSetting(surfaceView.getContext());
		mSurfaceView = surfaceView;
		// ROW is the preview height and COL the width; decodeyuv takes rows before cols.
		ROW = preview_height;
		COL = preview_width;
	}


	@Override
	public void run() {
		
		// The Looper must be prepared before the Handler is built, so the handler binds to this
		// thread. mHandler stays null until run() reaches this point.
		Looper.prepare();
		mHandler = new Handler() {
			  @Override
			  public void handleMessage(Message msg) {
				  
			   switch (msg.what) {
			   case R.id.decode:
				   decode_c((byte[]) msg.obj, msg.arg1, msg.arg2);
				   break;
			   case R.id.quit:
			   {
				   // Clearing the view reference before quitting stops later results from reaching
				   // a view that is gone.
				   mSurfaceView = null;
				   Looper.myLooper().quit();
				   break;
			   }
			   }
			   
			  }
		};

		Looper.loop();
	}
	
	
	/**
	 * Decodes one frame inside the view's range rectangle. A null range is reported as a failure.
	 * The message's width and height are ignored; ROW and COL size the frame.
	 */
	private void decode_c(byte[] data, int width, int height)
	{
		long start = System.currentTimeMillis();
		boolean success = false;
		String str = Strfail;
		int code_type=0;

		if(str.equals(Strfail))
		{
			code_type=2;
			Rect range = mSurfaceView.getRange();
			if(range!=null)
			{
				int decode_mode;
				int code_num;
				decode_mode = 3;
				code_num = 0;

				res_bytes[0] = 0;
				
				// A YUV frame takes 1.5 bytes per pixel, e.g. 320 x 480 x 1.5 = 230400.
				double img_len=ROW*COL * 1.5;
				int is_yuv=1;
				int rotate=1;
				int rg_left=range.left;
				int rg_top=range.top;
				int rg_right=range.right;
				int rg_bottom=range.bottom;

				res_bytes = decodeyuv(this.ROW, this.COL, data,img_len,decode_mode, code_num,is_yuv,rotate,rg_left,rg_top,rg_right,rg_bottom,mSurfaceView.getContext().getApplicationContext());


				// A nonzero first byte in the native result means a code was found.
				if(res_bytes[0]!=0)
				{
					str ="OK";

				}
			}
			if(str.equals(Strfail))
			{
				code_type=0;
			}
			else
			{
				code_type=2;
			}
		}
		else if(str.equals("W"))
		{
			str = Strfail;
			code_type=0;
		}
		
		if (str.equals(Strfail))
		{
			success = false;
		}
		else if(str.equals(StrNull))
		{
			success = false;
		}
		else
		{
			success = true;
		}
		
		

		long end = System.currentTimeMillis();
		if (success)
		{
			// On success, obj is the native result buffer and arg1 is the decode time in ms. On
			// failure, R.id.decode_failed carries only the time.
			Message message = Message.obtain(this.mSurfaceView.mHandler,R.id.decode_succeeded,res_bytes);
			message.arg1 = (int)(end - start);
			Bundle localBundle = new Bundle();
			message.setData(localBundle);
			message.sendToTarget();

		}
		else
		{
			Message message = Message.obtain(this.mSurfaceView.mHandler, R.id.decode_failed);
			message.arg1 = (int)(end - start);
			message.sendToTarget();
		}

	}
	



	

}
