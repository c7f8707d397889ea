/*
 * Ties each client request type to two values used when building a message: a one-byte field
 * bitmap passed in through the constructor, and a four-character message type code held in a
 * static lookup map. The byte comes from the private Bit constants, so several requests share one
 * bitmap. exist tests a field index against that byte by turning it into a BitSet through
 * ByteUtil.getBitMap, and getMsgType reads the code table. The map is filled in a static block
 * that runs once, after all constants exist, so it is complete before any caller can reach it.
 */
package com.bramelin.mobile.client.message;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务与报文位图对应关系
 */
public enum PhoneBitmap {
    /**
     * 初始化获取参数
     */
    ISUHA_API_PARAM_INIT(Bit.FIELDS_1458),

    /**
     * 交易接口
     */
    ISUHA_API_TRANS(Bit.FIELDS_14568),

    /**
     * 签名接口
     */
    ISUHA_API_SIGN(Bit.FIELDS_14568),

    /**
     * 撤销交易
     */
    TRANS(Bit.FIELDS_123458),

    /**
     * 更新参数
     */
    UPDATE_PARAMS(Bit.FIELDS_123458),

    /**
     * 查询订单
     */
    ORDER_LIST(Bit.FIELDS_123458),

    /**
     * 获取签名接口
     */
    GET_SIGN(Bit.FIELDS_123458),

    /**
     * 获取订单详情
     */
    ORDER_SETTLE_LIST(Bit.FIELDS_123458),

    /**
     * 消息接口
     */
    NOTIFICATION_LIST(Bit.FIELDS_12358),

    /**
     * 检测最新版本接口
     */
    UPDATE_APP(Bit.FIELDS_123458),
    /**
     * 获取订单详情
     */
    ORDER_MORE_LIST(Bit.FIELDS_123458),

    /**
     * 提交图片接口
     */
    SIGN_PIC(Bit.FIELDS_1234568),

    /**
     * 常见问题和帮助
     */
    USUAL_QUESTION(Bit.FIELDS_1458),

    /**
     * 校验登录密码
     */
    CHECK_LOGIN_PWD(Bit.FIELDS_123458),

    /**
     * 冲正交易接口
     */
    SEND_REVERSAL_DATA(Bit.FIELDS_1458),

    /**
     * 修改密码
     */
    CHANGE_PWD(Bit.FIELDS_123458),

    /**
     * T1列表
     */
    SETTLE_CARD_LIST(Bit.FIELDS_12358),

    /**
     * 获取省市地区
     */
    FIND_STATE_LIST(Bit.FIELDS_1458),

    /**
     * 联行号自动补全查询
     */
    BANK_NAME_AUTO_COMPLETE(Bit.FIELDS_1458),

    /**
     * 验证码
     */
    VERIFY_CODE(Bit.FIELDS_1458),

    /**
     * 注册
     */
    USER_REGIST(Bit.FIELDS_1458),

    /**
     * 设备绑定
     */
    DEVICE_BIND(Bit.FIELDS_123458),

    /**
     * 信用卡还款
     */
    CREDIT_CARD_PAY_BACK(Bit.FIELDS_123458),

    /**
     * 绑定还款信用卡
     */
    BIND_CC(Bit.FIELDS_123458),

    /**
     * 还款历史记录
     */
    REPAY_HISTORY(Bit.FIELDS_123458),

    /**
     * 删除信用卡
     */
    DELETE_CC(Bit.FIELDS_123458),

    /**
     * 话费流量充值
     */
    MOBILE_RECHARGE(Bit.FIELDS_123458),

    /**
     * 余额查询
     */
    BALANCE_SEARCH(Bit.FIELDS_123458),

    /**
     * 获取借记卡信息查询充值银行
     */
    GET_CARDINFO(Bit.FIELDS_123458),

    /**
     * 获取充值金额
     */
    GET_RECHARGEAMOUNT(Bit.FIELDS_123458),

    /**
     * 手机充值记录
     */
    GET_MR_HISTORY(Bit.FIELDS_123458),

    /**
     * 统计查询
     */
    CUSTOMER_STISTIC(Bit.FIELDS_123458),

    /**
     * 登录
     */
    LEFU_TONG_LOGIN(Bit.FIELDS_1458),

    /**
     * 登出
     */
    LEFU_TONG_LOGOUT(Bit.FIELDS_123458),

    /**
     * 设备和绑定
     */
    DEV_MERCHANT_BIND(Bit.FIELDS_123458),

    /**
     * 控制台上游通道缴费账号保存
     */
    KC_ACCOUNT(Bit.FIELDS_123458),

    /**
     * 控制台上游通道缴费返回信息签名接口
     */
    KC_SJCZ_SING(Bit.FIELDS_1234568),

    /**
     * 微信NFC交易获取签名
     */
    NFC_SIGN(Bit.FIELDS_123458),

    /**
     * 微信NFC交易
     */
    NFC_TRANS(Bit.FIELDS_1234568);

