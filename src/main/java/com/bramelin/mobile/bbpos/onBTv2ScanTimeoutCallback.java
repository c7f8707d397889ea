/*
 * Abstract callback invoked with a result code when a Bluetooth scan times out.
 */
package com.bramelin.mobile.bbpos;

public abstract class onBTv2ScanTimeoutCallback {

   public abstract void callback(int resultCode);
}
