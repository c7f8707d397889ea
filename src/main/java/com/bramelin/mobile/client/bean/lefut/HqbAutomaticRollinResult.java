/*
 * Holds result, autoStatus and reason as strings; nothing here sets or parses them.
 */
package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: HqbAutomaticRollinResult
 * @Description:华钱包自动转入返回结果
 */
public class HqbAutomaticRollinResult {

	/**
	 * 1自动转入操作结果
	 */
	  public String result;

	  public String autoStatus;

	  public String reason;

	  
}
