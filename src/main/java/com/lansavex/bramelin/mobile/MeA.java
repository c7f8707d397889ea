/*
 * Gathers handler message codes, server addresses and ports, server response codes and base
 * service addresses, and wraps android.util.Log behind a numeric level filter. Every log method
 * writes under one fixed tag and prints only when LOG_LEVEL is strictly greater than that method's
 * level number. With the default LOG_LEVEL of 6 every level prints; lowering it to 3 keeps errors
 * and warnings but drops info, debug and verbose. The level fields are public and not final, so
 * assigning them at runtime changes what gets printed.
 */
package com.lansavex.bramelin.mobile;

import android.util.Log;

public class MeA {
    // ################## 日志配置 ####################
    public static final boolean JPUSH_DEBUG = false;
    /**
     * These are hex values: 0x109 is 265 and 0x110 is 272, so the two ticker codes are not
     * adjacent, while the list view actions run from 257 to 259.
     */
    public static final int TICKER_START = 0x109;
    public static final int TICKER_STOP = 0x110;
    public static final int LISTVIEW_ACTION_INIT = 0x101;
    public static final int LISTVIEW_ACTION_REFRESH = 0x102;
    public static final int LISTVIEW_ACTION_SCROLL = 0x103;
    // #####################和服务端配置##########################
    //-------------- IP POST --------------
    public static final int PORT = 28003;
    public static final String IP = "203.0.113.10";
    public static final String IP_G = "203.0.113.20";
    /**
     * PORT and PORT_G share one value, so both hosts are reached on the same port; only PORT_LSY
     * differs.
     */
    public static final int PORT_G = 28003;
    public static final int PORT_LSY = 28005;
    public static final int TIMEOUT = 15000;// 15 seconds
    /**
     * No two message codes in this class share a value, so one switch over a received code can
     * branch on each of them.
     */
    public final static int RECEIVE_MSG_FORMAT_ERR = 514;
    public final static int SERVER_ERR = 513;
    public final static int HANDLE_ERR = 512;
    public final static int FINAL_ERR = 515;
    public final static int NET_UNAVAILABLE = 516;
    public final static int IMOORT_CODE_ERROR = 1126;
    // 系统返回码
    public final static String REQUEST_SUCCESS_CODE = "0000"; // 返回成功的lepos响应码
    /**
     * Like REQUEST_SUCCESS_CODE above, these response codes are Strings and must be matched with
     * equals, not ==.
     */
    public final static String REQUEST_ERROR_CODE = "0001"; // 返回0001的lepos响应码
    public final static String REQUEST_LOGIN_TIMEOUT_CODE = "L01"; // 登录超时code
    public final static String REQUEST_SUCCESS_LAST_PAGE_CODE = "S99";// 返回最后一页的确定码
    /**
     * The success and failure codes of a pair are not always consecutive or ordered. For example,
     * HQB_OPEN__SUCCESS is 1044 while its failure is 1043, and HQB_ROLL_OUT_FAILED is 848 against
     * a success of 841, so never derive one code from the other by arithmetic.
     */
    public static final int LOGIN_SUCCESS = 769; // 登录成功
    public static final int LOGIN_FAILED = 770; // 登录失败
    // 找回密码
    public static final int FIND_PWD_SUCCESS = 771; // 发送短信成功
    public static final int FIND_PWD_FAILED = 772; // 发送短信失败
    // 找回用户名
    public static final int FIND_USRNAME_SUCCESS_STEP01 = 818;
    public static final int FIND_USRNAME_SUCCESS_STEP02 = 819;
    public static final int FIND_USRNAME_SUCCESS_STEP03 = 820;
    public static final int FIND_USRNAME_VERIFYCODE_SUCCESS = 821;
    public static final int FIND_USRNAME_SUCCESS_STEP04 = 822;
    public static final int FIND_USRNAME_FAILED = 823;
    // 查询首页全部数据
    public static final int GET_MAIN_SCREEN_DATA_SUCCESS = 773; //  成功
    public static final int GET_MAIN_SCREEN_DATA_FAILED = 774; // 失败
    // 查询通知消息
    public static final int NOTICE_SUCCESS = 775; // 成功
    public static final int NOTICE_FAILED = 776; // 失败
    // 获取商户业务功能
    public static final int MERCHANT_FUNC_SUCCESS = 777; //  成功
    public static final int MERCHANT_FUNC_FAILED = 784; // 失败
    // 获取支付、代付列表
    public static final int LOAD_TRANS_ORDER_SUCCESS = 785; //  成功
    public static final int LOAD_TRANS_ORDER_FAILED = 786; // 失败
    public static final int LOAD_PAY_ORDER_SUCCESS = 787; // 成功
    public static final int LOAD_PAY_ORDER_FAILED = 788; // 失败
    // 退出
    public static final int LOGOUT_SUCCESS = 789; //  成功
    public static final int LOGOUT_FAILED = 790; // 失败
    // 更改密码
    public static final int CHG_PWD_SUCCESS = 791; // 成功
    public static final int CHG_PWD_FAILED = 792; // 失败
    // 交易流水详情
    public static final int TRANS_DETAIL_SUCCESS = 800; // 成功
    public static final int TRANS_DETAIL_FAILED = 801; // 失败
    // 检测应用版本号
    public static final int APP_UPDATE_CHECK_SUCCESS = 802; // 最新应用版本
    public static final int APP_UPDATE_CHECK_FAILED = 803; // 否则
    // 查询结算卡
    public static final int GET_SETTLE_CARD_SUCCESS = 804;
    public static final int GET_SETTLE_CARD_FAILED = 805;
    // 查询交易汇总
    public static final int LOAD_TRANS_SUM_SUCCESS = 806; // 查询成功
    public static final int LOAD_TRANS_SUM_FAILED = 807; // 查询失败
    public static final int LOAD_SIGN_PIC_SUCCESS = 808; // 查询成功
    public static final int LOAD_SIGN_PIC_FAILED = 809; // 查询失败
    // 上传图片
    public static final int UPLOAD_PIC_SUCCESS = 824;
    public static final int UPLOAD_PIC_FAILED = 825;
    // 设备统计
    public static final int DEV_STATISTIC_SUCCESS = 834;
    public static final int DEV_STATISTIC_FAILED = 835;
    // 查询自有设备
    public static final int GET_OWN_DEV_SUCCESS = 816;
    public static final int GET_OWN_DEV_FAILED = 817;
    public static final int DROID_QUESTION_SUCCESS = 832;
    public static final int DROID_QUESTION_FAILED = 833;
    // 活期宝主数据
    public static final int HQB_MAIN_DATA_SUCCESS = 837;
    public static final int HQB_MAIN_DATA_FAILED = 838;
    // 活期宝转入
    public static final int HQB_ROLL_IN_SUCCESS = 839;
    public static final int HQB_ROLL_IN_FAILED = 840;
    // 活期宝转出
    public static final int HQB_ROLL_OUT_SUCCESS = 841;
    public static final int HQB_ROLL_OUT_FAILED = 848;
    // 活期宝转入列表
    public static final int HQB_ROLL_IN_LIST_SUCCESS = 1031;
    public static final int HQB_ROLL_IN_LIST_FAILED = 1032;
    // 活期宝转出列表
    public static final int HQB_ROLL_OUT_LIST_SUCCESS = 1033;
    public static final int HQB_ROLL_OUT_LIST_FAILED = 1040;
    // 活期宝取消订单
    public static final int HQB_CANCEL_ORDER_SUCCESS = 1029;
    public static final int HQB_CANCEL_ORDER_FAILED = 1030;
    // 活期宝收益列表
    public static final int HQB_PROFIT_LIST_SUCCESS = 1041;
    public static final int HQB_PROFIT_LIST_FAILED = 1042;
    // 活期宝开通
    public static final int HQB_OPEN__SUCCESS = 1044;
    public static final int HQB_OPEN__FAILED = 1043;
    // 活期宝call
    public static final int HQB_CALL__SUCCESS = 1046;
    public static final int HQB_CALL__FAILED = 1045;
    // 活期宝check
    public static final int HQB_CHECK_SUCCESS = 1047;
    public static final int HQB_CHECK_FAILED = 1048;
    // 活期宝setcheck
    public static final int HQB_SETCHECK_SUCCESS = 1056;
    public static final int HQB_SETCHECK_FAILED = 1049;
    // 活期宝getBuy
    public static final int HQB_GETBUY_SUCCESS = 1073;
    public static final int HQB_GETBUY_FAILED = 1074;
    // 活期宝sell
    public static final int HQB_SELL_SUCCESS = 1075;
    public static final int HQB_SELL_FAILED = 1076;
    // 快捷收款
    public static final int KJSK_GETBANKCARD_SUCCESS = 1077;
    public static final int KJSK_GETBANKCARD_FAILED = 1078;
    public static final int KJSK_PAY_SUCCESS = 1079;
    public static final int KJSK_PAY_FAILED = 1080;
    public static final int KJSK_XY_SUCCESS = 1081;
    // 快捷收款
    public static final int KJSK_SETORDER_SUCCESS = 1089;
    public static final int KJSK_SETORDER_FAILED = 1090;
    /**
     * This pairs with KJSK_XY_SUCCESS, declared above as 1081, not with the set-order codes around
     * it.
     */
    public static final int KJSK_XY_FAILED = 1088;
    // 快捷收款
    public static final int KJSK_ORDER_LIST_SUCCESS = 1093; // listview success
    public static final int KJSK_ORDER_LIST_FAILDE = 1094; // listview faild
    public static final int KJSK_ISBANK_SUCCESS = 1095; // isbankcard success
    public static final int KJSK_ISBANK_FAILED = 1096; // isbankcard faild
    public final static int KC_TY_SUCCESS = 1097; // success
    public final static int KC_TY_FAILED = 1104; // faild
    // 返回对象
    public final static int OBJECT_SUCCESS = 1091; // success
    public final static int OBJECT_FAILED = 1092; // faild
    // bbpos初始化
    public static final int INIT_BBPOS_SUCCESS = 1105; //  成功
    public static final int INIT_BBPOS_FAIL = 1106; //  失败
    // bbpos交易
    public static final int TRANS_BBPOS_SUCCESS = 1107; //  成功
    public static final int TRANS_BBPOS_FAIL = 1108; //  失败
    // cash
    public static final int LOAD_CASH_RECORD_SUCCESS = 1111; //  成功
    public static final int LOAD_CASH_RECORD_FAILED = 1112; //  失败
    public static final int LOAD_IN_OUTSTATE = 1113;
    public static final int T0_PROGRESS_DATA_SUCCESS = 1110; //  T0 success
    public final static int CREDIT_CARD_FIRST_DATA = 1109;
    public static final int GET_TRANS_FEE_FAIL = 1120; //  失败
    public static final int LOGIN_TIMEOUT = 1123; //  登录超时
    /**
     * REQUEST_SUCCEESS and REQUEST_SUCCEESS1 hold different values, 1127 and 1121, so they are
     * separate codes.
     */
    public static final int REQUEST_SUCCEESS = 1127;
    public static final int REQUEST_SUCCEESS1 = 1121;
    //返回错误（服务器错误返回）
    public static final int REQUEST_FAIL = 1122; //  返回错误
    public static final int JSON_PARSE_ERROR = 1124; //  JSON解析错误
    public static final int LOGIC_ERROR = 1125; //  逻辑错误

