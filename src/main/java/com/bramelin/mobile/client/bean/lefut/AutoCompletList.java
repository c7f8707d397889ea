package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: AutoCompletList
 * @Description: 转账收款人自动补全结果
 */
public class AutoCompletList {

	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 总条数
	 */
	public String totalNum;
	/**
	 * 收款人列表
	 */
	public ArrayList<AutoCompletBean> autoCompletlist;

	public String getTotalNum() {
		return totalNum;
	}
}
