/*
 * Holds the server's version-check reply: update type, new app version, notes, download URL and
 * MD5, plus a separate page version, URL and MD5, and a key.
 */
package com.bramelin.okhttp.responseBean;

/**
 * 版本更新信息
 */
public class AppUpdate extends BaseResponseBean {

    /**
     * These are the values of appUpdateType and are compared as strings.
     */
    public static final String UPDATE_NONE = "N";
    public static final String UPDATE_FORCE = "F";
    public static final String UPDATE_OPTIONAL = "O";

    /**
     * F 强制更新, N,无更新, O,可选更新
     */
    public String appUpdateType;
    public String appMD5;
    public String appNewVer;
    public String appUpdateContent;
    public String appUpdateURL;

    public String pageMD5;
    public String pageVer;
    public String pageURL;

    public String key;

    /**
     * key is left out of this output.
     */
    @Override
    public String toString() {
        return "AppUpdate [appUpdateType=" + appUpdateType + ", appMD5=" + appMD5 + ", appNewVer=" + appNewVer
                + ", appUpdateContent=" + appUpdateContent + ", appUpdateURL=" + appUpdateURL + ", pageMD5=" + pageMD5
                + ", pageVer=" + pageVer + ", pageURL=" + pageURL + "]";
    }

}
