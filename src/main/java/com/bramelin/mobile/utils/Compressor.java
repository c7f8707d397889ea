/*
 * Converts pictures to grids of 0/1 bytes and back. img2Byte marks each pixel that is neither
 * opaque white nor fully transparent, crops the grid to the box around the marked pixels and hands
 * it to sizeCompress. sizeCompress scales it down to about MAX_PIX cells while keeping the aspect
 * ratio. writeBytesToPng and writeBytesToBmp draw a grid back as black on white. Grids are indexed
 * [row][column], so length is the height.
 */
package com.bramelin.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bramelin.mobile.A;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;

/**
 * 对图片内容进行处理（压缩，像素点转换为byte数组，byte数组转换为图片）。
 */
public class Compressor {
	// 设置图片最大像素点
	public static final int MAX_PIX = 12800;

	/**
	 * 将像素数组转换为PNG图片，写入文件流（如有）并返回字节数组
	 * 
	 * @param imgData
	 *            图片像素数组
	 * @param img
	 *            文件输出流，可为null
	 * @return PNG字节数组，出错时返回null
	 */
	public static byte[] writeBytesToPng(byte[][] imgData, FileOutputStream img) {
		byte[] bitmapByte = null;
		int height = imgData.length;
		int len = imgData[0].length;
		// Width comes from the first row and height from the row count; the grid needs at least
		// one row, and each row at least as many bytes as the first.
		Bitmap bitmap = Bitmap.createBitmap(imgData[0].length, imgData.length,
				Bitmap.Config.ARGB_8888);
		for (int i = 0; i < height; i++)
			for (int j = 0; j < len; j++) {
				if (imgData[i][j] != 0)
					bitmap.setPixel(j, i, Color.BLACK);
				else
					bitmap.setPixel(j, i, Color.WHITE);
			}
		try {
			// The stream gets a copy only when one is passed, and it is closed here, so the caller
			// must not write to it afterwards.
			if (img != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, img);
				img.close();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bitmapByte = baos.toByteArray();
		} catch (Exception e) {
            // Failures are logged, not thrown, and bitmapByte stays null, including when the file
            // write fails before the byte copy.
            A.e("Compressor-0", e);
		}
		return bitmapByte;
	}

	/**
	 * 将像素点数组保存为黑白BMP图片
	 * 
	 * @param imgData
	 *            二维像素点数组
	 * @param filePath
	 *            保存指定路径
	 */
	public static void writeBytesToBmp(byte[][] imgData, String filePath) {
		int height = imgData.length;
		int len = imgData[0].length;
		Bitmap bitmap = Bitmap.createBitmap(imgData[0].length, imgData.length,
				Bitmap.Config.ARGB_8888);

		// 得到与图像相关的宽高
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// 定义一数组，存放bitmap的色彩值
		int[] pixels = new int[w * h];
		for (int i = 0; i < height; i++)
			for (int j = 0; j < len; j++) {
				int index = i * w + j;
				if (imgData[i][j] != 0)
					pixels[index] = Color.BLACK;
				else {
					int R, G, B, A;
					A = 0xFF;
					// & binds tighter than |, so each channel is ORed with 0xFF and becomes 255:
					// every zero cell turns opaque white, 0xFFFFFFFF.
					R = 0xFF & (pixels[index] >> 16) | 0xFF;
					G = 0xFF & (pixels[index] >> 8) | 0xFF;
					B = 0xFF & pixels[index] | 0xFF;

					// 计算新的像素颜色值
					pixels[index] = (A << 24) | (R << 16) | (G << 8) | B;
				}
			}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		try {
			PicTools.saveBmp(bitmap, filePath);
		} catch (Exception e) {
            com.bramelin.mobile.A.e("Compressor-0", e);
		}
	}

