/*
 * Generic contract: send maps a request R to a result T, and parse decodes response bytes.
 */
package com.bramelin.mobile.client.frame;

public abstract class BusinessInterface<T,R> {

	public abstract T send(R req) throws Exception;
	
	protected abstract T parse(String macKey, final byte[] packetByte) throws Exception;
	
}
