package com.bramelin.mobile;

import android.util.Log;

/**
 * Holds server addresses, server result strings, handler message codes and a level-gated logger.
 */
public class A {

	/**
	 * IP and IP_G both use port 28003; only the LSY port differs.
	 */
	public static final String IP = "203.0.113.10";
	public static final int PORT = 28003;
	public static final String IP_G = "203.0.113.20";
	public static final int PORT_G = 28003;
	public static final int PORT_LSY = 28005;

	public static final String EXTRA_SERVER = "https://app.paygate.example/mes/";

	/**
	 * Several of these constants hold the same base URL text, but each is separate, so editing one
	 * leaves the others unchanged.
	 */
	public static final String LEFU_CUSTOMERAPP = "https://v.merchantpay.example/customerapp/";
	public static final String LEFU_LOAD_DATA = "https://v.merchantpay.example/customerapp/";
	public static final String LEFU_CUSTOMERAPP_NEW = "https://v.merchantpay.example/mes/";
	public static final String LEFU_CUSTOMERAPP1 = "https://v.merchantpay.example/customerapp/";
	public static final String LEFU_MES = "https://v.merchantpay.example/mes/";
	public static final String LEFU_MES_NEW = "https://v.merchantpay.example/customerapp/";
	public static final String LEFU_MES1 = "https://v.merchantpay.example/mobileextraserver/";
	public static final String LEFU_UPLOAD_IMG = "https://v.merchantpay.example/mobileextraserver/";
	public static final String LEFU_MOBILELR = "https://v.merchantpay.example/mobilelr/";
	public static final String KKTURN_URL = "https://v.merchantpay.example/customerapp/";
    public static final String INVESTORS_URL = "https://fapp.merchantpay.example/fp-app/";
    public static final String LEFU_PLUG = "https://fin.merchantpay.example/fp-plug/";
	public static final String LEFU_MES_ME = "http://wxtest.merchantpay.example/wxcustomer-front/";
	
	/**
	 * Server result codes are compared as strings, so "0000" and "0" are different codes.
	 */
	public static final String REQUEST_LOGIN_TIMEOUT_CODE = "L01";//登录超时返回码
	public static final String REQUEST_SUCCESS_CODE = "0000";//后台提示成功返回码
	//后台返回此成功码执行下一页
	public static final String REQUEST_SUCCESS_LAST_PAGE_CODE = "S99";
	// http返回结果码
	public static final String REQUEST_ERROR_CODE = "0001";//后台返回错误
	/**
	 * 30000 ms is 30 seconds.
	 */
	public static final int TIMEOUT = 30000; // Http超时时间设置 * ms
	public static final boolean JPUSH_DEBUG = false; // 极光推送打印日志开关

	/**
	 * A two-character code, unlike the four-character REQUEST_SUCCESS_CODE.
	 */
	public static final String LEFUTONG_SUCCESS_CODE = "00";//乐富通查询成功
	/**
	 * These tags will be used to filter log information.
	 * 
	 * 过滤打印日志用的TAG
	 */
	public final static String T = "lefu";

	/**
	 * General errors, here are network or data format error.
	 * 
	 * 通用错误，这里主要是针对数据格式错误
	 */
	public final static int HANDLE_ERR = 512;

	/**
	 * Http code error,
	 * 
	 * 服务器返回错误代码[http code]
	 */
	public final static int SERVER_ERR = 513;

	/**
	 * Response data format error.
	 * 
	 * 响应数据格式错误
	 */
	public final static int RECEIVE_MSG_FORMAT_ERR = 514;

	/**
	 * Unknown error.
	 * 
	 * 终极错误(未知意外错误)
	 */
	public final static int FINAL_ERR = 515;

	/**
	 * Network not available error.
	 * 网络不可用错误
	 */
	public final static int NET_UNAVAILABLE = 516;

	/**
	 * Login failed
	 * 
	 * 登录失败
	 */
	public static final int LOGIN_FAILED = 770;

	/**
	 * Login success
	 * 
	 * 登录成功
	 */
	public static final int LOGIN_SUCCESS = 769;

	/**
	 * Get back password success 找回密码成功
	 */
	public static final int FIND_PWD_SUCCESS = 771;

