package com.dralero.qdnxmpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * Base class for device callbacks. Every handler except onError has an empty body, so a subclass
 * overrides only the events it cares about. onError is abstract, so every subclass must handle
 * errors.
 */
public abstract class MPOSControllerCallback {

    /**
     * 获取设备版本
     */
    public void onGetMPOSVersionSuc(MPOSVersion mposVersion){}

    /**
     * 发送tmk回调接口
     */
    public void onDisperseTMKSuc(){}


    /**
     * 发送wk回调接口
     */
    public void onDisperseWKSuc(){}

    /**
     * 计算MAC回调接口
     * @param mab MAC数组
     */
    public void onCalMACSuc(byte[] mab){}

    /**
     * 获取MPOS时间回调
     * @param time MPOS系统时间
     */
    public void onGetTimeSuc(String time){}

    /**
     * 设置MPOS系统时间回调
     */
    public void onSetTimeSuc(){}

    /**
     * 复位回调
     */
    public void onResetSuc(){}

    /**
     * 更新CA回调接口
     */
    public void onUpCASuc(){}

    /**
     * 更新AID回调接口
     */
    public void onUpAIDSuc(){}

    /**
     * 结束PBOC回调接口
     */
    public void onEndPBOCSuc(){}

    /***
     * 第一步参数传递 回调接口
     */
    public void onSetDataOneSuc(){}

    /***
     * 第一步获取数据回调接口
     */
    public void onGetDataOneSuc(String data){}
    /**
     * 第二步参数传递 回调接口
     */
    public void onSetDataTwoSuc(){}
    /***
     * 第二步获取数据回调接口
     */
    public void onGetDataTwoSuc(String data){}


    /**
     * 检查密钥回调接口
     * @param map 密钥信息
     */
    public void onCheckKeySuc(Map<String, Object> map){}

    /**
     * 终端显示回调接口
     */
    public void onTerminalShowSuc(){}

    /**
     * 刷卡检测回调接口
     * @param eventId 检测事件
     */
    public void onCardSwipeDetected(int eventId){}

    /**
     * 输入密码通知回调接口
     * @param eventId 输密通知事件
     */
    public void onPinEnterDetected(int eventId){}


    /**
     *刷卡 回调接口
     * @param pan 卡号
     * @param expireDT 有效期
     * @param oneTD 一磁
     * @param twoTD 二磁
     * @param threeTD 三磁
     */
    public void onCardSwipeSuc(String pan, String expireDT, String oneTD, String twoTD, String threeTD){}

    /**
     * 刷卡PIN成功回调接口
     * @param pinLen pin信息长度
     * @param pinBlock 密码
     */
    public void onPinInputSuc(int pinLen, byte[] pinBlock){}

    /**
     * 启动PBOC成功回调接口
     * @param reslult pboc信息
     * @param pan 卡号
     * @param twoTD 二磁
     * @param expireDT 有效期
     * @param isFallback 是否降级交易
     */
    public void onStartPbocSuc(byte[] reslult, String pan, String twoTD, String expireDT, boolean isFallback){}
    /**
     * 二次PBOC成功回调接口
     * @param reslut pboc信息
     */
    public void onSecondPbocSuc(byte[] reslut){}

    /**
     * 更新进度回调接口
     * @param pro 更新进度
     * @param suc 是否成功
     */
    public void onUpdateResult(int pro, boolean suc){}

    /**
     * 异常回调接口函数
     * @param errType 异常码
     * @param errMsg 异常信息
     */
    public abstract void onError(int errType, String errMsg);



}
