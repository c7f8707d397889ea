/*
 * Holds an app and page update check response, adding update fields to the success and error
 * fields shared through BaseResponseBean. appUpdateType is meant to be compared with the three
 * constants below.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class AppUpdate extends BaseResponseBean{

	/** 更新方式: N不需要更新，O：可选更新，F：强制更新 */
	public String appUpdateType;
	/** app安装包MD5 */
	public String appMD5;
	/** 最新的版本号 */
	public String appNewVer;
	/** 更新内容 */
	public String appUpdateContent;
	/** App的更新地址 */
	public String appUpdateURL;
	/** 页面md5 */
	public String pageMD5;
	/** 页面版本号 */
	public String pageVer;
	/** 页面更新地址 */
	public String pageURL;

	/** 不需要更新 */
	public final static String UPDATE_NONE = "N";
	/** 可选更新 */
	public final static String UPDATE_OPTIONAL = "O";
	/** 强制更新 */
	public final static String UPDATE_FORCE = "F";

	@Override
	public String toString() {
		// Prints all eight update fields in declaration order; the inherited success and error
		// fields are left out, and unset fields print as null.
		return "AppUpdate [appUpdateType=" + appUpdateType + ", appMD5="
				+ appMD5 + ", appNewVer=" + appNewVer + ", appUpdateContent="
				+ appUpdateContent + ", appUpdateURL=" + appUpdateURL
				+ ", pageMD5=" + pageMD5 + ", pageVer=" + pageVer
				+ ", pageURL=" + pageURL + "]";
	}
	
}
