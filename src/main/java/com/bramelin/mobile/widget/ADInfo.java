package com.bramelin.mobile.widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 轮播广告：图片地址、广告标识、点击链接与曝光地址
 */
public class ADInfo implements Serializable {

	private String id; // 服务器返回的token
	private String url; // 图片地址
	private String ggURL; // 广告链接
	private List<String> listpm = new ArrayList<String>(); // 曝光接口

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getGgURL() {
		return ggURL;
	}

	public void setGgURL(String ggURL) {
		this.ggURL = ggURL;
	}

	public List<String> getListpm() {
		return listpm;
	}
}
