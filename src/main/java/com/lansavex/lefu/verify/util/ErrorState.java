/*
 * Validation outcome codes: SUCCESS is -1, so it never collides with the error codes 1 to 5.
 */
package com.lansavex.lefu.verify.util;

public class ErrorState {

	public static int SUCCESS = -1;

	public static int NOT_NULL_ERROR = 1;
	public static int TYPE_ERROR = 2;
	public static int REG_EXP_ERROR = 3;
	public static int LENGTH_ERROR = 4;
	public static int CUSTOMER_ERROR = 5;
}
