/*
 * Abstract listener receiving RESULTOK, the SDK's success flag and its result table, forwarded
 * from QposCallBack.onSetParamsResult.
 */
package com.lansavex.bramelin.mobile.qpos;

import java.util.Hashtable;

/**
 * 设置参数回调
 * **/
public abstract  class SetParamsResultCallback {

    public abstract  void callback(int result,boolean isSuccess ,Hashtable<String ,Object> hashtable);
}