    public static final String EXTRA_SERVER = "https://app.samplepay.example/mes/";
    /**
     * LEFU_MES and LEFU_MES_NEW hold the same address, as do LEFU_CUSTOMERAPP,
     * LEFU_CUSTOMERAPP_NEW and KKTURN_URL. Each base ends with a slash, so an appended path should
     * not start with one.
     */
    public static final String LEFU_PLUG = "https://fin.examplepay.example/fp-plug/";
    public static final String INVESTORS_URL = "https://fapp.examplepay.example/fp-app/";
    public static final String LEFU_MOBILELR = "https://v.examplepay.example/mobilelr/";
    public static final String LEFU_CUSTOMERAPP = "https://v.examplepay.example/customerapp/";
    public static final String LEFU_MES = "https://v.examplepay.example/mes/";
    public static final String LEFU_MES_NEW = "https://v.examplepay.example/mes/";
    public static final String LEFU_CUSTOMERAPP_NEW = "https://v.examplepay.example/customerapp/";
    public static final String KKTURN_URL = "https://v.examplepay.example/customerapp/";

    // 日志标签
    private static final String T = "examplepay";

    // 是否打印日志 采用等级来判断：LOG_LEVEL 大于某等级时输出该等级日志
    public static int LOG_LEVEL = 6;
    /**
     * A lower number means a more severe level, and a method prints only if LOG_LEVEL exceeds its
     * number. So LOG_LEVEL 1 silences even errors, and 0 or less silences everything.
     */
    public static int ERROR = 1;
    public static int WARN = 2;
    public static int INFO = 3;
    public static int DEBUG = 4;
    public static int VERBOS = 5;