	/**
	 * 将图片转换成像素点二维数组，并且压缩处理。
	 * 
	 * @param image
	 *            需要压缩的图片
	 * @return 像素点二维数组
	 */
	public static byte[][] img2Byte(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();

		// 有效区域边界
		int realBeginW = width, realBeginH = height, realEndW = 0, realEndH = 0;
		byte[][] imgData = (byte[][]) Array.newInstance(byte.class, height, width);
		int pixel = 0;
		for (int k = 0; k < height; k++)
			for (int j = 0; j < width; j++) {
				pixel = image.getPixel(j, k);
				// -1 is opaque white 0xFFFFFFFF and 0 is fully transparent; only these become 0,
				// so near-white or half-transparent pixels count as marked.
				if (pixel == -1 || pixel == 0)
					imgData[k][j] = 0;
				else {
					imgData[k][j] = 1;
					// Tracks the box around marked pixels: marks only at (x 3, y 5) and (x 10, y
					// 8) give columns 3..10 and rows 5..8.
					if (realBeginW > j)
						realBeginW = j;
					if (realBeginH > k)
						realBeginH = k;
					if (realEndW < j)
						realEndW = j;
					if (realEndH < k)
						realEndH = k;
				}
			}
		// With no marked pixel, realEndH stays 0 below realBeginH = height, so the whole image is
		// kept instead of an empty crop.
		if (realEndH < realBeginH) {
			// 无有效像素时保留整幅图片
			realBeginW = 0;
			realBeginH = 0;
			realEndW = width - 1;
			realEndH = height - 1;
		}
		// 截取有效图片
		byte[][] netImage = (byte[][]) Array.newInstance(byte.class, realEndH - realBeginH + 1,
				realEndW - realBeginW + 1);
		for (int k = 0; k < height; k++)
			for (int i = 0; i < width; i++) {
				if (k >= realBeginH && i >= realBeginW && k <= realEndH
						&& i <= realEndW) {
					netImage[k - realBeginH][i - realBeginW] = imgData[k][i];
				}
			}

		// 按比例压缩尺寸
		byte[][] realImage = sizeCompress(netImage);
		return realImage;
	}

	/**
	 * 对图片进行宽高的压缩
	 * 
	 * @param imageData
	 *            图片像素点二维数组
	 * @return 压缩后的二维数组
	 */
	public static byte[][] sizeCompress(byte[][] imageData) {
		// 原图片宽度和高度
		int height = imageData.length;
		int width = imageData[0].length;
		// 新图片宽度和高度
		double ratio = Math.min(1.0, getNearestMulti(height, width, MAX_PIX));
		// Example: a 200 x 160 grid has 32000 cells, so ratio is sqrt(12800 / 32000) ≈ 0.632,
		// giving 127 x 102. The + 1 keeps every scaled index in range, and a grid already under
		// MAX_PIX keeps ratio 1 and gains an empty last row and column.
		int realHeight = (int) (height * ratio) + 1, realWidth = (int) (width * ratio) + 1;
		byte[][] realImgData = (byte[][]) Array.newInstance(byte.class, realHeight, realWidth);
		for (int k = 0; k < height; k++)
			for (int i = 0; i < width; i++) {
				// Several source cells can fall on one target cell; the target is 1 if any of them
				// is 1.
				if (imageData[k][i] == 1) {
					int hLocation = (int) (k * ratio);
					int wLocation = (int) (i * ratio);
					if (hLocation < realHeight && wLocation < realWidth)
						realImgData[hLocation][wLocation] = 1;
				}
			}
		return realImgData;
	}

	/**
	 * 求一个以同等比例压缩图片，使压缩后的结果，最多值和constrain相差不大
	 */
	public static double getNearestMulti(int multiA, int multiB, int constrain) {
		int realProduct = multiA * multiB;
		// Scaling both sides by the square root keeps the aspect ratio while multiplying the area
		// by constrain / product.
		double ratio = (constrain + 0.0) / realProduct;
		return Math.sqrt(ratio);
	}

}
