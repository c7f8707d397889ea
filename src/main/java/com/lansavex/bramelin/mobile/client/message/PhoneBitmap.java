/*
 * Lists the request kinds, each tied to a one-byte field bitmap and, through a static map, to a
 * four-digit message type code. MobileMsgPackager writes getValue as the first request byte. It
 * uses exist to decide which fields to write or require, and getMsgType for the type code that
 * follows. Several constants share a bitmap, such as TRANS and UPDATE_PARAMS, so the bitmap byte
 * alone does not identify the request kind. Instances carry only their final bitmap byte; the map
 * is filled once during class initialization and only read afterwards.
 */
package com.lansavex.bramelin.mobile.client.message;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 手机交易请求部分位图枚举。
 * 
 * 
 */
public enum PhoneBitmap {
	
	/** 接入行名匹配+初始化省,市 */
	ISUHA_API_PARAM_INIT(Bit.byte_1458),
	
	/** 接入行名匹配+省,市 */
	ISUHA_API_TRANS(Bit.byte_14568),
	
	/** 接入行名匹配+签名 */
	ISUHA_API_SIGN(Bit.byte_14568),
	
	/** 手机交易 */
	TRANS(Bit.byte_123458),
	
	/** 参数更新 */
	UPDATE_PARAMS(Bit.byte_123458),
	
	/** 具体订单查询 */
	ORDER_LIST(Bit.byte_123458),
	
	/** 获取签名 */
	GET_SIGN(Bit.byte_123458),
	
	/** 按商户查询结算列表 */
	ORDER_SETTLE_LIST(Bit.byte_123458),
	
	/** 交易结算信息通知和单币种汇总 */
	NOTIFICATION_LIST(Bit.byte_12358),
	
	/** 应用更新 */
	UPDATE_APP(Bit.byte_123458),
	
	/** 按月查询交易汇总 */
	ORDER_MORE_LIST(Bit.byte_123458),
	
	/** 获取签名图片 */
	SIGN_PIC(Bit.byte_1234568),
	
	/** 常见问答 */
	USUAL_QUESTION(Bit.byte_1458),
	
	/** 密码验证 */
	CHECK_LOGIN_PWD(Bit.byte_123458),
	
	/** 请求冲正数据 */
	SEND_REVERSAL_DATA(Bit.byte_1458),
	
	/** 修改密码 */
	CHANGE_PWD(Bit.byte_123458),
	
	/** 对私的 签购、电子回单、交易明细查询 */
	SETTLE_CARD_LIST(Bit.byte_12358),
	
	/** 查询下级组织机构 */
	FIND_STATE_LIST(Bit.byte_1458),
	
	/** 根据银行名称查询银行代码(模糊查询) */
	BANK_NAME_AUTO_COMPLETE(Bit.byte_1458),
	
	/** 获取验证码 */
	VERIFY_CODE(Bit.byte_1458),
	
	/** 用户注册 */
	USER_REGIST(Bit.byte_1458),
	
	/** 设备绑定 */
	DEVICE_BIND(Bit.byte_123458),
	
	/** 信用卡还款 */
	CREDIT_CARD_PAY_BACK(Bit.byte_123458),
	
	/** 绑定快捷支付 */
	BIND_CC(Bit.byte_123458),
	
	/** 查询还卡历史 */
	REPAY_HISTORY(Bit.byte_123458),
	
	/** 删除绑定卡 */
	DELETE_CC(Bit.byte_123458),
	
	/** 手机充值 */
	MOBILE_RECHARGE(Bit.byte_123458),
	
	/** 余额查询 */
	BALANCE_SEARCH(Bit.byte_123458),
	
	/** 获取卡信息 */
	GET_CARDINFO(Bit.byte_123458),
	
	/** 获取充值金额范围 */
	GET_RECHARGEAMOUNT(Bit.byte_123458),
	
	/** 获取充值历史 */
	GET_MR_HISTORY(Bit.byte_123458),
	
	/** 客户统计 */
	CUSTOMER_STISTIC(Bit.byte_123458),
	
	/** 销售员登录 */
	LEFU_TONG_LOGIN(Bit.byte_1458),
	
	/** 销售员登出 */
	LEFU_TONG_LOGOUT(Bit.byte_123458),
	
	/** 手机终端与商户的绑定 */
	DEV_MERCHANT_BIND(Bit.byte_123458),
	
	/** 快速收银 */
	KC_ACCOUNT(Bit.byte_123458),
	
	/** 快速收银签名 */
	KC_SJCZ_SING(Bit.byte_1234568),
	
	/** nfc支付签名 */
	NFC_SIGN(Bit.byte_123458),
	
	/** nfc支付提交 */
	NFC_TRANS(Bit.byte_1234568);
	
	
	/** 位图值*/
	private final byte bitmap;
	
	PhoneBitmap(byte bitmap) {
		// The bitmap is set once here and never changed.
		this.bitmap = bitmap;
	}
	
	public byte getValue(){
		return this.bitmap;
	}
	
    /** 位图常量，名称中的数字为位图所含的域号 **/
    private final class Bit {
    	
    	/**
    	 * Read with the high bit as field 1, -7 is 0xF9 (11111001), which gives fields 1, 2, 3, 4,
    	 * 5 and 8 and matches the name.
    	 */
    	private static final byte byte_123458  =  -7 ;
    	
    	/**
    	 * -103 is 0x99 (10011001), fields 1, 4, 5 and 8, so there is no operator code or login
    	 * key.
    	 */
    	private static final byte byte_1458   =  -103;
    	
    	/**
    	 * -3 is 0xFD (11111101), every field except 7.
    	 */
    	private static final byte byte_1234568  =  -3 ;

