/*
 * Unchecked exception for packing and parsing errors. It holds static dotted key strings alongside
 * three constructors that take a message, a cause, or both.
 */
package com.bramelin.mobile.iso8583.utils;

public class POSISO8583Exception extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/** 响应内容中TPDU错误 */
	public static String ERROR_RESPONSE_ITEM_TPUD = "error.response.item.tpud";
	/** 解析字段长度错误 */
	public static String ERROR_PARSE_ITEM_LENGTH = "error.parse.item.length";
	/** 解析字段长度错误 */
	public static String SUCCESS_ORDER_ERROR_PARSE_ITEM_LENGTH = "success.order.error.parse.item.length";
	/** 打包字段数据类型错误 */
	public static String ERROR_ITEM_DATA_TYPE_ERROR = "error.item.data.type.error";
	/** 消息域序号不合法 */
	public static String ERROR_ITEM_OUT_OF_RANGE = "error.item.out.of.range";
	/** 消息体定义的域错误 */
	public static String ERROR_ITEM_NOT_DEFINED = "error.item.not.defined";
	/** 定义的域数据长度太长 */
	public static String ERROR_ITEM_DATA_TOO_LONG = "error.item.data.too.long";

	/**
	 * Pass one of the key strings above as msg to report that condition, and getMessage then
	 * returns the key rather than readable text.
	 */
	public POSISO8583Exception(String msg, Throwable ex) {
		super(msg, ex);
	}

	public POSISO8583Exception(String msg) {
		super(msg);
	}

	public POSISO8583Exception(Throwable ex) {
		super(ex);
	}
}
