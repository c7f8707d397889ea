package com.bramelin.mobile.http.facade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
 * 应答数据处理工具。
 */
public class LefuTUtils {

	protected LefuTUtils() {
	}

	/**
	 * 金额格式化为两位小数（如"12.5"为"12.50"）；不是数字时原样返回。
	 */
	public static String formatAmount(String amount) {
		try {
			return new BigDecimal(amount.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (RuntimeException e) {
			return amount;
		}
	}

	/**
	 * 读出输入流的全部字节；读取出错时返回null。
	 */
	public static byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
