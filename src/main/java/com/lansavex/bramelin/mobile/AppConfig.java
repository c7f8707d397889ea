/*
 * Holds app-wide constants: storage paths under one external-storage folder, transaction type and
 * key index codes, status codes, image size limits, timing values and the asset pages shown at
 * start-up and on error.
 */
package com.lansavex.bramelin.mobile;

import android.os.Environment;

public class AppConfig {
    public static final String CONFIG_TAG = "config-info";

    // app专属文件夹
    public static final String SDCARD_FOLDER = Environment.getExternalStorageDirectory() + "/examplepay-app";
    /**
     * Each sub-folder is derived from SDCARD_FOLDER, which is computed once when the class loads.
     * Each one ends with a slash so a file name can be appended directly, as SAVEFILENAME does
     * with SAVEPATH.
     */
    public static final String RAISE_LIMIT_PIC_FOLDER = SDCARD_FOLDER + "/raiseLimitPic/";
    public static final String CCPB_CACHE_FOLDER = SDCARD_FOLDER + "/ccpbCache/";
    public static final String CACHE_FOLDER = SDCARD_FOLDER + "/cache/";
    public static final String SAVEPATH = SDCARD_FOLDER + "/appUpdate/";
    public static final String SAVEFILENAME = SAVEPATH + "examplepay.apk";
    public static final String PIC_FOLDER = SDCARD_FOLDER + "/tps/";

    // 商户所属类型代码
    public static final String LEFU_CUSTOMER_CODE = "0004";

    // 交易标示
    public static final int BUSINESS_TYPE_PURCHASE = 21; // 普通消费
    /**
     * The transaction type codes 21 through 93 are all distinct, so one switch over the type can
     * tell each transaction apart.
     */
    public static final int BUSINESS_TYPE_PURCHASE_VOID = 31; // 消费撤销
    public static final int BUSINESS_TYPE_BALANCE = 41;
    public static final int BUSINESS_TYPE_CCPB = 51;
    public static final int BUSINESS_TYPE_MR = 61; // 商户注册交易
    public static final int BUSINESS_TYPE_KC = 71; // 开餐请求
    public static final int BUSINESS_TYPE_ZZ = 81; // 找座请求
    public static final int BUSINESS_TYPE_LSY = 91; // 流水易
    public static final int BUSINESS_TYPE_RZ = 92; // 认证
    public static final int BUSINESS_TYPE_ONLY_CARDNUM = 93;

    // 密钥索引
    public static final int MASTERKEY_INDEX = 1;
    public static final int PIN_KEY_INDEX = 2;
    public static final int MAC_KEY_INDEX = 3;

    /**
     * Unlike the constants above, these two fields are not final and can be reassigned at runtime.
     */
    public static String telNumber = "400-000-0000";
    public static String productCode = "M20141113529";

    public static String INIT_PAGE_PATH = "file:///android_asset/initPages/resource/index.html";
    /**
     * Copies the value INIT_PAGE_PATH has at class load, so reassigning INIT_PAGE_PATH later
     * leaves this field unchanged.
     */
    public static String INIT_OLD_PAGE_PATH = INIT_PAGE_PATH;
    public static String INIT_ERROR_PAGE_PATH = "file:///android_asset/initPages/resource/error.html";
    public static String INIT_ERROR_INDIDE_PAGE_PATH = "file:///android_asset/initPages/resource/error_inside.html";

    /**
     * final fixes only the array reference; any caller can still overwrite its single element.
     */
    public static final short[] SHOW_PWD_TYPE = {1}; // 显示密码设置1，显示

    public static final int NEXT_STEP_FAILED_LINK = -401;  //下一步出错
    public static final int UPDATE_ARGS_FAILED = -402; //更新手机参数失败
    public static final int SIGN_IN_FAILED_NEED_MK = -404; //未签到
    public static final int SIGN_IN_FAILED = -403; //未签到

    public static final int OPERATE_SUCCESS = 100; // 成功状态码
    public static final int OPERATE_FAILED = -100; //失败状态码
    public static final int OPERATE_TIMEOUT = 240; //操作超时

    public static final int DES_PIC_MIN_SIZE = 50;
    public static final int DES_PIC_MAX_SIZE = 200;
    public static final int DES_PIC_WIDTH = 1024;
    public static final int DES_PIC_HEIGHT = 768;

    /**
     * This is a boxed Long, so compare it with equals or unbox it; == against another Long
     * compares references.
     */
    public static final Long APP_UPDATE = 21600000L;

    public static final int MSG_CENTER_PAGE_SIZE = 20;

    public static final int LIST_SIZE = 10;
    public static final long TOAST_LENGTH = 1000L;
    public static final long COUNT_DOWN_TIME = 60000L;

    /**
     * The integer literal widens to 3.0f.
     */
    public static final float CCPB_FEE = 3;

    public static final String NO_PIN_FLAG_F = "FFFFFFFFFFFFFFFF";
    public static final String NO_PIN_FLAG_20 = "2020202020202020";


}
