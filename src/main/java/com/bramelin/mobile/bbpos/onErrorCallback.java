/*
 * Abstract callback receiving an error code, the WisePadController error state and a message.
 */
package com.bramelin.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

public abstract class onErrorCallback {

   public abstract void callback(int errorCode, WisePadController.Error errorState, String errorMessage);
}
