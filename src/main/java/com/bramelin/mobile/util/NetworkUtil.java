package com.bramelin.mobile.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.bramelin.mobile.A;
import com.bramelin.mobile.core.net.ApiException;

/**
 * 网络状态、提示及进度框。
 */
public class NetworkUtil {

	private static ProgressDialog progressDialog;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 提示网络层的已知错误（SERVER_ERR应答错误、FINAL_ERR请求异常、NET_UNAVAILABLE网络不可用或超时）。
	 * 
	 * @return 已提示时为true
	 */
	public static boolean showKnownError(Context context, ApiException ae) {
		String text;
		switch (ae.getCode()) {
		case A.SERVER_ERR:
			text = "服务器应答错误";
			break;
		case A.FINAL_ERR:
			text = "请求失败，请稍后重试";
			break;
		case A.NET_UNAVAILABLE:
			text = "网络连接失败，请检查网络";
			break;
		default:
			return false;
		}
		showToast(context, text);
		return true;
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showProgress(Context context) {
		dismissProgress();
		progressDialog = ProgressDialog.show(context, null, "加载中...");
	}

	public static void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
}
