package com.bramelin.okhttp.request;

import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 一次请求的执行：在后台线程中请求并解析，onResponse/onError在主线程中回调。
 * HTTP状态非2xx、请求失败或解析抛出异常时回调onError。
 */
public class RequestCall {

	private OtherRequest otherRequest;
	private Call call;

	public RequestCall(OtherRequest otherRequest) {
		this.otherRequest = otherRequest;
	}

	public Call getCall() {
		return call;
	}

	public <T> void execute(final Callback<T> callback) {
		final int id = otherRequest.getId();
		try {
			call = OkHttpUtils.getOkHttpClient().newCall(otherRequest.generateRequest());
		} catch (final RuntimeException e) {
			sendFailResult(null, e, callback, id);
			return;
		}
		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				sendFailResult(call, e, callback, id);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					if (call.isCanceled()) {
						sendFailResult(call, new IOException("Canceled!"), callback, id);
						return;
					}
					if (!response.isSuccessful()) {
						sendFailResult(call, new IOException("request failed, response's code is : " + response.code()),
								callback, id);
						return;
					}
					T result = callback == null ? null : callback.parseNetworkResponse(response, id);
					sendSuccessResult(result, callback, id);
				} catch (Exception e) {
					sendFailResult(call, e, callback, id);
				} finally {
					if (response.body() != null) {
						response.body().close();
					}
				}
			}
		});
	}

	private <T> void sendFailResult(final Call call, final Exception e, final Callback<T> callback, final int id) {
		if (callback == null) {
			return;
		}
		OkHttpUtils.getDelivery().post(new Runnable() {
			@Override
			public void run() {
				callback.onError(call, e, id);
			}
		});
	}

	private <T> void sendSuccessResult(final T result, final Callback<T> callback, final int id) {
		if (callback == null) {
			return;
		}
		OkHttpUtils.getDelivery().post(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(result, id);
			}
		});
	}

	public void cancel() {
		if (call != null) {
			call.cancel();
		}
	}
}
