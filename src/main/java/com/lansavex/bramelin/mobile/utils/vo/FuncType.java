/*
 * Int codes for app functions, lists, message-center categories and gesture settings; the class
 * has no methods, so callers compare these values directly.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public class FuncType {
	public static final int CHANGE_PWD = 1;//修改密码
	public static final int SETTLE_CARD = 2;//结算卡
	public static final int OWNED_DEVICE= 3;//我的设备
	public static final int DROID_SERVICE= 4;//我要快通
	public static final int ONLINE_SERVICE= 5;//在线商城
	public static final int FINANCE_PRODUCT= 6;//理财产品
	public static final int APP_UPDATE= 7;//检查升级
	public static final int MY_RIGHTS= 8;//我的权益
	public static final int TRANS_LIST= 9;//交易流水
	
	/**
	 * The list codes span 16 to 19 but are declared out of numeric order, with 17 first.
	 */
	public static final int CCPB_LIST= 17;//信用卡还款列表
	public static final int PAY_LIST= 16;//费用缴纳列表
	public static final int SJCZ_LIST= 18;//手机充值列表
	public static final int FINANCE_LIST= 19;//理财产品列表
	
	public static final int TRANS_SUM = 8;//交易汇总
	public static final int MSG_CENTER_LICAI = 20;//消息中心-理财
	public static final int MSG_CENTER_LESHOU = 21;//消息中心-乐收
	public static final int MSG_CENTER_SHANGHU = 22;//消息中心-商户
	public static final int MSG_CENTER_GONGGAO = 23;//消息中心-公告
	
	public static final int MSG_CENTER_OLD_GONGGAO = 24;//消息中心-公告
	
	/**
	 * The limit and gesture codes sit apart at 113 to 115, and GESTURE 114 follows CHANGE_GESTURE
	 * 115.
	 */
	public static final int MY_T0LIMIT= 113;//T0额度
	public static final int CHANGE_GESTURE = 115;//修改手势
	public static final int GESTURE = 114;//设置手势
	
	public static final int OTHER_FUNC = 39321;
}
