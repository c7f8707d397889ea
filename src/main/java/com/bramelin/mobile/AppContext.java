package com.bramelin.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import cn.jpush.android.api.JPushInterface;
import cn.welvimex.tech.api.dao.DeviceDao;

import com.baidu.location.LocationClient;
import com.bramelin.mobile.api.CustomerAppAPI;
import com.bramelin.mobile.api.MesAPI;
import com.bramelin.mobile.bbpos.BTbbposCaller;
import com.bramelin.mobile.client.bean.lefut.MerchantFuncVO;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.MsgCodeMap;
import com.bramelin.mobile.utils.vo.NaviPage;
import com.bramelin.mobile.widget.ADInfo;
import com.bramelin.mobile.widget.CheckDialog;
import com.bramelin.okhttp.responseBean.PerfectInfoBean;
import com.dornenex.pos.AcDeviceControl;
import com.dralero.lefumpos.MPOSController;
import com.dspread.xpos.QPOSService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;
import com.landicorp.android.mpos.reader.LandiMPOS;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.addsection.DebitChange.MyDebitCardRes;
import com.lansavex.bramelin.mobile.bbpos.MeBTbbposCaller;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeMsgCodeMap;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.lansavex.bramelin.mobile.widget.MeADInfo;
import com.lansavex.bramelin.mobile.widget.MeCheckDialog;
import com.lansavex.bramelin.okhttp.responseBean.MePerfectInfoBean;
import com.mf.mpos.lefu.MfMposApi;
import com.newland.controller.NewLandPos;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.whty.lfmposlib.LfMposApi;
import com.zaldalia.p27.lib.lefu.CDCSwiperControolerForLeFu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 全局应用程序类：保存登录用户、机具和当前交易的信息，持有各读卡器对象
 * 
 * Values the app keeps across restarts go through the SharedPreferences file PREFS_NAME, one key
 * per getter (the getter's name without get/is, first letter lower-case). Getters read the file of
 * the running application; setters take the caller's Context.
 */
public class AppContext extends Application {

	public static final String PREFS_NAME = "app_config";

	public static AppContext appContext;

	/** 版本名称 */
	public static String versionName = "";

	/** 返回信息 */
	public static MsgCodeMap msgCodeMap;
	public static MeMsgCodeMap mEMsgCodeMap;
	/** 交易失败时后台返回的错误码对应的提示，无对应时用 msgCodeMap */
	public static Map<String, String> transErrMsgMap = new HashMap<String, String>();

	/** 后台任务线程池 */
	public static ExecutorService mPool = Executors.newCachedThreadPool();

	/** 定位 */
	public static LocationClient locClient;

	/** 当前页（首页 TAB） */
	public static NaviPage whichPage = NaviPage.MAIN;
	public static MeNaviPage mEWhichPage = MeNaviPage.MAIN;

	/*-------------------------------- 读卡器 --------------------------------*/
	public static DeviceDao deviceDao;
	public static LandiMPOS landiMPOS;
	public static MPOSController controller;
	public static NewLandPos newLandPos;
	public static BTbbposCaller bTbbposCaller;
	public static MeBTbbposCaller mEBTbbposCaller;
	public static LfMposApi lfMposApi;
	public static MfMposApi mfapi;
	public static AcDeviceControl AcApi;
	public static QPOSService qpos;
	public static CDCSwiperControolerForLeFu dlController;
	/** N38插入检测对话框 */
	private static CheckDialog checkDialog;
	private static MeCheckDialog meCheckDialog;

	/** N38是否已插上 */
	public static boolean posExist = false;
	/** M188蓝牙是否已连接 */
	public static boolean btBbposConnectState = false;
	/** Qpos是否带键盘："true"为在机具上输密码 */
	public static String qposisKeyboard;
	/** Qpos型号（A14/A19） */
	public static String QPOS_TYPE;
	/** 设备列表中选择的机具型号 */
	public static String choseDevice;
	public static boolean isBindOneDevice = false;
	public static boolean isBinding = false;
	/** N38离线消费 */
	public static boolean offlineConsume = false;

	/*-------------------------------- 当前交易 --------------------------------*/
	/** 金额，12位，单位分 */
	public static String amount;
	public static String amountForShow;
	public static String ccpbAmountForShow;
	public static String rcgAmountForShow;
	public static String lsyAmountForShow;
	public static String phonenumber;
	/** 卡类型：MAGNETIC_CARD / IC_CARD */
	public static String cardType;
	public static String track2Data;
	public static String pinBlock;
	public static String kkpinbloctype;
	public static String batchNo;
	public static String systemTrackingNumber;
	public static long timeTrace;
	/** 有效期 */
	public static String validity;
	public static String panSerial;
	public static String field55;
	public static String field55ForSign;
	public static String randomNumber;
	public static String debitCardNoField2;
	public static String debitCardNoForShow;
	public static String creditCardNoField48;
	public static String creditCardNoForShow;
	public static String whichCardNo;
	public static String idNoForCCPB;
	public static String bankName;
	public static boolean isBigBankCCPB = false;
	public static String KKOpenCode;
	public static String rechargeId;
	public static String externalId;
	public static String extOrderNo;
	public static String uniqueSrc;
	public static String transFeeType;
	/** 撤销 */
	public static String purchaseVoidAmount;
	public static String purchaseVoidOrderNo;
	public static String purchaseVoidTrackNo;
	public static String purchaseVoidbatchNo;
	/** 未签名的交易笔数 */
	public static int undoCount = 0;

	/*-------------------------------- 页面状态 --------------------------------*/
	public static boolean updateOrders = false;
	public static boolean needUpdatePayBackBindCardList = false;
	public static boolean needUpdatePayBackData = false;
	public static boolean needUpdatePayBackHistory = false;
	public static boolean needRelogin = false;
	public static boolean isCheckingUpdate = false;
	public static boolean hasNewHeaderImg = false;
	public static boolean isAuditing = false;
	/** 信用卡认证状态 */
	public static String isAuthentication;
	public static boolean isSpinnerOpen = false;
	public static boolean isNeedLoad = false;
	public static boolean KCisNeedLoad = false;
	public static boolean TXisNeedrf = false;
	public static boolean IS_RESUME = false;
	public static boolean TRADE_IS_FLASH = false;
	public static boolean TRADE_IS_LOARMORE = false;
	public static boolean isFromMain = false;
	public static boolean isNotification = false;
	public static boolean isfirst = true;
	public static String FIND_SET_PSW;
	public static String lsy_url;
	/** 乐收银是否已购买（"1" 已购买）；没有任何地方写入，默认未购买，A12、消息和推送入口据此选页面。 */
	public static String lsy_Isopen = "";
	public static String lsy_Amount;
	public static String lsy_Device;
	public static String yunpiao_url;
	public static String LoginkeyType;
	/** 签名页统计事件 */
	public static String event_id = "sign_page";
	public static MyDebitCardRes mTraceMyDebitCardRes;

	/** 与 isLoginStatus()、getCustomerNo()、getDevUniqueID() 同步 */
	public static boolean loginStatus = false;
	public static String customerNo;
	public static String devUniqueID;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			LefuLogger.error("versionName", e);
		}
		loginStatus = isLoginStatus();
		customerNo = getCustomerNo();
		devUniqueID = getDevUniqueID();

		msgCodeMap = new MsgCodeMap(this);
		mEMsgCodeMap = new MeMsgCodeMap(this);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Robolectric runs on a JVM where no Android native library loads.
		if ("robolectric".equals(Build.FINGERPRINT)) {
			SoLoader.setInTestMode();
		}
		Fresco.initialize(this);
		locClient = new LocationClient(getApplicationContext());
		JPushInterface.init(this);
	}

	/*-------------------------------- 读卡器 --------------------------------*/

	/**
	 * 设置当前机具类型，并创建它的读卡器对象（已创建的不再重建，保持连接）
	 */
	public static void initDevice(Context context, DevizeType devizeType) {
		setCurrDevizeType(context, devizeType);
		if (devizeType == DevizeType.N38) {
			if (checkDialog == null) {
				checkDialog = new CheckDialog(context);
			}
		} else if (devizeType == DevizeType.M188) {
			bTbbposCaller = BTbbposCaller.getInstance(context);
		} else {
			initReader(context, devizeType);
		}
	}

	/** 商户版：N38、M188 用商户版的类，其余读卡器两个版本共用 */
	public static void initMeDevice(Context context, MeDevizeType devizeType) {
		setMeCurrDevizeType(context, devizeType);
		if (devizeType == MeDevizeType.N38) {
			if (meCheckDialog == null) {
				meCheckDialog = new MeCheckDialog(context);
			}
		} else if (devizeType == MeDevizeType.M188) {
			mEBTbbposCaller = MeBTbbposCaller.getInstance(context);
		} else {
			// Both enums give each reader the same id.
			initReader(context, DevizeType.getDevizeType(devizeType.getValue()));
		}
	}

	private static void initReader(Context context, DevizeType devizeType) {
		switch (devizeType) {
		case M35:
		case LD18:
			landiMPOS = LandiMPOS.getInstance(context.getApplicationContext());
			break;
		case C821:
			controller = MPOSController.getInstance(context);
			break;
		case ME30:
			if (newLandPos == null) {
				newLandPos = new NewLandPos(context);
			}
			break;
		case TY:
			if (lfMposApi == null) {
				lfMposApi = new LfMposApi(context);
			}
			break;
		case MF:
			if (mfapi == null) {
				mfapi = new MfMposApi(context);
			}
			break;
		case IC:
			AcApi = AcDeviceControl.getInstance(context);
			break;
		case Qpos:
			if (qpos == null) {
				qpos = new QPOSService(context);
			}
			break;
		case DL:
			if (dlController == null) {
				dlController = new CDCSwiperControolerForLeFu(context);
			}
			break;
		default:
			break;
		}
	}

	/** N38插入检测：界面可见时打开，离开时关闭 */
	public static void isEnableCheckDialog(boolean enable, Activity activity) {
		if (checkDialog != null) {
			if (enable) {
				checkDialog.enable(activity);
			} else {
				checkDialog.disable();
			}
		}
	}

	public static void isMeEnableCheckDialog(boolean enable, Activity activity) {
		if (meCheckDialog != null) {
			if (enable) {
				meCheckDialog.enable(activity);
			} else {
				meCheckDialog.disable();
			}
		}
	}

	/** 在机具屏幕上显示文字（联迪机具） */
	public static void DisplayDev(String text) {
		LefuLogger.info("DisplayDev:" + text);
		DevizeType type = getCurrDevizeType();
		if ((type == DevizeType.M35 || type == DevizeType.LD18) && landiMPOS != null) {
			landiMPOS.displayLines(0, 0, text, true, 30, null);
		}
	}

	public static DevizeType getCurrDevizeType() {
		return DevizeType.getDevizeType(sp().getInt("currDevizeType", DevizeType.NULL.getValue()));
	}

	/** A null type is stored as DevizeType.NULL. */
	public static void setCurrDevizeType(Context context, DevizeType devizeType) {
		edit(context).putInt("currDevizeType", devizeType == null ? DevizeType.NULL.getValue() : devizeType.getValue()).commit();
	}

	public static MeDevizeType getMeCurrDevizeType() {
		return MeDevizeType.getDevizeType(sp().getInt("meCurrDevizeType", MeDevizeType.NULL.getValue()));
	}

	public static void setMeCurrDevizeType(Context context, MeDevizeType devizeType) {
		edit(context).putInt("meCurrDevizeType", devizeType == null ? MeDevizeType.NULL.getValue() : devizeType.getValue()).commit();
	}

	/**
	 * 最近一次连接的机具（按类型和通信方式）；没有保存时返回 null
	 */
	public static DevizeInfo getDevizeInfo(Context context, DevizeType devizeType, DevizeMode devizeMode) {
		String key = "dev_" + devizeType.getValue() + "_" + devizeMode.getValue();
		String id = sp(context).getString(key + "_id", "");
		if ("".equals(id)) {
			return null;
		}
		DevizeInfo info = new DevizeInfo(devizeType, devizeMode);
		info.id = id;
		info.name = sp(context).getString(key + "_name", "");
		return info;
	}

	/**
	 * 保存（isDelete 为 false）或删除（true）机具信息
	 */
	public static void setDeviceInfo(boolean isDelete, DevizeInfo info, Context context) {
		String key = "dev_" + info.devizeType.getValue() + "_" + info.devizeMode.getValue();
		saveDevice(context, isDelete, key, info.id, info.name);
	}

	public static MeDevizeInfo getMeDevizeInfo(Context context, MeDevizeType devizeType, MeDevizeMode devizeMode) {
		String key = "medev_" + devizeType.getValue() + "_" + devizeMode.getValue();
		String id = sp(context).getString(key + "_id", "");
		if ("".equals(id)) {
			return null;
		}
		MeDevizeInfo info = new MeDevizeInfo(devizeType, devizeMode);
		info.id = id;
		info.name = sp(context).getString(key + "_name", "");
		return info;
	}

	public static void setMeDeviceInfo(boolean isDelete, MeDevizeInfo info, Context context) {
		String key = "medev_" + info.devizeType.getValue() + "_" + info.devizeMode.getValue();
		saveDevice(context, isDelete, key, info.id, info.name);
	}

	private static void saveDevice(Context context, boolean isDelete, String key, String id, String name) {
		SharedPreferences.Editor editor = edit(context);
		if (isDelete) {
			editor.remove(key + "_id").remove(key + "_name");
		} else {
			editor.putString(key + "_id", id).putString(key + "_name", name);
		}
		editor.commit();
	}

	/** 删除所有保存的机具，当前机具类型复位 */
	public static void delAllDev(Context context) {
		delDevices(context, "dev_");
		setCurrDevizeType(context, DevizeType.NULL);
	}

	public static void delMeAllDev(Context context) {
		delDevices(context, "medev_");
		setMeCurrDevizeType(context, MeDevizeType.NULL);
	}

	private static void delDevices(Context context, String prefix) {
		SharedPreferences.Editor editor = edit(context);
		for (String key : sp(context).getAll().keySet()) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/** 选择的联迪/得理机具型号（M35p、C821E 等） */
	public static String getLiandiType() {
		return choseDevice;
	}

	/*-------------------------------- 退出登录 --------------------------------*/

	/**
	 * 退出登录：清除登录状态和密钥，停止定位（机具由调用者在退出前关闭）
	 */
	public static void logout(Context context) {
		loginStatus = false;
		edit(context).putBoolean("loginStatus", false).remove("loginKey").remove("ltLoginKey")
				.remove("macKey").remove("pKey").commit();
		if (locClient != null && locClient.isStarted()) {
			locClient.stop();
		}
	}

	/*-------------------------------- 网络接口 --------------------------------*/

	public static CustomerAppAPI getCustomerAppAPI() {
		return retrofit(A.LEFU_CUSTOMERAPP).create(CustomerAppAPI.class);
	}

	public static MesAPI getMesAPI() {
		return retrofit(A.LEFU_MES).create(MesAPI.class);
	}

	/** 商户版的 mes 地址 */
	public static MesAPI getMeForMesAPI() {
		return retrofit(MeA.LEFU_MES).create(MesAPI.class);
	}

	/** The server-address setting is read on each call. */
	private static Retrofit retrofit(String baseUrl) {
		return new Retrofit.Builder().baseUrl(ServerAddress.url(baseUrl))
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
	}

	/*-------------------------------- 登录信息 --------------------------------*/

	public static boolean isLoginStatus() {
		return sp().getBoolean("loginStatus", false);
	}

	public static void setLoginStatus(Context context, boolean status) {
		loginStatus = status;
		edit(context).putBoolean("loginStatus", status).commit();
	}

	public static boolean isFirstStart() {
		return sp().getBoolean("firstStart", true);
	}

	public static void setFirstStart(Context context, boolean first) {
		edit(context).putBoolean("firstStart", first).commit();
	}

	/** 首页引导 */
	public static boolean isFirstIntroduction() {
		return sp().getBoolean("firstIntroduction", true);
	}

	public static void setFirstInstruction(Context context, boolean first) {
		edit(context).putBoolean("firstIntroduction", first).commit();
	}

	/** 登录手机号 */
	public static String getUserName() {
		return getString("userName");
	}

	public static void setUerName(Context context, String userName) {
		putString(context, "userName", userName);
	}

	public static String getPhone() {
		return getUserName();
	}

	public static String getCustomerNo() {
		return getString("customerNo");
	}

	public static void setCustomerNo(Context context, String no) {
		customerNo = no;
		putString(context, "customerNo", no);
	}

	public static String getCustomerName() {
		return getString("customerName");
	}

	public static void setCustomerName(Context context, String name) {
		putString(context, "customerName", name);
	}

	public static String getMerchantName() {
		return getString("merchantName");
	}

	public static void setMerchantName(Context context, String name) {
		putString(context, "merchantName", name);
	}

	public static String getMCC() {
		return getString("mcc");
	}

	public static String getMcc() {
		return getMCC();
	}

	public static void setMCC(Context context, String mcc) {
		putString(context, "mcc", mcc);
	}

	/** llk */
	public static String getLoginKey() {
		return getString("loginKey");
	}

	public static void setLoginKey(Context context, String key) {
		putString(context, "loginKey", key);
	}

	/** ilk */
	public static String getLtLoginKey() {
		return getString("ltLoginKey");
	}

	public static void setLtLoginKey(Context context, String key) {
		putString(context, "ltLoginKey", key);
	}

	/** ilk 也是客户端接口的 token */
	public static String getToken() {
		return getLtLoginKey();
	}

	/** mk */
	public static String getMacKey() {
		return getString("macKey");
	}

	public static void setMacKey(Context context, String key) {
		putString(context, "macKey", key);
	}

	/** pk */
	public static String getnfcPK() {
		return getString("pKey");
	}

	public static void setPKey(Context context, String key) {
		putString(context, "pKey", key);
	}

	public static String getOperatorCode() {
		return getString("operatorCode");
	}

	public static void setOperatorCode(Context context, String code) {
		putString(context, "operatorCode", code);
	}

	/** VISITOR 等 */
	public static String getOperatorType() {
		return getString("operatorType");
	}

	public static void setOperatorType(Context context, String type) {
		putString(context, "operatorType", type);
	}

	public static String getDevUniqueID() {
		return getString("devUniqueID");
	}

	public static void setDevUniqueID(Context context, String id) {
		devUniqueID = id;
		putString(context, "devUniqueID", id);
	}

	public static int getDisplayWidth() {
		return sp().getInt("displayWidth", 0);
	}

	public static void setDisplayWidth(Context context, int width) {
		edit(context).putInt("displayWidth", width).commit();
	}

	public static int getDisplayHeight() {
		return sp().getInt("displayHeight", 0);
	}

	public static void setDisplayHeight(Context context, int height) {
		edit(context).putInt("displayHeight", height).commit();
	}

	/*-------------------------------- 机具信息 --------------------------------*/

	public static String getTerminalCode() {
		return getString("terminalCode");
	}

	public static void setTerminalCode(Context context, String code) {
		putString(context, "terminalCode", code);
	}

	public static String getStoreCode() {
		return getString("storeCode");
	}

	public static void setStoreCode(Context context, String code) {
		putString(context, "storeCode", code);
	}

	public static String getLsyTerminalCode() {
		return getString("lsyTerminalCode");
	}

	public static void setLsyTerminalCode(Context context, String code) {
		putString(context, "lsyTerminalCode", code);
	}

	public static String getLsyStoreCode() {
		return getString("lsyStoreCode");
	}

	public static void setLsyStoreCode(Context context, String code) {
		putString(context, "lsyStoreCode", code);
	}

	public static String getSn() {
		return getString("sn");
	}

	public static void setSn(Context context, String sn) {
		putString(context, "sn", sn);
	}

	/** 绑定机具的蓝牙地址 */
	public static String getMachineUniqueID() {
		return getString("machineUniqueID");
	}

	public static void setMachineUniqueID(Context context, String id) {
		putString(context, "machineUniqueID", id);
	}

	public static String getDevName() {
		return getString("devName");
	}

	public static void setDevName(Context context, String name) {
		putString(context, "devName", name);
	}

	/** 用户绑定的机具类型，逗号分隔；"N" 为未绑定 */
	public static String getUserDevizeType() {
		return sp().getString("userDevizeType", "N");
	}

	public static void setUserDevizeType(Context context, String types) {
		putString(context, "userDevizeType", types);
	}

	public static boolean isDeviceIsBind() {
		return sp().getBoolean("deviceIsBind", false);
	}

	public static void setDeviceIsBind(Context context, boolean bind) {
		edit(context).putBoolean("deviceIsBind", bind).commit();
	}

	public static boolean isDeviceIsConfiged() {
		return sp().getBoolean("deviceIsConfiged", false);
	}

	public static void setDeviceIsConfiged(Context context, boolean configed) {
		edit(context).putBoolean("deviceIsConfiged", configed).commit();
	}

	public static boolean isActivityDevice() {
		return sp().getBoolean("activityDevice", false);
	}

	public static void setActivityDevice(Context context, boolean activity) {
		edit(context).putBoolean("activityDevice", activity).commit();
	}

	/** 签到成功 */
	public static boolean isInitSuccess() {
		return sp().getBoolean("initSuccess", false);
	}

	public static void setInitSuccess(Context context, boolean success) {
		edit(context).putBoolean("initSuccess", success).commit();
	}

	/** 参数更新成功 */
	public static boolean isUpdateArgsSucc() {
		return sp().getBoolean("updateArgsSucc", false);
	}

	public static void setUpdateArgsSucc(Context context, boolean success) {
		edit(context).putBoolean("updateArgsSucc", success).commit();
	}

	public static boolean isLsyInitSuccess() {
		return sp().getBoolean("lsyInitSuccess", false);
	}

	public static void setLsyInitSuccess(Context context, boolean success) {
		edit(context).putBoolean("lsyInitSuccess", success).commit();
	}

	public static boolean isLsyUpdateArgsSucc() {
		return sp().getBoolean("lsyUpdateArgsSucc", false);
	}

	public static void setLsyUpdateArgsSucc(Context context, boolean success) {
		edit(context).putBoolean("lsyUpdateArgsSucc", success).commit();
	}

	/** "0" LD18（无键盘），"1" M35 */
	public static String getLd18tag(Context context) {
		return sp(context).getString("ld18tag", "");
	}

	public static void setLd18tag(Context context, String tag) {
		putString(context, "ld18tag", tag);
	}

	public static String getQposType() {
		return getString("qposType");
	}

	public static void setQposType(Context context, String type) {
		putString(context, "qposType", type);
	}

	/** Qpos 终端校验密钥 */
	public static String getTck() {
		return getString("tck");
	}

	public static void setTck(Context context, String tck) {
		putString(context, "tck", tck);
	}

	public static String getBBPOSuid() {
		return getString("bbposUid");
	}

	public static void setBBPOSuid(Context context, String uid) {
		putString(context, "bbposUid", uid);
	}

	/** 刷卡费率 */
	public static String getRate() {
		return getString("rate");
	}

	public static void setRate(Context context, String rate) {
		putString(context, "rate", rate);
	}

	/*-------------------------------- 商户信息 --------------------------------*/

	public static String getVipFlag() {
		return getString("vipFlag");
	}

	public static void setVipFlag(Context context, String flag) {
		putString(context, "vipFlag", flag);
	}

	public static String getVipContent() {
		return getString("vipContent");
	}

	public static void setVipContent(Context context, String content) {
		putString(context, "vipContent", content);
	}

	public static String getProductType() {
		return getString("productType");
	}

	public static void setProductType(Context context, String type) {
		putString(context, "productType", type);
	}

	public static String getIsFormal() {
		return getString("isFormal");
	}

	public static void setIsFormal(Context context, String formal) {
		putString(context, "isFormal", formal);
	}

	public static boolean getIsPlugUser() {
		return sp().getBoolean("isPlugUser", false);
	}

	public static void setIsPlugUser(Context context, boolean plugUser) {
		edit(context).putBoolean("isPlugUser", plugUser).commit();
	}

	public static String getSettleCareName() {
		return getString("settleCareName");
	}

	public static void setSettleCareName(Context context, String name) {
		putString(context, "settleCareName", name);
	}

	public static String getSettleCareFlag() {
		return getString("settleCareFlag");
	}

	public static void setSettleCareFlag(Context context, String flag) {
		putString(context, "settleCareFlag", flag);
	}

	public static String getCashAbleAmount() {
		return getString("cashAbleAmount");
	}

	public static void setCashAbleAmount(Context context, String amount) {
		putString(context, "cashAbleAmount", amount);
	}

	public static String getCanotCashReason() {
		return getString("canotCashReason");
	}

	public static void setCanotCashReason(Context context, String reason) {
		putString(context, "canotCashReason", reason);
	}

	public static String getRzCardNo() {
		return getString("rzCardNo");
	}

	public static void setRzCardNo(Context context, String cardNo) {
		putString(context, "rzCardNo", cardNo);
	}

	/** 完善信息草稿 */
	public static PerfectInfoBean getPerfectInfo() {
		return new Gson().fromJson(sp().getString("perfectInfo", null), PerfectInfoBean.class);
	}

	public static void setPerfectInfo(Context context, PerfectInfoBean info) {
		putString(context, "perfectInfo", new Gson().toJson(info));
	}

	public static MePerfectInfoBean getMePerfectInfo() {
		return new Gson().fromJson(sp().getString("mePerfectInfo", null), MePerfectInfoBean.class);
	}

	public static void setMePerfectInfo(Context context, MePerfectInfoBean info) {
		putString(context, "mePerfectInfo", new Gson().toJson(info));
	}

	/**
	 * 后台下发的商户功能列表：没有保存的列表，返回 null（只显示固定功能）
	 */
	public static List<MerchantFuncVO> getFuncList() {
		return null;
	}

	public static List<MerchantFuncVO> getMEFuncList() {
		return null;
	}

	/*-------------------------------- 手势密码 --------------------------------*/

	public static String getGesture() {
		return getString("gesture");
	}

	public static void setGesture(Context context, String gesture) {
		putString(context, "gesture", gesture);
	}

	public static void setIsGesture(Context context, String flag) {
		putString(context, "isGesture", flag);
	}

	public static void setNeedGuesture(Context context, boolean need) {
		edit(context).putBoolean("needGesture", need).commit();
	}

	/** 手势密码剩余尝试次数 */
	public static int getTryTime() {
		return sp().getInt("tryTime", 5);
	}

	public static void setTryTime(Context context, int tryTime) {
		edit(context).putInt("tryTime", tryTime).commit();
	}

	/*-------------------------------- 首页数据 --------------------------------*/

	/**
	 * 广告列表：Java 序列化后 Base64（Base64.DEFAULT）编码的字符串，由 Tools.String2SceneList 还原
	 */
	public static String getImaList() {
		return getString("imaList");
	}

	public static void setImaList(Context context, List<ADInfo> list) throws IOException {
		putString(context, "imaList", serialize(list));
	}

	public static String getMeImaList() {
		return getString("meImaList");
	}

	public static void setMeImaList(Context context, List<MeADInfo> list) throws IOException {
		putString(context, "meImaList", serialize(list));
	}

	/** 广告曝光记录，编码同 getImaList，由 String2mapSceneList 还原 */
	public static String getImaListpm() {
		return getString("imaListpm");
	}

	public static void setImaListpm(Context context, List<Map<String, String>> list) throws IOException {
		putString(context, "imaListpm", serialize(list));
	}

	private static String serialize(Object list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(list);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
	}

	/** H5页面的首页路径 */
	public static String getOldPageIndex() {
		return sp().getString("oldPageIndex", AppConfig.INIT_OLD_PAGE_PATH);
	}

	public static void setOldPageIndex(Context context, String path) {
		putString(context, "oldPageIndex", path);
	}

	public static void setPageIndex(Context context, String path) {
		setOldPageIndex(context, path);
	}

	public static String getPageVersion() {
		return getString("pageVersion");
	}

	public static void setPageVersion(Context context, String version) {
		putString(context, "pageVersion", version);
	}

	public static void setAppUpdateTime(Context context, long time) {
		edit(context).putLong("appUpdateTime", time).commit();
	}

	public static String getJpushRegistionId() {
		return getString("jpushRegistionId");
	}

	public static void setJpushRegistionId(Context context, String id) {
		putString(context, "jpushRegistionId", id);
	}

	/** 消息中心推送注册结果："success" 为已注册 */
	public static String getMsgCenterRegisterJpushState() {
		return getString("msgCenterRegisterJpushState");
	}

	public static void setMsgCenterRegisterJpushState(Context context, String state) {
		putString(context, "msgCenterRegisterJpushState", state);
	}

	public static boolean getNeedShowAutoRollinDialog() {
		return sp().getBoolean("needShowAutoRollinDialog", true);
	}

	public static void setNeedShowAutoRollinDialog(Context context, boolean show) {
		edit(context).putBoolean("needShowAutoRollinDialog", show).commit();
	}

	/*-------------------------------- 定位 --------------------------------*/

	/** "T纬度|经度" */
	public static String getLocateData() {
		return getString("locateData");
	}

	public static void setLocateData(Context context, String data) {
		putString(context, "locateData", data);
	}

	/** 上次上送基站信息的时间 yyyy-MM-dd HH:mm:ss，没有时为 "" */
	public static String getLastLocateTime() {
		return getString("lastLocateTime");
	}

	public static void setLastLocateTime(Context context) {
		putString(context, "lastLocateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
	}

	public static void clearLastLocateTime(Context context) {
		putString(context, "lastLocateTime", "");
	}

	/*-------------------------------- 通用保存 --------------------------------*/

	public static void commonSaveData(Context context, String key, String value) {
		putString(context, key, value);
	}

	public static String commonReadData(Context context, String key) {
		return sp(context).getString(key, "");
	}

	public static void commonDelData(Context context, String key) {
		edit(context).remove(key).commit();
	}

	private static SharedPreferences sp() {
		return sp(appContext);
	}

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor edit(Context context) {
		return sp(context).edit();
	}

	private static String getString(String key) {
		return sp().getString(key, "");
	}

	private static void putString(Context context, String key, String value) {
		edit(context).putString(key, value).commit();
	}
}
