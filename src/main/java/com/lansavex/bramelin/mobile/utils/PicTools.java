package com.lansavex.bramelin.mobile.utils;

/**
 * 图片处理：与主版本共用com.bramelin.mobile.utils.PicTools的静态方法
 */
public class PicTools extends com.bramelin.mobile.utils.PicTools {
}
