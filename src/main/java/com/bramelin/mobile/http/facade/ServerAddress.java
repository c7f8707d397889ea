package com.bramelin.mobile.http.facade;

import java.net.InetSocketAddress;

/**
 * 服务器地址设置：系统属性 bramelin.server（或环境变量 BRAMELIN_SERVER），
 * 值为 HOST[:HTTP端口[:28003的端口[:28005的端口]]]，把应用用到的全部服务器地址指向该机器。
 * 未设置时使用代码中写定的地址。
 */
public final class ServerAddress {

	public static final String PROPERTY = "bramelin.server";
	public static final String ENV = "BRAMELIN_SERVER";

	private ServerAddress() {
	}

	/** 返回设置的各段，未设置时返回null */
	private static String[] setting() {
		String value = System.getProperty(PROPERTY);
		if (value == null || value.trim().length() == 0) {
			value = System.getenv(ENV);
		}
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim().split(":");
	}

	private static int port(String[] parts, int index, int def) {
		return parts.length > index && parts[index].length() > 0 ? Integer.parseInt(parts[index]) : def;
	}

	/**
	 * 设置存在时把url的协议和主机换成 http://HOST:HTTP端口，路径和参数不变。
	 */
	public static String url(String url) {
		String[] parts = setting();
		if (parts == null || url == null) {
			return url;
		}
		String trimmed = url.trim();
		int scheme = trimmed.indexOf("://");
		if (scheme < 0) {
			return url;
		}
		int path = trimmed.indexOf('/', scheme + 3);
		String rest = path < 0 ? "" : trimmed.substring(path);
		return "http://" + parts[0] + ":" + port(parts, 1, 80) + rest;
	}

	/**
	 * 设置存在时返回该机器的地址，28003、28005 换成设置的端口。
	 */
	public static InetSocketAddress socket(String host, int port) {
		String[] parts = setting();
		if (parts == null) {
			return new InetSocketAddress(host, port);
		}
		if (port == 28003) {
			port = port(parts, 2, port);
		} else if (port == 28005) {
			port = port(parts, 3, port);
		}
		return new InetSocketAddress(parts[0], port);
	}
}
