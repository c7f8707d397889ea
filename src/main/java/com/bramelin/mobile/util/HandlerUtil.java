package com.bramelin.mobile.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bramelin.mobile.core.net.ApiException;

/**
 * Handler消息及接口错误处理。
 */
public class HandlerUtil {

	public static void sendMessage(Handler handler, int what, Object obj) {
		Message msg = handler.obtainMessage(what, obj);
		handler.sendMessage(msg);
	}

	public static void sendMessage(Handler handler, int what, int arg1, Object obj) {
		Message msg = handler.obtainMessage(what, arg1, 0, obj);
		handler.sendMessage(msg);
	}

	/**
	 * 服务器返回的业务错误：提示其错误码对应的信息，没有时提示通用信息。
	 */
	public static void handleApiError(Context context, ApiException ae) {
		if (!NetworkUtil.showKnownError(context, ae)) {
			NetworkUtil.showToast(context, "服务器返回错误：" + ae.getMessage());
		}
	}
}
