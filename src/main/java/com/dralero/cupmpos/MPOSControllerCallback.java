/*
 * Abstract listener whose event methods are empty by default, so a subclass overrides only the
 * terminal events it cares about. onError is the only abstract method, and every subclass must
 * implement it. Results for card swipe, PIN entry and PBOC are delivered as strings carrying KSN,
 * random and MAC values.
 */
package com.dralero.cupmpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * mpos设置监听回调
 *
 */
public abstract class MPOSControllerCallback {

	public void  onGetMPOSVersionSuc(MPOSVersion posVersion){};
	
	/**
	 * 下发WK成功
	 */
	public void onDisperseWKSuc(){};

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
	 * MAC verification reports success and failure through two separate methods rather than
	 * through onError.
	 */
	public void onCheckMacSuc(){}
	public void onCheckMacFail(){}

	
	/**
	 * 检查密钥成功
	 * @param keyMap 密钥检查结果
	 */
	public void onCheckKeySuc(Map<String,Object> keyMap){};


	public void onDetectIC_Card(){};
	public void onCardSwipeSuc(String KSN, String random, String cusMac,
							   String pan, String expireDT,
							   String oneTD, String track){};
	public void onPinInputSuc(String random, int pinLen,String pinBlock){};
	public void onStartPbocSuc(String executeResult,String cusMac,String reslut){};
	public void onSecondPbocSuc(byte [] reslut){};

	public abstract void onError(int errorResultCode, String result);

	/**
	 * 升级进度监听
	 * @param progress 升级进度
	 * @param isSuc true 有进度   false 升级失败
	 */
	public void onUpdateResult(int progress,boolean isSuc){};

}
