package com.renritor.decoder.inspuremmcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The library's start, as an app uses it, under Robolectric (not part of the normal test run):
 * mvn -q test -Dtest=Example -Dimage=src/test/resources/qr_file.png
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FunDecode scanner = new FunDecode(activity);
		FunDecodeFileReader reader = new FunDecodeFileReader(activity);
		LinearLayout screen = new LinearLayout(activity);
		screen.addView(scanner);
		screen.addView(reader);
		activity.setContentView(screen);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		FunDecodeSurfaceView view = scanner.getDecodeView();
		view.setListener(new FunDecodeHandler() {
			public void GetResult(Object result) {
				System.out.println("GetResult: " + new String((byte[]) result));
			}

			public void SurfaceReady() {
				System.out.println("SurfaceReady");
			}
		});
		// the window's part: it creates the view's surface
		shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceCreated(view.getHolder());
		System.out.println("startScan: " + view.startScan());
		System.out.println("DecodeFile: " + new String(reader.DecodeFile(System.getProperty("image"), 0, 0, 0, 0)));
	}
}
