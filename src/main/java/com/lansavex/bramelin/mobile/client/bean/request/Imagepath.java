/*
 * Plain data holder: listbean collects ImageBean entries, each with a list of strings and three
 * string fields, all public and mutable.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import java.util.ArrayList;
import java.util.List;

public class Imagepath {

	public static class ImageBean {
		public List<String> pm = new ArrayList<String>();
		public String cm;
		public String token;
		public String url;
	}

	public List<ImageBean> listbean = new ArrayList<ImageBean>();
}
