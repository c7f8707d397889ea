/*
 * Abstract listener QposCallBack calls with RESULTOK when the SDK reports a device connected.
 */
package com.lansavex.bramelin.mobile.qpos;

public  abstract class  QposConnectedCallback {

    /****
     * @param result 1 成功
     * ***/
    public abstract  void callback(int result);


}
