/*
 * Checked exception carrying only a message, passed straight to the Exception superclass.
 */
package com.lansavex.bramelin.mobile.root;

public class RootDeniedException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;

	public RootDeniedException(String s) {
		super(s);
	}

}
