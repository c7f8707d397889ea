/*
 * Holds one undoSign string.
 */
package com.bramelin.okhttp.responseBean;

public class SignBean {
	public String undoSign;

	/**
	 * A null undoSign prints as "undoSign : null".
	 */
	@Override
	public String toString() {
		return "undoSign : " + undoSign;

	}
}
