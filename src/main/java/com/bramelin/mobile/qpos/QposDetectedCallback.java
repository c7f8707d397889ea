/*
 * An abstract receiver that QposCallBack calls with RESULTOK when no device is detected.
 */
package com.bramelin.mobile.qpos;

public abstract class QposDetectedCallback {

	public abstract void callback(int result);
}
