package com.bramelin.mobile.client.message;

import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 报文MAC用的MD5计算。
 */
public class Md5 {

	protected Md5() {
	}

	/**
	 * 字符串（UTF-8）的MD5，16字节。
	 */
	public static byte[] getMd5Bytes(String src) {
		try {
			return MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 字符串的MD5，32位大写十六进制。
	 */
	public static String getMd5Str(String src) {
		return ISO8583Utile.bytesToHexString(getMd5Bytes(src));
	}

	/**
	 * 未登录报文及:28005报文的MAC密钥：时间戳字符串的MD5（32位大写十六进制）。
	 */
	public static String getTimeKey(String time) {
		return getMd5Str(time);
	}
}
