/*
 * Stand-in for the vendor's native decoder library "twolib-second_decoder", which can't be had.
 * It implements only the JNI function of DecodeThread.decodeyuv and hands the decoding to zbar.
 *
 * img starts with rows x cols luminance bytes (an NV21 frame when preview_yuv is 1, one gray byte
 * per pixel when it is 2). When the range is not all zero, only that part of the image is
 * searched. The result holds the first code's text; its first byte is 0 when nothing was found.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zbar.h>

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

JNIEXPORT jbyteArray JNICALL Java_com_renritor_decoder_inspuremmcloud_DecodeThread_decodeyuv(
		JNIEnv *env, jobject self, jint rows, jint cols, jbyteArray img, jdouble img_size,
		jint decode_type, jint code_count, jint preview_yuv, jint rotate,
		jint rg_left, jint rg_top, jint rg_right, jint rg_bottom, jobject my_context)
{
	int left = 0, top = 0, right = cols, bottom = rows;
	if (rg_left != 0 || rg_top != 0 || rg_right != 0 || rg_bottom != 0) {
		left = clamp(rg_left, 0, cols);
		top = clamp(rg_top, 0, rows);
		right = clamp(rg_right, left, cols);
		bottom = clamp(rg_bottom, top, rows);
	}
	int width = right - left, height = bottom - top;
	const char *text = NULL;
	int text_len = 0;
	zbar_image_scanner_t *scanner = NULL;
	zbar_image_t *image = NULL;

	if (width > 0 && height > 0 && (*env)->GetArrayLength(env, img) >= rows * cols) {
		unsigned char *gray = malloc((size_t)width * height);
		jbyte *pixels = (*env)->GetByteArrayElements(env, img, NULL);
		for (int y = 0; y < height; y++)
			memcpy(gray + (size_t)y * width, pixels + (size_t)(top + y) * cols + left, width);
		(*env)->ReleaseByteArrayElements(env, img, pixels, JNI_ABORT);

		scanner = zbar_image_scanner_create();
		zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 1);
		image = zbar_image_create();
		zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
		zbar_image_set_size(image, width, height);
		zbar_image_set_data(image, gray, (unsigned long)width * height, zbar_image_free_data);
		if (zbar_scan_image(scanner, image) > 0) {
			const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
			text = zbar_symbol_get_data(symbol);
			text_len = zbar_symbol_get_data_length(symbol);
		}
	}

	jbyteArray res = (*env)->NewByteArray(env, text_len > 0 ? text_len : 1);
	if (text_len > 0)
		(*env)->SetByteArrayRegion(env, res, 0, text_len, (const jbyte *)text);
	if (image)
		zbar_image_destroy(image);
	if (scanner)
		zbar_image_scanner_destroy(scanner);
	return res;
}
