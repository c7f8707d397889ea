/*
 * An abstract receiver for a result code plus the device ID table from QposCallBack.
 */
package com.bramelin.mobile.qpos;

import java.util.Hashtable;

public abstract class QposGetDeiceInfoCallback {

	public abstract  void callback(int resultcode,Hashtable<String, String> posId);
}