	/**
	 * Get back password failed 找回密码失败
	 */
	public static final int FIND_PWD_FAILED = 772;

	/**
	 * Get main screen data success
	 * 
	 * 获取数据
	 */
	public static final int GET_MAIN_SCREEN_DATA_SUCCESS = 773;

	/**
	 * Get main screen data failed
	 * 
	 * 获取数据
	 */
	public static final int GET_MAIN_SCREEN_DATA_FAILED = 774;

	/**
	 * Get notice success
	 * 
	 * 获取公告成功
	 */
	public static final int NOTICE_SUCCESS = 775;

	/**
	 * Notice failed
	 * 
	 * 获取公告失败
	 */
	public static final int NOTICE_FAILED = 776;

	/**
	 * Get merchant function success
	 * 
	 * 获取我的交易成功
	 */
	public static final int MERCHANT_FUNC_SUCCESS = 777;

	/**
	 * Get merchant function failed
	 * 
	 * 获取我的交易失败
	 */
	public static final int MERCHANT_FUNC_FAILED = 784;

	/**
	 * Load transaction order success
	 * 
	 * 获取交易订单
	 */
	public static final int LOAD_TRANS_ORDER_SUCCESS = 785;

	/**
	 * Load transaction order failed
	 */
	public static final int LOAD_TRANS_ORDER_FAILED = 786;

	/**
	 * Load pay order success
	 * 
	 * 获取支付订单
	 */
	public static final int LOAD_PAY_ORDER_SUCCESS = 787;

	/**
	 * Load pay order failed
	 */
	public static final int LOAD_PAY_ORDER_FAILED = 788;

	/**
	 * Logout success.
	 */
	public static final int LOGOUT_SUCCESS = 789;

	/**
	 * Logout failed
	 * 
	 * 注销帐号
	 */
	public static final int LOGOUT_FAILED = 790;

	/**
	 * Change password success
	 * 
	 * 修改密码成功
	 */
	public static final int CHG_PWD_SUCCESS = 791;

	/**
	 * Change password failed
	 * 
	 * 修改密码失败
	 */
	public static final int CHG_PWD_FAILED = 792;

	/**
	 * Check application update success
	 * 
	 * 检测应用更新
	 */
	public static final int APP_UPDATE_CHECK_SUCCESS = 802;

	/**
	 * Check application update failed
	 * 
	 * 检测应用更新失败
	 */
	public static final int APP_UPDATE_CHECK_FAILED = 803;

	/**
	 * Get settlement card success
	 */
	public static final int GET_SETTLE_CARD_SUCCESS = 804;

	/**
	 * Get settlement card failed
	 */
	public static final int GET_SETTLE_CARD_FAILED = 805;

	/**
	 * Load transaction summary success
	 */
	public static final int LOAD_TRANS_SUM_SUCCESS = 806;

	/**
	 * Load transaction summary failed
	 */
	public static final int LOAD_TRANS_SUM_FAILED = 807;

	/**
	 * Upload signature picture success
	 * 
	 * 上传签名成功
	 */
	public static final int LOAD_SIGN_PIC_SUCCESS = 808;

	/**
	 * Load signature picture failed
	 */
	public static final int LOAD_SIGN_PIC_FAILED = 809;

	/**
	 * Hex values: 0x0109 is 265 and 0x0110 is 272, so start and stop are not consecutive.
	 */
	public static final int TICKER_START = 0x0109;

	public static final int TICKER_STOP = 0x0110;

	/**
	 * 找回密码需要用到的是否执行到第二步
	 */
	public static final int FIND_USRNAME_SUCCESS_STEP02 = 819;

	/**
	 * 找回密码需要用到
	 */
	public static final int FIND_USRNAME_SUCCESS_STEP03 = 820;

	/**
	 * 找回密码需要用到
	 */
	public static final int FIND_USRNAME_SUCCESS_STEP04 = 822;

	/**
	 * 找回密码需要用到
	 */
	public static final int FIND_USRNAME_FAILED = 823;

	/**
	 * 找回密码需要用到(第一步操作成功)
	 */
	public static final int FIND_USRNAME_SUCCESS_STEP01 = 818;

