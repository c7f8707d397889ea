/*
 * Holds app-wide constants: storage folders under external storage, server result codes, business
 * type codes, key slot indices, sign-in and operation result codes, picture size limits, timing
 * values and page sizes. Most fields are final, but telNumber, productCode and the INIT_* page
 * paths are plain statics that can be reassigned at runtime. The folder paths are built once, when
 * the class is first loaded.
 */
package com.bramelin.mobile;

import android.os.Environment;

public class AppConfig {

	public static final String CONFIG_TAG = "config-info";

	/**
	 * Built once at class load from the external storage root and has no trailing slash; each
	 * subfolder below adds a leading and a trailing slash, so file names can be appended directly.
	 */
	public static final String SDCARD_FOLDER = Environment
			.getExternalStorageDirectory() + "/lefu-ishua";

	public static final String RAISE_LIMIT_PIC_FOLDER = SDCARD_FOLDER
			+ "/raiseLimitPic/";

	public static final String PIC_FOLDER = SDCARD_FOLDER + "/tps/";

	public static final String CACHE_FOLDER = SDCARD_FOLDER + "/cache/";

	public static final String CCPB_CACHE_FOLDER = SDCARD_FOLDER
			+ "/ccpbCache/";
	
	public static final String WX_QRPATH = SDCARD_FOLDER + "/qr/";

	public static final String SAVEPATH = SDCARD_FOLDER + "/appUpdate/";

	/**
	 * Resolves to the external storage root followed by /lefu-ishua/appUpdate/lefutong.apk.
	 */
	public static final String SAVEFILENAME = SAVEPATH + "lefutong.apk";

	/**
	 * Same string as A.REQUEST_SUCCESS_CODE; REQUEST_FAILED likewise matches A.REQUEST_ERROR_CODE.
	 */
	public static final String REQUEST_SUCCESS = "0000";

	public static final String REQUEST_FAILED = "0001";
	
	public static final long TOAST_LENGTH = 1000L; //Toast提示显示时间

	// 刷卡入账、退货手输卡号
	public static final int BUSINESS_TYPE_PURCHASE = 21;
	// 消费撤销
	public static final int BUSINESS_TYPE_PURCHASE_VOID = 31;
	// 查询余额
	public static final int BUSINESS_TYPE_BALANCE = 41;
	// 刷卡入账(CCPB)
	public static final int BUSINESS_TYPE_CCPB = 51;
	// 修改01
	public static final int BUSINESS_TYPE_MR = 61;
	// 快充
	public static final int BUSINESS_TYPE_KC = 71;
	// 转账
	public static final int BUSINESS_TYPE_ZZ = 81;
	// lsy销售
	public static final int BUSINESS_TYPE_LSY = 91;
	// 认证
	public static final int BUSINESS_TYPE_RZ = 92;
	//只录入卡号
	public static final int BUSINESS_TYPE_ONLY_CARDNUM = 93;
	
	public static final String NO_PIN_FLAG_F = "FFFFFFFFFFFFFFFF";
	public static final String NO_PIN_FLAG_20 = "2020202020202020";

	// MAC、PIN、MASTERKEY使用的Key类型
	//  01表示M/S卡（磁条卡）MasterKey 
	//	02表示M/S卡（磁条卡）Pin Key
	//	03表示M/S卡（磁条卡）Mac Key
	//	04表示IC卡（接触式芯片销子卡）MasterKey
	//	05表示IC卡（接触式芯片销子卡）Pin Key
	//	06表示IC卡（接触式芯片销子卡）Mac Key
	public static final int MASTERKEY_INDEX = 1;
	public static final int PIN_KEY_INDEX = 2;
	public static final int MAC_KEY_INDEX = 3; // 单倍长MAC密钥使用此密钥位置，
												// 双倍长MAC密钥使用PIN密钥位置

	// 无密码验证、初始化签到使用的类型
	public static final String ZZTX = "ZZTX";
	public static final String PHONEUUID = "DF52";
	public static final String T1 = "T1"; //T1
	public static final int SIGN_IN_FAILED = -403; //签到时需要重签
	public static final int SIGN_IN_FAILED_NEED_MK = -404; //签到时需MasterKey重签
	/**
	 * Success is positive and every failure code in this group is negative, while the timeout uses
	 * the positive value 240.
	 */
	public static final int OPERATE_SUCCESS = 100;
	public static final int OPERATE_FAILED = -100;
	public static final int OPERATE_TIMEOUT = 240;
	public static final int NEXT_STEP_FAILED_LINK = -401; //检测到IC卡只能走闪付
	public static final int UPDATE_ARGS_FAILED = -402; //更新参数公钥时需要重新签到

	// CCPD显示输入密码明文密码,N为掩码，C为一个掩码输入完显示数字才跳转到下一个掩码
	public static final short[] SHOW_PWD_TYPE = { 1 };
	// 照片分辨率
	public static final int DES_PIC_WIDTH = 1024;
	/**
	 * Together with DES_PIC_WIDTH this sets a 1024 by 768 target, a 4:3 ratio.
	 */
	public static final int DES_PIC_HEIGHT = 768;
	public static final int DES_PIC_MAX_SIZE = 200;
	public static final int DES_PIC_MIN_SIZE = 50;
	// 自动检查更新
	public static final Long APP_UPDATE = 1 * 6 * 60 * 60 * 1000L;
	public static String telNumber = "400-000-0000";
	public static String productCode = "M20141113529";
	public static String INIT_PAGE_PATH = "file:///android_asset/initPages/resource/index.html";
	/**
	 * Copies INIT_PAGE_PATH's value at class initialization, so reassigning INIT_PAGE_PATH later
	 * does not change this field.
	 */
	public static String INIT_OLD_PAGE_PATH = INIT_PAGE_PATH;
	public static String INIT_ERROR_PAGE_PATH = "file:///android_asset/initPages/resource/error.html";
	public static String INIT_ERROR_INDIDE_PAGE_PATH = "file:///android_asset/initPages/resource/error_inside.html";
	// 商户标记
	public final static String MD = "MD";
	/**
	 * Message-center page size, twice the general LIST_SIZE of 10.
	 */
	public static final int MSG_CENTER_PAGE_SIZE = 20;

	/** 列表每页条数 */
	public static final int LIST_SIZE = 10;
	/** 邮费费率 */
	public static final float CCPB_FEE = 3;
	/** 倒计时60秒 */
	public final static long COUNT_DOWN_TIME = 60000L;
	
	public static final String LEFU_CUSTOMER_CODE = "0004";
	
	

}
