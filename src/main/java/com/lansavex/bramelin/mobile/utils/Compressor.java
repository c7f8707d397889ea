/*
 * Converts between bitmaps and two-dimensional byte grids, indexed [row][column], in which a
 * nonzero cell marks ink. img2Byte thresholds a bitmap into a grid, crops it to the bounding box
 * of the ink and scales it down through sizeCompress. writeBytesToPng and writeBytesToBmp render a
 * grid back as black ink on white. Grids must be non-empty and rectangular, since the first row's
 * length sets the width.
 */
package com.lansavex.bramelin.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansavex.bramelin.mobile.MeA;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;

public class Compressor {
    /**
     * Max Pixels permitted.
     */
    public static final int MAX_PIX = 12800;

    /**
     * Writes the PNG to the stream if one is given and returns PNG bytes, or null if compression
     * or closing throws.
     */
    public static byte[] writeBytesToPng(byte[][] imgData, FileOutputStream img) {
	byte[] bitmapByte = null;
	int height = imgData.length;
	int len = imgData[0].length;
	Bitmap bitmap = Bitmap.createBitmap(imgData[0].length, imgData.length, Bitmap.Config.ARGB_8888);
	for (int i = 0; i < height; i++) {
	    for (int j = 0; j < len; j++) {
		if (imgData[i][j] != 0) {
		    bitmap.setPixel(j, i, Color.BLACK);
		} else {
		    bitmap.setPixel(j, i, Color.WHITE);
		}
	    }
	}
	// save Bitmap
	try {
	    if (img != null) {
		bitmap.compress(Bitmap.CompressFormat.PNG, 90, img);
		// The stream is closed here, so the caller must not write to it again.
		img.close();
	    }

	    // transform
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    bitmapByte = baos.toByteArray();
	} catch (Exception e) {
	    MeA.e("Compressor-0", e);
	}
	return bitmapByte;
    }

    /**
     * Fills an int pixel array rather than calling setPixel per cell, then saves the bitmap via
     * PicTools.saveBmp; failures are only logged.
     */
    public static void writeBytesToBmp(byte[][] imgData, String filePath) {
	int height = imgData.length;
	int len = imgData[0].length;
	Bitmap bitmap = Bitmap.createBitmap(imgData[0].length, imgData.length, Bitmap.Config.ARGB_8888);
	// write pixels into the Bitmap.
	int w = bitmap.getWidth();
	int h = bitmap.getHeight();
	int[] pixels = new int[w * h];
	for (int i = 0; i < height; i++) {
	    for (int j = 0; j < len; j++) {
		int index = i * w + j;
		if (imgData[i][j] != 0) {
		    pixels[index] = 0xFF000000;
		} else {
		    // OR with 0xff forces each channel to 255, so zero cells become opaque white and
		    // nonzero cells opaque black.
		    int r = (((pixels[index] >> 16) & 0xff )| 0xff );
		    int g = (((pixels[index] >> 8) & 0xff) | 0xff);
		    int b = ( (pixels[index] & 0xff) | 0xff );
		    pixels[index] = 0xFF000000 | (r << 16) | (g << 8) | (b);
		}
	    }
	}
	// Stride w matches the row-major index i*w+j used above.
	bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	// save Bitmap
	try {
	    PicTools.saveBmp(bitmap, filePath);
	} catch (Exception e) {
	    MeA.e("Compressor-0", e);
	}
    }


    public static byte[][] img2Byte(Bitmap image) {
	int[] dims = new int[2];
	int width = image.getWidth();
	int height = image.getHeight();
	int wEnd = 0, hEnd = 0;
	// Begin bounds start past the image and end bounds start at 0, so the first ink pixel sets all
	// four.
	int wBegin = width;
	int hBegin = height;
	dims[0] = height;
	dims[1] = width;
	byte[][] imgData = (byte[][]) Array.newInstance(byte.class, dims);
	for (int i = 0; i < height; i++) {
	    for (int j = 0; j < width; j++) {
		int pixel = image.getPixel(j, i);
		// -1 is opaque white and 0 fully transparent; any other colour, including grey, counts as
		// ink.
		if ((pixel != -1) && (pixel != 0)) {
		    imgData[i][j] = (byte) 1;
		    if (wBegin > j) {
			wBegin = j;
		    }
		    if (hBegin > i) {
			hBegin = i;
		    }
		    if (wEnd < j) {
			wEnd = j;
		    }
		    if (hEnd < i) {
			hEnd = i;
		    }
		}
	    }
	}
	int[] netDims = new int[2];
	// With no ink, the whole picture is kept.
	if (hEnd < hBegin) {
	    wBegin = 0;
	    hBegin = 0;
	    wEnd = width - 1;
	    hEnd = height - 1;
	}
	// Bounds are inclusive, hence the +1 below: ink in columns 3 to 7 gives width 5.
	int netWidth = wEnd - wBegin;
	int netHeight = hEnd - hBegin;
	netDims[0] = netHeight + 1;
	netDims[1] = netWidth + 1;
	byte[][] netImage = (byte[][]) Array.newInstance(byte.class, netDims);
	for (int i = 0; i < height; i++) {
	    for (int j = 0; j < width; j++) {
		if (i >= hBegin && j >= wBegin && i <= hEnd && j <= wEnd) {
		    netImage[i - hBegin][j - wBegin] = imgData[i][j];
		}
	    }
	}
	byte[][] realImage = sizeCompress(netImage);
	return realImage;
    }


    public static byte[][] sizeCompress(byte[][] imageData) {
	int[] dims = new int[2];
	int height = imageData.length;
	int width = imageData[0].length;
	// Scales down so height*width is about MAX_PIX: 200x256 gives sqrt(12800/51200)=0.5, output
	// 101x129; a smaller image keeps its size.
	double ratio = Math.min(1.0, getNearestMulti(height, width, MAX_PIX));
	// The +1 leaves room for index (int)(i*ratio), even when the ratio is 1.
	int realHeight = (int) (height * ratio) + 1;
	dims[0] = realHeight;
	int realWidth = (int) (width * ratio) + 1;
	dims[1] = realWidth;
	byte[][] realImgData = (byte[][]) Array.newInstance(byte.class, dims);
	for (int i = 0; i < height; i++) {
	    for (int j = 0; j < width; j++) {
		if (imageData[i][j] == 1) {
		    int hLocation = (int) (i * ratio);
		    int wLocation = (int) (j * ratio);
		    if (hLocation < realHeight && wLocation < realWidth) {
			// Several source cells can land on one target, which is set if any of them is 1; ratio
			// never exceeds 1, so no gaps appear.
			realImgData[hLocation][wLocation] = 1;
		    }
		}
	    }
	}
	return realImgData;
    }

    public static double getNearestMulti(int multiA, int multiB, int constrain) {
	int realProduct = multiA * multiB;
	// Adding 0.0 forces floating-point division; integer division would give 0 for any image
	// larger than constrain.
	double ratio = (constrain + 0.0) / realProduct;
	return Math.sqrt(ratio);
    }
}
