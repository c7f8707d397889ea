/*
 * Abstract callback receiving the result code of a Bluetooth connect attempt.
 */
package com.bramelin.mobile.bbpos;

public abstract class onBTv2ConnectedCallback {

   public abstract void callback(int resultCode);
}
