package com.bramelin.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.ui.UILogin;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

/**
 * 页面公共处理：向 Handler 发消息、生成 EventBus 消息、服务器业务错误的处理、收起软键盘
 */
public class UIHelper {

	public static void sendMsgToHandler(Handler handler, int what) {
		if (handler == null) return; // 页面已销毁（onDestroy 置空），迟到的结果不再投递
		handler.sendMessage(obtainMsg(what));
	}

	public static void sendMsgToHandler(Handler handler, int what, Object obj) {
		if (handler == null) return;
		handler.sendMessage(obtainMsg(what, obj));
	}

	public static void sendMsgToHandler(Handler handler, int what, int arg1) {
		if (handler == null) return;
		Message msg = obtainMsg(what);
		msg.arg1 = arg1;
		handler.sendMessage(msg);
	}

	public static void sendMsgToHandler(Handler handler, int what, int arg1, Object obj) {
		if (handler == null) return;
		Message msg = obtainMsg(what, obj);
		msg.arg1 = arg1;
		handler.sendMessage(msg);
	}

	public static void sendMsgToHandler(Handler handler, int what, int arg1, int arg2) {
		if (handler == null) return;
		Message msg = obtainMsg(what);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		handler.sendMessage(msg);
	}

	public static void sendMsgToHandler(Handler handler, int what, int arg1, long delayMillis) {
		if (handler == null) return;
		Message msg = obtainMsg(what);
		msg.arg1 = arg1;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	public static Message obtainMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		return msg;
	}

	public static Message obtainMsg(int what, Object obj) {
		Message msg = obtainMsg(what);
		msg.obj = obj;
		return msg;
	}

	/**
	 * 服务器返回的业务错误（错误码在 err.getMessage() 中）：登录失效（23、E0、1123）时回到登录页，
	 * 其它错误按 AppContext 的错误码表提示
	 */
	public static void commErrProcess(Activity activity, WSError err) {
		String code = err.getMessage();
		if ("23".equals(code) || "E0".equals(code) || "1123".equals(code)) {
			Tools.showToast(activity, activity.getString(R.string.utils_session_end));
			AppContext.logout(activity);
			activity.startActivity(new Intent(activity, UILogin.class));
			AppManager.getInstance().exit();
		} else {
			Tools.showToast(activity, AppContext.msgCodeMap.getByCode(code, CodeType.LT));
		}
	}

	public static void hideInputMethod(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
