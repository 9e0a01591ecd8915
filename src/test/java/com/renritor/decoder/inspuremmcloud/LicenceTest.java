package com.renritor.decoder.inspuremmcloud;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * After 2021 the licence check refuses every view, as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	@Test
	public void everyViewRefusesAfter2021() {
		Context context = RuntimeEnvironment.getApplication();

		FunDecode frame = new FunDecode(context);
		assertEquals("The license check of barcode library failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, frame.getDecodeView().startScan());
		assertEquals(0, frame.getDecodeView().stopScan());
		assertEquals(false, frame.getDecodeView().isPreview);

		ShadowToast.reset();
		FunDecodeFileReader reader = new FunDecodeFileReader(context);
		assertEquals("The license check of barcode library failed.", ShadowToast.getTextOfLatestToast());
		assertEquals("EXPIRED", new String(reader.DecodeFile(TestCamera.resource("qr_file.png"), 0, 0, 0, 0)));
	}
}
