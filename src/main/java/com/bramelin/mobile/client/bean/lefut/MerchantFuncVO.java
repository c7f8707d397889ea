package com.bramelin.mobile.client.bean.lefut;

import android.graphics.drawable.Drawable;

/**
 * @ClassName: MerchantFuncVO
 * @Description: 商户功能菜单项
 */
public class MerchantFuncVO {

	/**
	 * 功能Id FP理财产品 OCS在线客服
	 */
	public String funcId;
	/**
	 * 业务类型
	 */
	public int busType;
	/**
	 * 标题
	 */
	public String title;
	/**
	 * 图标资源id
	 */
	public int iconId;
	/**
	 * 图标(busType为39321时使用)
	 */
	public Drawable iconDrawable;
}
