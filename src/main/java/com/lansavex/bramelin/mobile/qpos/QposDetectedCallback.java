/*
 * Abstract listener that QposCallBack calls with RESULTOK when the SDK reports no device detected.
 */
package com.lansavex.bramelin.mobile.qpos;

public abstract class QposDetectedCallback {
    public abstract void callback(int result);
}
