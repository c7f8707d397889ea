/*
 * Holds a growable list of image entries, each carrying a string list pm plus cm, url and token
 * strings.
 */
package com.bramelin.mobile.client.bean.request;

import java.util.ArrayList;
import java.util.List;

public class Imagepath {

	public List<ImageBean> listbean = new ArrayList<ImageBean>();
	
	public static class ImageBean {
		public List<String> pm = new ArrayList<String>();
		public String cm;
		public String url;
		public String token;
	}
	
}
