package com.bramelin.mobile.http.facade;

import com.bramelin.mobile.A;
import com.lansavex.bramelin.mobile.http.facade.WSError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP请求调用：表单POST及GET，返回应答内容。
 * <p>
 * 登录密钥为字符串时放在请求头loginKey中（空串或null时不发送），为Map时其各项作为请求头；
 * clientType作为User-Agent。网络失败抛WSError(A.NET_UNAVAILABLE, "514")，HTTP状态非200抛WSError(A.SERVER_ERR, 状态码)。
 */
public class Caller {

	private static final int TIMEOUT = 30000;
	private static final String CHARSET = "UTF-8";

	protected Caller() {
	}

	/**
	 * 表单POST，返回应答文本。
	 * 
	 * @param loginKey
	 *            登录密钥（String）或请求头（Map&lt;String, String&gt;），可为null
	 */
	public static String doPost1(Map<String, String> params, Object loginKey, String url) throws WSError {
		return readResponse(request("POST", params, loginKey, null, url));
	}

	/**
	 * 表单POST，返回应答文本。
	 * 
	 * @param clientType
	 *            客户端类型，作为User-Agent
	 */
	public static String doPost1(Map<String, String> params, String loginKey, String clientType, String url)
			throws WSError {
		return readResponse(request("POST", params, loginKey, clientType, url));
	}

	/**
	 * 表单POST，返回应答的输入流。
	 */
	public static InputStream doPost2(Map<String, String> params, String loginKey, String clientType, String url)
			throws WSError {
		return request("POST", params, loginKey, clientType, url);
	}

	/**
	 * GET，返回应答文本。
	 */
	public static String doGet1(String loginKey, String url) throws WSError {
		return readResponse(request("GET", null, loginKey, null, url));
	}

	/**
	 * 读出输入流的全部内容（UTF-8）；读取出错时返回已读到的内容。
	 */
	public static String convertStreamToString(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyAndClose(is, out);
		} catch (IOException e) {
			// 返回已读到的部分
		}
		try {
			return out.toString(CHARSET);
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	/**
	 * 读出应答的全部内容（UTF-8）；连接中途断开时作为网络错误抛出，不返回半截应答。
	 */
	private static String readResponse(InputStream is) throws WSError {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyAndClose(is, out);
			return out.toString(CHARSET);
		} catch (IOException e) {
			throw new WSError(A.NET_UNAVAILABLE, "514");
		}
	}

	/** 把输入流读完写入out，最后关闭输入流。 */
	private static void copyAndClose(InputStream is, ByteArrayOutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static InputStream request(String method, Map<String, String> params, Object loginKey, String clientType,
			String url) throws WSError {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerAddress.url(url).replace(" ", "%20"))
					.openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (loginKey instanceof Map) {
				for (Map.Entry<String, String> header : ((Map<String, String>) loginKey).entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			} else if (loginKey != null && !"".equals(loginKey)) {
				conn.setRequestProperty("loginKey", loginKey.toString());
			}
			if (clientType != null) {
				conn.setRequestProperty("User-Agent", clientType);
			}
			if ("POST".equals(method)) {
				byte[] body = encodeParams(params).getBytes(CHARSET);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new WSError(A.SERVER_ERR, String.valueOf(code));
			}
			return conn.getInputStream();
		} catch (IOException e) {
			throw new WSError(A.NET_UNAVAILABLE, "514");
		}
	}

	private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(param.getValue(), CHARSET));
			}
		}
		return sb.toString();
	}
}
