package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
* @ClassName: DroiderResult
* @Description: 防钓鱼返回结果
*/
public class DroiderResult {

	/**
	 * 1问题列表
	 */
	public ArrayList<QuestionVO> qstnList;
}
