package com.bramelin.mobile.utils;

import android.graphics.Bitmap;

import com.bramelin.mobile.A;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 位图转单色（1位）BMP文件
 */
public class BitmapConvertor {

	/**
	 * 按PicTools的黑白规则把每个像素写成1位：调色板0为黑，1为白。成功返回true
	 */
	public boolean convertBitmap(Bitmap inputBitmap, String fileName) {
		int width = inputBitmap.getWidth();
		int height = inputBitmap.getHeight();
		// One bit per pixel, each row padded to a multiple of 4 bytes.
		int stride = (width + 31) / 32 * 4;
		ByteBuffer buf = PicTools.bmpHeader(width, height, 1, stride * height, 2);
		buf.putInt(0x000000).putInt(0xFFFFFF);
		int[] row = new int[width];
		byte[] line = new byte[stride];
		for (int y = height - 1; y >= 0; y--) {
			inputBitmap.getPixels(row, 0, width, 0, y, width, 1);
			Arrays.fill(line, (byte) 0);
			for (int x = 0; x < width; x++) {
				if (!PicTools.isBlack(row[x])) {
					line[x >> 3] |= (byte) (0x80 >> (x & 7));
				}
			}
			buf.put(line);
		}
		try {
			PicTools.writeFile(buf.array(), fileName);
			return true;
		} catch (IOException e) {
			A.e("BitmapConvertor-0", e);
			return false;
		}
	}
}