	/**
	 * 上传文件仿微信成功
	 */
	public static final int UPLOAD_PIC_SUCCESS = 824;

	/**
	 * 上传文件仿微信失败
	 */
	public static final int UPLOAD_PIC_FAILED = 825;

	/**
	 * 验证码验证成功
	 */
	public static final int FIND_USRNAME_VERIFYCODE_SUCCESS = 821;

	/**
	 * 更新交易详情成功
	 */
	public static final int TRANS_DETAIL_SUCCESS = 800;

	/**
	 * 更新交易详情失败
	 */
	public static final int TRANS_DETAIL_FAILED = 801;

	// 获取自己的设备
	public static final int GET_OWN_DEV_FAILED = 817;
	public static final int GET_OWN_DEV_SUCCESS = 816;
	//投资人APP统计
	public static final int DROID_QUESTION_SUCCESS = 832;
	public static final int DROID_QUESTION_FAILED = 833;
	//设备的统计
	public static final int DEV_STATISTIC_SUCCESS = 834;
	public static final int DEV_STATISTIC_FAILED = 835;
	//T0
	public static final int T0_PROGRESS_DATA_SUCCESS = 1110;
	//活期宝
	public static final int HQB_MAIN_DATA_SUCCESS = 837;
	public static final int HQB_MAIN_DATA_FAILED = 838;
	//活期宝提交订单
	public static final int HQB_ROLL_IN_SUCCESS = 839;
	public static final int HQB_ROLL_IN_FAILED = 840;
	//活期宝转出
	public static final int HQB_ROLL_OUT_SUCCESS = 841;
	public static final int HQB_ROLL_OUT_FAILED = 848;

	//活期宝当日转入/转出金额
	public static final int HQB_ROLL_IN_LIST_SUCCESS = 1031;
	public static final int HQB_ROLL_OUT_LIST_SUCCESS = 1033;
	public static final int HQB_ROLL_IN_LIST_FAILED = 1032;
	public static final int HQB_ROLL_OUT_LIST_FAILED = 1040;

	//活期宝收益列表信息
	public static final int HQB_PROFIT_LIST_SUCCESS = 1041;
	public static final int HQB_PROFIT_LIST_FAILED = 1042;

	//活期宝开户
	public static final int HQB_OPEN__SUCCESS = 1044;
	/**
	 * Success and failure codes are not always adjacent or ascending; here failure 1043 is below
	 * success 1044. Compare by constant, never by offset.
	 */
	public static final int HQB_OPEN__FAILED = 1043;
	//活期宝回调
	public static final int HQB_CALL__SUCCESS = 1046;
	public static final int HQB_CALL__FAILED = 1045;
	//取消提现
	public static final int HQB_CHECK_SUCCESS = 1047;
	public static final int HQB_CHECK_FAILED = 1048;
	//设置快捷支付验证
	public static final int HQB_SETCHECK_SUCCESS = 1056;
	public static final int HQB_SETCHECK_FAILED = 1049;
	//活期宝买入(购买中心，返回信息列表)
	public static final int HQB_GETBUY_SUCCESS = 1073;
	public static final int HQB_GETBUY_FAILED = 1074;
	//活期宝卖出接口
	public static final int HQB_SELL_SUCCESS = 1075;
	public static final int HQB_SELL_FAILED = 1076;
	//快捷收款绑定银行卡
	public static final int KJSK_GETBANKCARD_SUCCESS = 1077;
	public static final int KJSK_GETBANKCARD_FAILED = 1078;
	//快捷收款确认支付
	public static final int KJSK_PAY_SUCCESS = 1079;
	public static final int KJSK_PAY_FAILED = 1080;
	//快捷收款 协议 验证付款金额失败
	public static final int KJSK_XY_SUCCESS = 1081;
	public static final int KJSK_XY_FAILED = 1088;
	//快捷收款提交ORDER
	public static final int KJSK_SETORDER_SUCCESS = 1089;
	public static final int KJSK_SETORDER_FAILED = 1090;
	//快捷收款提交ORDER
	public static final int OBJECT_SUCCESS = 1091;
	public static final int OBJECT_FAILED = 1092;
	//快捷收款订单列表
	public static final int KJSK_ORDER_LIST_SUCCESS = 1093;
	public static final int KJSK_ORDER_LIST_FAILDE = 1094;
	//快捷收款是否绑定过银行卡
	public static final int KJSK_ISBANK_SUCCESS = 1095;
	public static final int KJSK_ISBANK_FAILED = 1096;
	//快捷转开通国付宝账户
	public static final int KC_TY_SUCCESS = 1097;
	public static final int KC_TY_FAILED = 1104;
	
