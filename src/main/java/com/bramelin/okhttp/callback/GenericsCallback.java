/*
 * Reads an OkHttp response body as text. Unless the subclass fixes T to String, it hands that text
 * to the injected IGenericsSerializator, passing the class taken from the subclass's generic
 * superclass.
 */
package com.bramelin.okhttp.callback;

import com.bramelin.mobile.AppLog;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import okhttp3.Response;

public abstract class GenericsCallback<T> extends Callback<T> {
	IGenericsSerializator mGenericsSerializator;

	public GenericsCallback(IGenericsSerializator serializator) {
		this.mGenericsSerializator = serializator;
	}

	@Override
	public T parseNetworkResponse(Response response, int id) throws IOException {
		// string() consumes the body, so it is read once here and reused below.
		String string = response.body().string();
		T bean = (T)string;
		AppLog.error("parseNetworkResponse Json-response---" + response);
		// Needs a subclass naming a plain class, e.g. new GenericsCallback<LoginBean>(s){}; a
		// parameterized T is not a Class and this cast throws.
		Class<T> entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		if (entityClass != String.class) {
			bean = mGenericsSerializator.transform(string, entityClass);
			AppLog.info("parse bean data" + bean);
		}
		return bean;
	}
}
