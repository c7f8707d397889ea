/*
 * Base request holding session keys and field5. Subclasses build the field-4 bytes, and the
 * payType overload returns null unless overridden.
 */
package com.bramelin.mobile.client.frame;

public abstract class RequestBean {

	public String operatorCode;
	public String loginKey;
	public String macKey;
	
	public String field5;
	protected static final String split = "|";
	
	protected abstract byte[] generateField4Data();

	
	public byte[] generateField4Data(String payType){
		return null;
	} 

}
