package com.dornenex.util;

/**
 * SUCCESS is -1 and stays clear of the positive error codes 1 to 5. The fields are not final, so a
 * runtime reassignment changes every comparison.
 */
public class ErrorState {
	//验证成功
	public static int SUCCESS = -1;
	//不能为空
	public static int NOT_NULL_ERROR = 1;
	//类型错误
	public static int TYPE_ERROR = 2;
	//正则不匹配
	public static int REG_EXP_ERROR = 3;
	//长度不符合
	public static int LENGTH_ERROR = 4;
	//客户自定义原因
	public static int CUSTOMER_ERROR = 5;
}