	//引导激活成功
	public static final int INIT_BBPOS_SUCCESS = 1105;
	//引导激活失败
	public static final int INIT_BBPOS_FAIL = 1106;
	//交易成功
	public static final int TRANS_BBPOS_SUCCESS = 1107;
	//兑换码错误
	public static final int IMOORT_CODE_ERROR = 1126;
	//信用卡交易首次输入信息
	public static final int CREDIT_CARD_FIRST_DATA = 1109;
	//交易失败
	public static final int TRANS_BBPOS_FAIL = 1108;
	//提现记录查询成功
	public static final int LOAD_CASH_RECORD_SUCCESS = 1111;
	//提现记录查询失败
	public static final int LOAD_CASH_RECORD_FAILED = 1112;
	//提现是否允许转入状态，否就不用加载数据（包括转入已到账，转出在途中）
	public static final int LOAD_IN_OUTSTATE = 1113;
	//获取交易费用失败
	public static final int GET_TRANS_FEE_FAIL = 1120;
	//返回JSON格式不正确
	public static final int JSON_PARSE_ERROR = 1124;
	//请求失败
	public static final int REQUEST_FAIL = 1122;
	//请求成功
	public static final int REQUEST_SUCCEESS = 1127;
	//请求成功
	public static final int REQUEST_SUCCEESS1 = 1121;
	//后台提示登录超时
	public static final int LOGIN_TIMEOUT = 1123;
	//逻辑错误
	public static final int LOGIC_ERROR = 1125;

	/**
	 * ListView data operate action.
	 * 
	 * ListView加载数据动作
	 */
	public final static int LISTVIEW_ACTION_INIT = 0x0101;
	/**
	 * Built from INIT 0x0101 (257), so REFRESH is 258 and SCROLL is 259; changing INIT shifts
	 * both.
	 */
	public final static int LISTVIEW_ACTION_REFRESH = LISTVIEW_ACTION_INIT + 1;
	public final static int LISTVIEW_ACTION_SCROLL = LISTVIEW_ACTION_REFRESH + 1;

	/**
	 * Each logger fires only when LOG_LEVEL is strictly greater than its own level. At 0 nothing
	 * is logged; at 3, e and w log but i does not; v needs 6 or more.
	 */
	public static int LOG_LEVEL = 0;

	public static int ERROR = 1;

	public static int WARN = 2;

	public static int INFO = 3;

	public static int DEBUG = 4;

	public static int VERBOS = 5;

	/**
	 * The class's simple name is put before the message. A null clazz only throws when the gate is
	 * open, because the level check runs first.
	 */
	public static void e(Class clazz, String msg) {
		if (LOG_LEVEL > ERROR) {
			Log.e(T, clazz.getSimpleName() + "," + msg);
		}
	}

	public static void e(String msg) {
		if (LOG_LEVEL > ERROR) {
			Log.e(T, msg);
		}
	}

	/**
	 * The throwable is passed to Log.e, which also prints its stack trace.
	 */
	public static void e(String msg, Throwable ex) {
		if (LOG_LEVEL > ERROR) {
			Log.e(T, msg, ex);
		}
	}

	public static void w(String msg) {
		if (LOG_LEVEL > WARN) {
			Log.w(T, msg);
		}
	}

	public static void i(String msg) {
		if (LOG_LEVEL > INFO) {
			Log.i(T, msg);
		}
	}

	public static void d(String msg) {
		if (LOG_LEVEL > DEBUG) {
			Log.d(T, msg);
		}
	}

	public static void v(String msg) {
		if (LOG_LEVEL > VERBOS) {
			Log.v(T, msg);
		}
	}
}
