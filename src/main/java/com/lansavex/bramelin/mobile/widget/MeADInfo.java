package com.lansavex.bramelin.mobile.widget;

import com.bramelin.mobile.widget.ADInfo;

/**
 * 轮播广告：与主版本的ADInfo相同
 */
public class MeADInfo extends ADInfo {
}
