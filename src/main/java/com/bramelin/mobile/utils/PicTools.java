package com.bramelin.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bramelin.mobile.A;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 图片处理：黑白转换、保存BMP、按尺寸读取、按大小压缩保存
 */
public class PicTools {

	/**
	 * 灰度低于此值的不透明像素算作黑色
	 */
	private static final int GRAY_THRESHOLD = 128;

	/**
	 * 转为黑白图。Transparent pixels and pixels of gray 128 or more turn white (-1), all others
	 * black, so Compressor.img2Byte sees only the strokes as ink.
	 */
	public static Bitmap convertToBlackWhite(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = isBlack(pixels[i]) ? Color.BLACK : Color.WHITE;
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	static boolean isBlack(int color) {
		if (Color.alpha(color) < 128) {
			return false;
		}
		int gray = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		return gray < GRAY_THRESHOLD;
	}

	/**
	 * 保存为24位BMP文件
	 */
	public static void saveBmp(Bitmap bitmap, String filePath) throws IOException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each row is padded to a multiple of 4 bytes.
		int stride = (width * 3 + 3) / 4 * 4;
		ByteBuffer buf = bmpHeader(width, height, 24, stride * height, 0);
		int[] row = new int[width];
		// BMP stores the bottom row first.
		for (int y = height - 1; y >= 0; y--) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				buf.put((byte) Color.blue(row[x])).put((byte) Color.green(row[x])).put((byte) Color.red(row[x]));
			}
			for (int i = width * 3; i < stride; i++) {
				buf.put((byte) 0);
			}
		}
		writeFile(buf.array(), filePath);
	}

	/**
	 * BMP文件头与信息头（54字节）加上colors个调色板项，其后留出像素数据的空间
	 */
	static ByteBuffer bmpHeader(int width, int height, int bitCount, int imageSize, int colors) {
		int offset = 54 + colors * 4;
		ByteBuffer buf = ByteBuffer.allocate(offset + imageSize).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) 'B').put((byte) 'M').putInt(offset + imageSize).putInt(0).putInt(offset);
		buf.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) bitCount);
		buf.putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(colors).putInt(0);
		return buf;
	}

	static void writeFile(byte[] data, String filePath) throws IOException {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 按尺寸读取图片：采样率逐次加倍，直到宽不超过maxWidth、高不超过maxHeight
	 */
	public static Bitmap compressImgResize(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sampleSize = 1;
		while (opts.outWidth / sampleSize > maxWidth || opts.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 按大小压缩保存为JPEG：从quality开始，每次降10，直到不超过maxSizeKb（质量最低10）
	 */
	public static void compressBmpToFile(Bitmap bmp, int quality, int maxSizeKb, String filePath) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.size() / 1024 > maxSizeKb && quality > 10) {
			quality -= 10;
			baos.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		try {
			writeFile(baos.toByteArray(), filePath);
		} catch (IOException e) {
			A.e("PicTools-compressBmpToFile", e);
		}
	}
}
