package com.renritor.decoder.inspuremmcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Decoding a code from an image file, behind the licence (each test sets license_ok itself).
 */
@RunWith(RobolectricTestRunner.class)
public class FunDecodeFileReaderTest {
	private FunDecodeFileReader reader;

	@Before
	public void setUp() {
		reader = new FunDecodeFileReader(RuntimeEnvironment.getApplication());
		ReflectionHelpers.setField(reader, "license_ok", 1);
	}

	@Test
	public void decodesDownsampledPictureAndShowsIt() {
		// 1624 x 1624 pixels: halved once, to 812, since the smaller side keeps at least 800
		byte[] res = reader.DecodeFile(TestCamera.resource("qr_file.png"), 0, 0, 0, 0);
		assertEquals("FILE-CODE-42", new String(res));
		Bitmap shown = ((BitmapDrawable) reader.getDrawable()).getBitmap();
		assertEquals(812, shown.getWidth());
		assertEquals(812, shown.getHeight());
	}

	@Test
	public void rangeLimitsTheSearch() {
		String path = TestCamera.resource("qr_file.png");
		assertEquals(0, reader.DecodeFile(path, 0, 0, 100, 100)[0]);
		assertEquals("FILE-CODE-42", new String(reader.DecodeFile(path, 50, 50, 800, 800)));
	}

	@Test
	public void tooLargeOrUnreadablePictureFails() {
		assertEquals("FAIL", new String(reader.DecodeFile(TestCamera.resource("wide.png"), 0, 0, 0, 0)));
		assertEquals("Sorry! The photo is too larget to decode.", ShadowToast.getTextOfLatestToast());
		assertEquals("FAIL", new String(reader.DecodeFile(TestCamera.resource("robolectric.properties"), 0, 0, 0, 0)));
	}
}
