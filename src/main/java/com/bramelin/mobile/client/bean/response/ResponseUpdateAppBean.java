/*
 * Describes an available app update and page update, filled in by parse from a JSON string. Each
 * short JSON key maps onto exactly one of the eight string fields. The three constants give the
 * values that appUpdateType is expected to hold.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import org.json.JSONObject;

public class ResponseUpdateAppBean extends ResponseBean {

    /**
     * 更新方式：N:不更新; F:强制更新; O:可选更新
     */
    public static final String UPDATE_NONE = "N";
    public static final String UPDATE_FORCE = "F";
    public static final String UPDATE_OPTIONAL = "O";


    //应用更新类型
    public String appUpdateType;

    //应用更新内容
    public String appUpdateContent;

    //最新版本号
    public String appNewVer;

    //应用更新地址
    public String appUpdateURL;

    //应用MD5
    public String appMD5;

    //页面版本号
    public String pageVer;

    //页面地址
    public String pageURL;

    //页面MD5
    public String pageMD5;


    /**
     * Reads each key with optString, so a missing key yields an empty string instead of an
     * exception, and non-string values are converted to text. For example, {"aut":"F"} sets
     * appUpdateType to F and every other field to empty.
     */
    public void parse(String jsonData) {
        try {
            // If jsonData is null or is not a JSON object, this constructor throws and the catch
            // discards the exception. Every field then keeps its earlier value, which is null on a
            // fresh bean.
            JSONObject jb = new JSONObject(jsonData);
            this.appUpdateType = jb.optString("aut");
            this.appUpdateContent = jb.optString("auc");
            this.appNewVer = jb.optString("anv");
            this.appUpdateURL = jb.optString("auu");
            this.appMD5 = jb.optString("am");
            this.pageVer = jb.optString("pv");
            this.pageURL = jb.optString("pu");
            this.pageMD5 = jb.optString("pm");
        } catch (Exception e) {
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
