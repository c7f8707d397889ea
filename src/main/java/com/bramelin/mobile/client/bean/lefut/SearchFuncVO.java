package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: SearchFuncVO
 * @Description: 交易查询功能菜单项
 */
public class SearchFuncVO {

	/**
	 * 标题
	 */
	public String title;
	/**
	 * 图标资源id
	 */
	public int iconId;
}
