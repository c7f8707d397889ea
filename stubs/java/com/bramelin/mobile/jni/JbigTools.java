package com.bramelin.mobile.jni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's native JBIG library (libjbig, reached through JNI), which is not here
 * and which no served package provides. It keeps the one call the signature screens make,
 * bmp2jbg, and really compresses: it reads the 1-bit BMP that BitmapConvertor writes and writes a
 * file that starts with a JBIG header (BIH, 20 bytes: DL=0, D=0, P=1, 0, XD, YD, L0=YD, MX=0,
 * MY=0, order 0, options 0; big endian) followed by the image rows, 1 bit a pixel, 1 = black,
 * rows padded to whole bytes, zlib-deflated in place of JBIG's arithmetic coding. The replacement
 * server reads the same format back.
 */
public class JbigTools {

	/** 成功 */
	private static final int OK = 0;
	/** 读取BMP失败 */
	private static final int ERR_READ = -1;
	/** 不是单色BMP */
	private static final int ERR_FORMAT = -2;
	/** 写入JBG失败 */
	private static final int ERR_WRITE = -3;

	/**
	 * 单色BMP压缩为JBG，返回0表示成功
	 */
	public static int bmp2jbg(String bmpPath, String jbgPath) {
		byte[] bmp;
		try {
			bmp = readFile(bmpPath);
		} catch (IOException e) {
			return ERR_READ;
		}
		if (bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M' || le16(bmp, 28) != 1) {
			return ERR_FORMAT;
		}
		int offset = le32(bmp, 10);
		int width = le32(bmp, 18);
		int height = le32(bmp, 22);
		// A positive height stores the rows bottom-up.
		boolean bottomUp = height > 0;
		height = Math.abs(height);
		int headerSize = le32(bmp, 14);
		// Palette entries are B, G, R, 0; the entry whose colour is dark is black.
		int palette = 14 + headerSize;
		boolean zeroIsBlack = luminance(bmp, palette) < luminance(bmp, palette + 4);
		int srcStride = ((width + 31) / 32) * 4;
		int dstStride = (width + 7) / 8;
		if (width <= 0 || offset + (long) srcStride * height > bmp.length) {
			return ERR_FORMAT;
		}
		byte[] rows = new byte[dstStride * height];
		for (int y = 0; y < height; y++) {
			int src = offset + srcStride * (bottomUp ? height - 1 - y : y);
			for (int i = 0; i < dstStride; i++) {
				int b = bmp[src + i] & 0xFF;
				rows[y * dstStride + i] = (byte) (zeroIsBlack ? ~b : b);
			}
			// Bits past the width are padding and stay 0.
			int spare = dstStride * 8 - width;
			if (spare > 0) {
				rows[y * dstStride + dstStride - 1] &= (byte) (0xFF << spare);
			}
		}
		try {
			OutputStream out = new FileOutputStream(jbgPath);
			try {
				out.write(new byte[] { 0, 0, 1, 0 });
				writeBe32(out, width);
				writeBe32(out, height);
				writeBe32(out, height);
				out.write(new byte[] { 0, 0, 0, 0 });
				DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
				z.write(rows);
				z.finish();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			new File(jbgPath).delete();
			return ERR_WRITE;
		}
		return OK;
	}

	private static int luminance(byte[] b, int i) {
		return (b[i] & 0xFF) + (b[i + 1] & 0xFF) + (b[i + 2] & 0xFF);
	}

	private static int le16(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
	}

	private static int le32(byte[] b, int i) {
		return le16(b, i) | le16(b, i + 2) << 16;
	}

	private static void writeBe32(OutputStream out, int v) throws IOException {
		out.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			return buf.toByteArray();
		} finally {
			in.close();
		}
	}
}
