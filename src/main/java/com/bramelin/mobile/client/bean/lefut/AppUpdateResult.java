/*
 * The three constants give the values 0, 1 and 2 for updateType; updateUrl is a plain string.
 */
package com.bramelin.mobile.client.bean.lefut;

public class AppUpdateResult {
	
	/**
     * 更新标记:0不更新 1 更新非强制 2 强制
     */
	public static final int UPDATE_NONE = 0;
	public static final int UPDATE_OPTIONAL = 1;
	public static final int UPDATE_FORCE = 2;
	
	public int updateType;
	
	/**
     * 客户端安装包下载地址
     */
	public String updateUrl;

}
