/*
 * Callback interface with one no-argument method reporting an image touch.
 */
package com.lansavex.bramelin.mobile.widget;

public interface OnImageTouchedListener {
	public void onImageTouched();
}
