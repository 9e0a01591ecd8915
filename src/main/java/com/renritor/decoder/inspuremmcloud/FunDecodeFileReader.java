package com.renritor.decoder.inspuremmcloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Image view that decodes a code from an image file and shows the downsampled picture. It uses a
 * DecodeThread that is never started, only for its native decoder.
 */
public class FunDecodeFileReader extends ImageView {
	private Context my_context;
	public DecodeThread mDecodeThread;

	private final String tag = "FunDecodeFileReader";
	private String	componenet_name	= "com.renritor.decoder.inspuremmcloud";
	private String pk_name1 = "com.inspur.emmcloud";
	private String pk_name2="";
	private String pk_name3="";
	private String pk_name4="";
	private String pk_name5="";
	private String pk_name6="";
	private int license_ok = 0;

	byte[] res_bytes;


	public FunDecodeFileReader(Context context) {
		super(context);
		my_context = context;

		defaultsetting();

	}

	public FunDecodeFileReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		my_context = context;

		defaultsetting();

	}

	public FunDecodeFileReader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		my_context = context;

		defaultsetting();

	}

	/**
	 * Errors from restoring saved state are swallowed so a mismatched state cannot crash the view.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		try {
			super.onRestoreInstanceState(state);
		} catch (Exception e) {
		}
	}

	private void defaultsetting()
	{
		String appid = "";
			appid = getContext().getApplicationInfo().packageName;
		Log.e(tag, "appid:"+appid);

		license_ok = 1;

		// the library is licensed only for the listed package names
		if((appid.contains(pk_name1) == false)&&(appid.contains(pk_name2) == false)&&(appid.contains(pk_name3) == false)&&(appid.contains(pk_name4) == false)&&(appid.contains(pk_name5) == false)&&(appid.contains(pk_name6) == false)
				&&(appid.equalsIgnoreCase("com.renritor.decoder_features_caller") == false)
				&&(appid.equalsIgnoreCase(componenet_name) == false)
		)
		{
			license_ok = 0;
			Toast toast =Toast.makeText(my_context,
					"The license check of barcode library failed.",
					Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			license_ok = 1;
		}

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
		// Constructing the thread loads the native library that DecodeFile depends on.
		mDecodeThread = new DecodeThread(this, null,0,0);

	}

	/**
	 * Returns the native result buffer, or a short ASCII marker when the license check fails or
	 * the image can't be read or is too large.
	 */
	public byte[] DecodeFile(String selectedImagePath,int rg_left,int rg_top,int rg_right,int rg_bottom) {
		if(license_ok==0)
		{
			// ASCII "EXPIRED"
			byte[] r = {69,88,80,73,82,69,68};
			return r; 
		}

		res_bytes = new byte[4096];
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass reads the image size without allocating pixels.
		options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath, options);
        final int REQUIRED_SIZE=800;
        
        // downsample by powers of two based on the smaller image dimension
        int scale = 1,o_width = options.outWidth,o_height = options.outHeight;
        if(o_width>o_height) o_width = o_height;
        // Example: smaller side 3000. Since 3000/1/2 = 1500 >= 800, scale becomes 2. Then 3000/2/2
        // = 750 stops the loop. The result keeps at least 800 pixels on its smaller side.
        while(o_width/scale/2>=REQUIRED_SIZE){
            scale*=2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        
		
        Bitmap  yourSelectedImage =  BitmapFactory.decodeFile(selectedImagePath, options);
        setImageBitmap(yourSelectedImage);

        if(yourSelectedImage == null)
        {
			// ASCII "FAIL": the file is missing, unreadable or not an image
			byte[] r = {70,65,73,76};
			return r;
        }
        
        
        int width = yourSelectedImage.getWidth();
        int height = yourSelectedImage.getHeight();

        // This check applies after downsampling, so it mainly rejects very elongated images.
        if(height > 4800 || width > 4800)
        {
        	Toast toast =Toast.makeText(my_context, "Sorry! The photo is too larget to decode.", Toast.LENGTH_LONG);
			toast.show();
			// ASCII "FAIL"
			byte[] r = {70,65,73,76};
			return r;
        }
        
        byte gray;
        int pixel_color;
        int red,green,blue;
        int imlen = width * height; 
        int[] pixels = new int[width*height];
        byte[] img_data = new byte[imlen];
        
        yourSelectedImage.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int j = 0; j < height; j++) 
        {
         for (int i = 0; i < width; i++) 
         {
          pixel_color = pixels[i+j*width];

          red= Color.red(pixel_color);
          green= Color.green(pixel_color);
          blue= Color.blue(pixel_color);

          
          // Unweighted mean, e.g. (200+100+60)/3 = 120. Values above 127 read as negative Java
          // bytes, but the raw byte reaches native code unchanged.
          gray = (byte)((red + green + blue)/3);
          img_data[i+j*width] = gray;
         }
        }
        int decode_mode;
        int code_num;
        decode_mode = 3;
        code_num = 0;
        
		double img_len=height*width;
		// One byte per pixel here, with is_yuv 2. The camera path sends a 1.5-byte YUV frame with
		// is_yuv 1.
		int is_yuv=2;
		int rotate=1;
        
        // The range coordinates refer to the downsampled bitmap, not the original file.
        res_bytes = mDecodeThread.decodeyuv(height,width,img_data,img_len, decode_mode, code_num,is_yuv,rotate,rg_left,rg_top,rg_right,rg_bottom,my_context.getApplicationContext());


        return res_bytes;
	}
	


	
}
