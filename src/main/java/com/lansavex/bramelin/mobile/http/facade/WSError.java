/*
 * Checked exception carrying either a numeric local error code or a web-service return code with
 * message and content. Each constructor fills only its own subset, leaving the other fields null
 * or 0.
 */
package com.lansavex.bramelin.mobile.http.facade;

public class WSError extends Exception {
	private static final long serialVersionUID = 1L;
	// to be own's
	private int errCode;

	// from webservice
	private String returnCode; // code
	private String message; // error info
	private String content; // other info

	
	public WSError() {
		super();
	}

	public WSError(int errCode, String message) {
		this.errCode = errCode;
		this.message = message;
	}

	public WSError(int errCode) {
		this.errCode = errCode;
	}

	public WSError(String message) {
		this.message = message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		// Returns this class's own field, not Throwable's message, because no constructor passes
		// the message to super.
		return message;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public WSError(String returnCode, String message, String content) {
		this.returnCode = returnCode;
		this.message = message;
		this.content = content;
	}

	public WSError(String returnCode, String message) {
		this.returnCode = returnCode;
		this.message = message;
	}

	@Override
	public String toString() {
		// Prints only message and errCode; returnCode and content are left out.
		return "WSError [message=" + message + ", errCode=" + errCode + "]";
	}

}
