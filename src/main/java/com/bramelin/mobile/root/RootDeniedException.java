/*
 * A checked exception that carries only a message string.
 */
package com.bramelin.mobile.root;

public class RootDeniedException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;

	public RootDeniedException(String msg) {
		super(msg);	
	}

}
