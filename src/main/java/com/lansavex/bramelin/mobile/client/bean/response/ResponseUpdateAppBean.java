/*
 * Decodes an update-check reply from JSON into app and page update details; parse reads each field
 * by a short key, and the three constants give the codes for the update types.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import org.json.JSONObject;

public class ResponseUpdateAppBean extends ResponseBean {
	
	public static final String UPDATE_NONE    = "N";			//无更新
	public static final String UPDATE_OPTIONAL    = "O";		//可选更新
	public static final String UPDATE_FORCE    = "F";			//强制更新
	
	public String appUpdateType;	//app更新类型
	public String appUpdateContent;	//app更新日志
	public String appNewVer;		//app最新版本
	public String appUpdateURL;		//app更新URL
	public String appMD5;			//app更新包的MD5
	public String pageVer;			//页面版本
	public String pageURL;			//页面更新包URL
	public String pageMD5;			//页面更新包的MD5
	
	public void parse(String jsonData)
	{
		try{
			// If the text is not valid JSON, the constructor throws before any field is set, and
			// the catch swallows it, so every field keeps its earlier value, such as null on a new
			// bean.
			JSONObject jb = new JSONObject(jsonData);
			// optString returns an empty string for a missing key, so an absent aut leaves
			// appUpdateType as "" rather than null.
			appUpdateType = jb.optString("aut");
			appUpdateContent = jb.optString("auc");
			appNewVer = jb.optString("anv");
			appUpdateURL = jb.optString("auu");
			appMD5 = jb.optString("am");
			pageVer = jb.optString("pv");
			pageURL = jb.optString("pu");
			pageMD5 = jb.optString("pm");
		}catch(Exception e)
		{
			
		}
	}

	@Override
    public String toString() {
        return "ResponseUpdateAppBean [appUpdateType=" + appUpdateType
                + ", appUpdateContent=" + appUpdateContent + ", appNewVer="
                + appNewVer + ", appUpdateURL=" + appUpdateURL + ", appMD5="
                + appMD5 + ", pageVer=" + pageVer + ", pageURL=" + pageURL
                + ", pageMD5=" + pageMD5 + "]";
    }
}
