/*
 * Abstract listener receiving a result code and the device id table that QposCallBack forwards
 * from onQposIdResult.
 */
package com.lansavex.bramelin.mobile.qpos;

import java.util.Hashtable;

/**
 * 获取 qpos 设备 信息
 * ***/
public abstract class QposGetDeiceInfoCallback {

    public abstract void callback(int result,Hashtable<String, String> hashtable);
}