    	/**
    	 * -23 is 0xE9 (11101001), fields 1, 2, 3, 5 and 8, with no business data.
    	 */
    	private static final byte byte_12358  =  -23 ;
    	
    	/**
    	 * -99 is 0x9D (10011101), fields 1, 4, 5, 6 and 8.
    	 */
    	private static final byte byte_14568 = -99;

    }
    
	// 交易类型映射
	private static final Map<PhoneBitmap, String> TO_MSG_TYPE = new HashMap<PhoneBitmap, String>();
		
	static {
		
		// A constant missing from this map would make getMsgType return null, and the packager
		// would then throw NullPointerException when writing the type.
		TO_MSG_TYPE.put(PhoneBitmap.ISUHA_API_PARAM_INIT, "0035");
		
		TO_MSG_TYPE.put(PhoneBitmap.ISUHA_API_TRANS, "0043");
		
		TO_MSG_TYPE.put(PhoneBitmap.ISUHA_API_SIGN, "0037");
		
		TO_MSG_TYPE.put(PhoneBitmap.TRANS, "0003");
		
		TO_MSG_TYPE.put(PhoneBitmap.UPDATE_PARAMS, "0004");

		TO_MSG_TYPE.put(PhoneBitmap.ORDER_LIST, "0005");
		
		TO_MSG_TYPE.put(PhoneBitmap.ORDER_SETTLE_LIST, "0006");
		
		TO_MSG_TYPE.put(PhoneBitmap.NOTIFICATION_LIST,"0007");
		
		TO_MSG_TYPE.put(PhoneBitmap.ORDER_MORE_LIST, "0009");
		
		TO_MSG_TYPE.put(PhoneBitmap.SIGN_PIC, "0010");
		
		TO_MSG_TYPE.put(PhoneBitmap.USUAL_QUESTION, "0011");
		
		TO_MSG_TYPE.put(PhoneBitmap.CHECK_LOGIN_PWD, "0012");
		
		TO_MSG_TYPE.put(PhoneBitmap.SEND_REVERSAL_DATA, "0013");
		
		TO_MSG_TYPE.put(PhoneBitmap.CHANGE_PWD, "0014");
		
		TO_MSG_TYPE.put(PhoneBitmap.SETTLE_CARD_LIST, "0015");
		
		TO_MSG_TYPE.put(PhoneBitmap.FIND_STATE_LIST, "0016");
		
		TO_MSG_TYPE.put(PhoneBitmap.BANK_NAME_AUTO_COMPLETE, "0017");
		
		TO_MSG_TYPE.put(PhoneBitmap.VERIFY_CODE, "0018");
		
		TO_MSG_TYPE.put(PhoneBitmap.USER_REGIST, "0019");
		
		TO_MSG_TYPE.put(PhoneBitmap.DEVICE_BIND, "0020");
		
		TO_MSG_TYPE.put(PhoneBitmap.CREDIT_CARD_PAY_BACK, "0021");
		
		TO_MSG_TYPE.put(PhoneBitmap.GET_SIGN, "0022");
		
		TO_MSG_TYPE.put(PhoneBitmap.BIND_CC, "0023");
		
		TO_MSG_TYPE.put(PhoneBitmap.REPAY_HISTORY, "0024");
		
		TO_MSG_TYPE.put(PhoneBitmap.DELETE_CC, "0025");
		
		TO_MSG_TYPE.put(PhoneBitmap.KC_ACCOUNT, "0045");
		
		TO_MSG_TYPE.put(PhoneBitmap.KC_SJCZ_SING, "0046");
		
		TO_MSG_TYPE.put(PhoneBitmap.NFC_TRANS,"0050");
		
		TO_MSG_TYPE.put(PhoneBitmap.NFC_SIGN,"0051");
		
		TO_MSG_TYPE.put(PhoneBitmap.BALANCE_SEARCH,"0027");
		
		TO_MSG_TYPE.put(PhoneBitmap.GET_CARDINFO,"0028");
		
		TO_MSG_TYPE.put(PhoneBitmap.GET_RECHARGEAMOUNT,"0031");
		
		TO_MSG_TYPE.put(PhoneBitmap.MOBILE_RECHARGE,"0032");
		
		TO_MSG_TYPE.put(PhoneBitmap.GET_MR_HISTORY,"0033");
		
		TO_MSG_TYPE.put(PhoneBitmap.CUSTOMER_STISTIC,"0038");
		
		TO_MSG_TYPE.put(PhoneBitmap.LEFU_TONG_LOGIN,"0039");
		
		TO_MSG_TYPE.put(PhoneBitmap.LEFU_TONG_LOGOUT,"0040");
		
		TO_MSG_TYPE.put(PhoneBitmap.UPDATE_APP,"0043");
		
		TO_MSG_TYPE.put(PhoneBitmap.DEV_MERCHANT_BIND,"0044");
	}
	
	
	/** 获取系统消息类型 */
	public String getMsgType(PhoneBitmap pb) {
		// The lookup ignores this and uses pb, so callers pass the constant explicitly, as
		// pbm.getMsgType(pbm) does.
		return TO_MSG_TYPE.get(pb);
	}
	
	/**
	 * 判断位图中是否存在指定域
	 * @param idx 域号
	 * @return 存在返回true
	 */
	public  boolean exist(int idx){
		
		// A BitSet is rebuilt from the byte through ByteUtil.getBitMap on each call; BitSet.get
		// returns false past the last set bit and throws for a negative index.
		BitSet bs = ByteUtil.getBitMap(bitmap);
		
		return bs.get(idx);
	}
}
