/*
 * An abstract receiver that QposCallBack calls with RESULTOK when the device connects.
 */
package com.bramelin.mobile.qpos;

public abstract  class QposConnectedCallback {

	public abstract   void callback(int result);
	
}
