package com.lansavex.bramelin.mobile;

/**
 * Activity管理：两个版本共用同一个界面栈（com.bramelin.mobile.AppManager）
 */
public class AppManager extends com.bramelin.mobile.AppManager {
}
