package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: NoticeVO
 * @Description: 公告信息
 */
public class NoticeVO {

	/**
	 * 公告Id
	 */
	public String bulletinId;
	/**
	 * 公告标题
	 */
	public String title;
	/**
	 * 生效时间
	 */
	public String effTime;
	/**
	 * 失效时间
	 */
	public String extTime;
	/**
	 * 显示序号
	 */
	public String showSeq;
}
