package com.dralero.ctmpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * mpos设置监听回调
 *
 */
public abstract class MPOSControllerCallback {

	/**
	 * Empty default. Left alone, the version result is dropped.
	 */
	public void  onGetMPOSVersionSuc(MPOSVersion posVersion){};
	
	/**
	 * 下发TMK成功
	 */
	public void onDisperseTMKSuc(){};
	
	/**
	 * 下发WK成功
	 */
	public void onDisperseWKSuc(){};

	/**
	 * 计算MAC成功
	 * @param mab 计算的MAC值
	 */
	public void onCalMACSuc(byte [] mab){};
	
	/**
	 * 获取时间成功
	 * @param dataTime 时间
	 */
	public void onGetTimeSuc(String dataTime){};

	/**
	 * 设置时间成功
	 */
	public void onSetTimeSuc(){};
	
	/**
	 * 终端复位成功
	 */
	public void onResetSuc(){};


	/**
	 * CA下载成功
	 */
	public void onUpCASuc(){};

	/**
	 * AID下载成功
	 */
	public void onUpAIDSuc(){};
	
	/**
	 * 结束PBOC成功
	 */
	public void onEndPBOCSuc(){};

	
	
	/**
	 * 设置数据1成功
	 */
	public void onSetDataOneSuc(){};
	
	/**
	 * 获取数据1成功
	 * @param data 数据1
	 */
	public void onGetDataOneSuc(String data){};
	
	/**
	 * 设置数据2成功
	 */
	public void onSetDataTwoSuc(){};
	
	/**
	 * 获取数据2成功
	 * @param data 数据2
	 */
	public void onGetDataTwoSuc(String data){};


	/**
	 * 检查密钥成功
	 * @param keyMap 密钥检查结果
	 */
	public void onCheckKeySuc(Map<String,Object> keyMap){};

	/**
	 * 终端显示
	 */
	public void onTerminalShowSuc(){};

	/**
	 * 检测到刷卡事件
	 */
	public void onCardSwipeDetected(int resultCode){};

	/**
	 * 检测到密码输入事件
	 */
	public void onPinEnterDetected(int resultCode){};

	/**
	 * The only abstract method, so every subclass must handle errors. All other callbacks are
	 * empty defaults, and a subclass overrides just the ones it needs.
	 */
	public abstract void onError(int errorResultCode,String result);


	public void onCardSwipeSuc(String pan, String expireDT, String oneTD, String twoTD, String threeTD){};

	public void onPinInputSuc(int pinLen,byte [] result){};
	/**
	 * reslult is the raw response, and pan, twoTD and expireDT are passed as separate strings
	 * beside it.
	 */
	public void onStartPbocSuc(byte [] reslult, String pan, String twoTD, String expireDT, String execute){};
	public void onSecondPbocSuc(byte[] result){};
	
	/**
	 * 升级进度监听
	 * @param progress 升级进度
	 * @param isSuc true 有进度   false 升级失败
	 */
	public void onUpdateResult(int progress,boolean isSuc){};

}
