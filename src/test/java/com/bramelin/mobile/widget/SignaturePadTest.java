package com.bramelin.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bramelin.mobile.jni.JbigTools;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.InflaterOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The signing job: strokes drawn on the pad become the bitmap the sign screens turn into the
 * monochrome BMP and the compressed JBIG file they upload (same calls, same order as
 * MFSign.takeScreenShot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturePadTest {

	private Activity activity;
	private ElecSignNew pad;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pad = new ElecSignNew(activity);
		activity.setContentView(pad, new ViewGroup.LayoutParams(600, 300));
		shadowOf(Looper.getMainLooper()).idle();
		pad.setWaterMarkText("1A2B3C4D");
	}

	private void stroke(float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			float x = x0 + (x1 - x0) * i / 10, y = y0 + (y1 - y0) * i / 10;
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void drawnStrokesBecomeTheCompressedSignatureFile() throws Exception {
		for (int i = 0; i < 6; i++) {
			stroke(120 + 60 * i, 110, 150 + 60 * i, 190);
		}
		assertTrue(pad.isSigned());
		assertTrue(pad.isViaWaterMask());
		assertEquals(6, pad.getStrokeCount());

		File dir = activity.getFilesDir();
		String srcmapPath = new File(dir, "sign.bmp").getPath();
		String monochromeMapPath = new File(dir, "signature.bmp").getPath();
		String jbgPath = new File(dir, "test.jbg").getPath();
		Bitmap bitmap2 = PicTools.convertToBlackWhite(pad.getViewBitmap(true));
		byte[][] pixels = Compressor.img2Byte(bitmap2);
		Compressor.writeBytesToBmp(pixels, srcmapPath);
		Bitmap src = BitmapFactory.decodeFile(srcmapPath);
		assertTrue(new BitmapConvertor().convertBitmap(src, monochromeMapPath));
		assertEquals(0, JbigTools.bmp2jbg(monochromeMapPath, jbgPath));

		// The screens refuse a picture over 1500 bytes (3000 hex characters).
		byte[] jbg = Files.readAllBytes(new File(jbgPath).toPath());
		assertTrue(jbg.length < 1500);
		int width = pixels[0].length, height = pixels.length;
		assertEquals(width, readInt(jbg, 4));
		assertEquals(height, readInt(jbg, 8));
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		InflaterOutputStream inflater = new InflaterOutputStream(rows);
		inflater.write(Arrays.copyOfRange(jbg, 20, jbg.length));
		inflater.close();
		byte[] bits = rows.toByteArray();
		int stride = (width + 7) / 8;
		assertEquals(stride * height, bits.length);
		// Compressor writes ink black on white, and JBIG marks black pixels with 1: every pixel
		// of the file is the ink matrix, and there is ink.
		int ink = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean black = (bits[y * stride + x / 8] & (0x80 >> (x % 8))) != 0;
				assertEquals(pixels[y][x] != 0, black);
				ink += pixels[y][x];
			}
		}
		assertTrue(ink > 0);
	}

	@Test
	public void aShortSignatureKeepsItsStrokeWhole() {
		stroke(270, 130, 330, 170);
		Bitmap bitmap = PicTools.convertToBlackWhite(pad.getViewBitmap(true));
		// One unbroken stroke: every row of the picture up to the last ink row holds ink, in both
		// editions.
		for (byte[][] pixels : new byte[][][] { Compressor.img2Byte(bitmap),
				com.lansavex.bramelin.mobile.utils.Compressor.img2Byte(bitmap) }) {
			int lastInkRow = -1;
			for (int y = 0; y < pixels.length; y++) {
				int ink = 0;
				for (byte p : pixels[y]) {
					ink += p;
				}
				if (ink > 0) {
					assertEquals(lastInkRow + 1, y);
					lastInkRow = y;
				}
			}
			assertTrue(lastInkRow > 30);
		}
	}

	@Test
	public void strokesBesideTheWaterMarkDoNotCountAndClearingStartsOver() {
		for (int i = 0; i < 6; i++) {
			stroke(10 + 20 * i, 10, 20 + 20 * i, 60);
		}
		assertTrue(pad.isSigned());
		assertFalse(pad.isViaWaterMask());

		pad.clearCanvas();
		assertFalse(pad.isSigned());
		assertEquals(0, pad.getStrokeCount());
		// A cleared pad yields a blank picture.
		Bitmap blank = PicTools.convertToBlackWhite(pad.getViewBitmap(false));
		int[] px = new int[blank.getWidth() * blank.getHeight()];
		blank.getPixels(px, 0, blank.getWidth(), 0, 0, blank.getWidth(), blank.getHeight());
		for (int p : px) {
			assertEquals(-1, p);
		}
	}

	@Test
	public void aPadThatChangesSizeIsBlankAndAsksForANewSignature() {
		for (int i = 0; i < 6; i++) {
			stroke(120 + 60 * i, 110, 150 + 60 * i, 190);
		}
		assertTrue(pad.isSigned());

		// the screen turns: the pad gets another size and starts empty
		pad.layout(0, 0, 300, 600);
		assertFalse(pad.isSigned());
		assertEquals(0, pad.getStrokeCount());
	}

	private static int readInt(byte[] b, int i) {
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
	}
}
