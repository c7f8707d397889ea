/*
 * Plain data holder with three public string fields and no behavior.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public class PackageResult {
    public String pageType;

    public String pageVer;

    public String url;
}
