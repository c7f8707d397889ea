/*
 * An abstract receiver for a result code, success flag and parameter table after a parameter set.
 */
package com.bramelin.mobile.qpos;

import java.util.Hashtable;

public abstract class SetParamsResultCallback {

	public abstract  void callback(int resultcode,boolean result,Hashtable<String, Object> params);
	
}
