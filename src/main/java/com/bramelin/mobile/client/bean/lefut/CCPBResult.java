package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
* @ClassName: CCPBResult
* @Description: 信用卡代还列表查询返回结果
*/
public class CCPBResult {

	/**
	 * 1信用卡代还列表
	 */
	public ArrayList<CCPBVO> ccpbList;
	
}
