package com.bramelin.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.bramelin.okhttp.builder.GetBuilder;
import com.bramelin.okhttp.builder.PostFormBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * OkHttp请求入口：OkHttpUtils.post()/get() 构造请求，build().execute(callback) 异步执行，
 * 回调在主线程中进行。
 */
public class OkHttpUtils {

	private static OkHttpClient mOkHttpClient;
	private static Handler mDelivery;

	protected OkHttpUtils() {
	}

	public static synchronized OkHttpClient getOkHttpClient() {
		if (mOkHttpClient == null) {
			mOkHttpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
		}
		return mOkHttpClient;
	}

	/**
	 * 主线程的Handler，用于回调。
	 */
	public static synchronized Handler getDelivery() {
		if (mDelivery == null) {
			mDelivery = new Handler(Looper.getMainLooper());
		}
		return mDelivery;
	}

	public static GetBuilder get() {
		return new GetBuilder();
	}

	public static PostFormBuilder post() {
		return new PostFormBuilder();
	}
}