    /**
     * Prefixes the simple name of clazz and a comma, so MeA with "boom" logs "MeA,boom". A null
     * clazz throws NullPointerException whenever the level check passes.
     */
    public static void e(Class clazz, String msg) {
        if (LOG_LEVEL > ERROR) {
            Log.e(T, clazz.getSimpleName() + "," + msg);
        }
    }

    /**
     * Logs msg unchanged at error level, behind the same ERROR gate as the other two e overloads.
     */
    public static void e(String msg) {
        if (LOG_LEVEL > ERROR) {
            Log.e(T, msg);
        }
    }

    /**
     * Passes tr to Log.e, which appends the throwable's stack trace to the message.
     */
    public static void e(String msg, Throwable tr) {
        if (LOG_LEVEL > ERROR) {
            Log.e(T, msg, tr);
        }
    }

    /**
     * Warnings need a LOG_LEVEL of 3 or more.
     */
    public static void w(String msg) {
        if (LOG_LEVEL > WARN) {
            Log.w(T, msg);
        }
    }

    /**
     * Info needs a LOG_LEVEL of 4 or more.
     */
    public static void i(String msg) {
        if (LOG_LEVEL > INFO) {
            Log.i(T, msg);
        }
    }

    /**
     * Debug needs a LOG_LEVEL of 5 or more.
     */
    public static void d(String msg) {
        if (LOG_LEVEL > DEBUG) {
            Log.d(T, msg);
        }
    }

    /**
     * Verbose needs a LOG_LEVEL of 6 or more, which the default value just meets.
     */
    public static void v(String msg) {
        if (LOG_LEVEL > VERBOS) {
            Log.v(T, msg);
        }
    }
}