    /**
     * Filled only in the static block below and not changed afterwards, so its contents are fixed
     * once the enum class is initialised.
     */
    private static final Map<PhoneBitmap, String> TO_MSG_TYPE = new HashMap<PhoneBitmap, String>();

    static {
        // Each line ties one constant to its code string; a constant with no line here would make
        // getMsgType return null for it.
        TO_MSG_TYPE.put(ISUHA_API_PARAM_INIT, "0035");
        TO_MSG_TYPE.put(ISUHA_API_TRANS, "0043");
        TO_MSG_TYPE.put(ISUHA_API_SIGN, "0037");
        TO_MSG_TYPE.put(TRANS, "0003");
        TO_MSG_TYPE.put(UPDATE_PARAMS, "0004");
        TO_MSG_TYPE.put(ORDER_LIST, "0005");
        TO_MSG_TYPE.put(ORDER_SETTLE_LIST, "0006");
        TO_MSG_TYPE.put(NOTIFICATION_LIST, "0007");
        TO_MSG_TYPE.put(ORDER_MORE_LIST, "0009");
        TO_MSG_TYPE.put(SIGN_PIC, "0010");
        TO_MSG_TYPE.put(USUAL_QUESTION, "0011");
        TO_MSG_TYPE.put(CHECK_LOGIN_PWD, "0012");
        TO_MSG_TYPE.put(SEND_REVERSAL_DATA, "0013");
        TO_MSG_TYPE.put(CHANGE_PWD, "0014");
        TO_MSG_TYPE.put(SETTLE_CARD_LIST, "0015");
        TO_MSG_TYPE.put(FIND_STATE_LIST, "0016");
        TO_MSG_TYPE.put(BANK_NAME_AUTO_COMPLETE, "0017");
        TO_MSG_TYPE.put(VERIFY_CODE, "0018");
        TO_MSG_TYPE.put(USER_REGIST, "0019");
        TO_MSG_TYPE.put(DEVICE_BIND, "0020");
        TO_MSG_TYPE.put(CREDIT_CARD_PAY_BACK, "0021");
        TO_MSG_TYPE.put(GET_SIGN, "0022");
        TO_MSG_TYPE.put(BIND_CC, "0023");
        TO_MSG_TYPE.put(REPAY_HISTORY, "0024");
        TO_MSG_TYPE.put(DELETE_CC, "0025");
        TO_MSG_TYPE.put(KC_ACCOUNT, "0045");		//控制台上游通道缴费账号保存接口号
        TO_MSG_TYPE.put(KC_SJCZ_SING, "0046");	//控制台上游通道缴费流水验签接口号
        TO_MSG_TYPE.put(NFC_TRANS, "0050");
        TO_MSG_TYPE.put(NFC_SIGN, "0051");
        TO_MSG_TYPE.put(BALANCE_SEARCH, "0027");
        TO_MSG_TYPE.put(GET_CARDINFO, "0028");
        TO_MSG_TYPE.put(GET_RECHARGEAMOUNT, "0031");
        TO_MSG_TYPE.put(MOBILE_RECHARGE, "0032");
        TO_MSG_TYPE.put(GET_MR_HISTORY, "0033");
        TO_MSG_TYPE.put(CUSTOMER_STISTIC, "0038");
        TO_MSG_TYPE.put(LEFU_TONG_LOGIN, "0039");
        TO_MSG_TYPE.put(LEFU_TONG_LOGOUT, "0040");
        TO_MSG_TYPE.put(UPDATE_APP, "0043");
        TO_MSG_TYPE.put(DEV_MERCHANT_BIND, "0044");
    }

    /**
     * The field bitmap for this request, fixed at construction; getValue hands it out unchanged
     * and exist decodes it.
     */
    private final byte bitmap;

    private PhoneBitmap(byte bitmap) {
        this.bitmap = bitmap;
    }

    public byte getValue() {
        return bitmap;
    }

    /**
     * Looks up the argument, not the constant it is called on, so TRANS.getMsgType(ORDER_LIST)
     * gives "0005"; a null argument gives null, since HashMap.get accepts a null key.
     */
    public String getMsgType(PhoneBitmap phoneBitmap) {
        return TO_MSG_TYPE.get(phoneBitmap);
    }

    /**
     * 判断指定域是否存在
     */
    public boolean exist(int fieldIndex) {
        // Builds a fresh BitSet from the byte on every call; which index stands for which field is
        // decided by ByteUtil.getBitMap.
        BitSet bs = ByteUtil.getBitMap(bitmap);
        // BitSet.get returns false for an index past the set's length and throws
        // IndexOutOfBoundsException for a negative one.
        return bs.get(fieldIndex);
    }

    /**
     * Holds the shared bitmap bytes. As compile-time constants they are inlined where the enum
     * constants use them, so reading them while the enum is being built does not depend on class
     * initialisation order.
     */
    private final class Bit {
        private static final byte FIELDS_1458 = -103;
        private static final byte FIELDS_14568 = -99;
        private static final byte FIELDS_123458 = -7;
        private static final byte FIELDS_12358 = -23;
        private static final byte FIELDS_1234568 = -3;
    }
}
