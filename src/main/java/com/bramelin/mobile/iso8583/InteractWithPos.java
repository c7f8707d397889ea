package com.bramelin.mobile.iso8583;

/**
 * 由Pos端实现，在报文组装时回调生成MAC。
 */
public interface InteractWithPos {
	/**
	 * 通过Mac Key 对msg 进行加密处理。
	 * 
	 * @param msg 原始消息。
	 * @return 返回加密之后的MAC字符串。
	 */
	String generateMacWithPos(String msg);

}
