package com.bramelin.okhttp.builder;

import com.bramelin.okhttp.request.OtherRequest;
import com.bramelin.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 表单POST；加了文件时为multipart/form-data。
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> implements HasParamsable {

	private List<FileInput> files = new ArrayList<FileInput>();

	@Override
	public RequestCall build() {
		RequestBody body;
		if (files.isEmpty()) {
			FormBody.Builder builder = new FormBody.Builder();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (param.getValue() != null) {
						builder.add(param.getKey(), param.getValue());
					}
				}
			}
			body = builder.build();
		} else {
			MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (param.getValue() != null) {
						builder.addFormDataPart(param.getKey(), param.getValue());
					}
				}
			}
			for (FileInput file : files) {
				builder.addFormDataPart(file.key, file.filename,
						RequestBody.create(MediaType.parse("application/octet-stream"), file.file));
			}
			body = builder.build();
		}
		return new OtherRequest(body, null, "POST", url, tag, params, headers, id).build();
	}

	public PostFormBuilder addFile(String name, String filename, File file) {
		files.add(new FileInput(name, filename, file));
		return this;
	}

	@Override
	public PostFormBuilder params(Map<String, String> params) {
		this.params = params;
		return this;
	}

	@Override
	public PostFormBuilder addParams(String key, String val) {
		if (this.params == null) {
			params = new LinkedHashMap<String, String>();
		}
		params.put(key, val);
		return this;
	}

	private static class FileInput {
		String key;
		String filename;
		File file;

		FileInput(String key, String filename, File file) {
			this.key = key;
			this.filename = filename;
			this.file = file;
		}
	}
}
