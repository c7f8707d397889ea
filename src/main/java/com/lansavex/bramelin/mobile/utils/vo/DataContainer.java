/*
 * Holds transaction values and the field 51 TLV data of an ISO 8583 message. The setters store
 * values in a map and set pageNo. getTLV51Array reads pageNo to encode either the four card and
 * identity tags or only the check-code tag, returned as a hex BER-TLV string. pushInResetKey feeds
 * a returned field 51 back through the same setters, so the last tag it applies decides which
 * group is encoded next.
 */
package com.lansavex.bramelin.mobile.utils.vo;

import android.text.TextUtils;

import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvDecoder;
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.lansavex.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.io.Serializable;
import java.util.HashMap;

public class DataContainer implements Serializable {
	private static final long serialVersionUID = 1L;

    public String amount;
    public String processCode;
    public String systemsTraceAuditNumber;
    public String retrievalReferenceNumber;
    public String batchNo;

    public int pageNo;

    //以下字段上送51域
    private HashMap<String,String> TLVMap = new HashMap<String, String>();

    /**
     * Pre-fills all five keys with empty strings so getTLV51Array finds a value for every tag
     * before any setter runs.
     */
    public DataContainer() {
    	pageNo = 1;
    	TLVMap.put("cvv2", "");//卡号背后的三位数。
    	TLVMap.put("validDate", "");//有效期
    	TLVMap.put("IDCardNo", "");//身份证号码
    	TLVMap.put("phoneNo", "");//手机号码
    	TLVMap.put("checkCode", "");//短信校验码
    }
    
    /**
     * Empties the five values but keeps pageNo, so the next encode uses the group chosen earlier.
     */
    public void reset51Data() {
    	TLVMap.put("cvv2", "");//卡号背后的三位数。
    	TLVMap.put("validDate", "");//有效期
    	TLVMap.put("IDCardNo", "");//身份证号码
    	TLVMap.put("phoneNo", "");//手机号码
    	TLVMap.put("checkCode", "");//短信校验码
    }
    
    /**
     * Returns the live map rather than a copy, so a caller's changes show up in the next encoded
     * field.
     */
    public HashMap<String, String> getMap() {
    	return TLVMap;
    }

    public void setCvv2(String cvv2) {
    	pageNo = 1;
    	TLVMap.put("cvv2", cvv2);//卡号背后的三位数。
    }

    public void setValidDate(String validDate) {
    	pageNo = 1;
    	TLVMap.put("validDate", validDate);//有效期
    }

    public void setIDCardNo(String IDCardNo) {
    	pageNo = 1;
    	TLVMap.put("IDCardNo", IDCardNo);//身份证号码
    }
    
    public void setPhoneNo(String phoneNo) {
    	pageNo = 1;
    	TLVMap.put("phoneNo", phoneNo);//手机号码
    }
    /**
     * This is the only setter that selects group 2; each of the other four setters switches back
     * to group 1.
     */
    public void setCheckCode(String checkCode) {
    	pageNo = 2;
    	TLVMap.put("checkCode", checkCode);//短信校验码
    }
    
    /**
     * 获得51域的tlv数组
     * @return
     */
    public String getTLV51Array() {
    	BerTlvObject[] onTlvArray;
		// Group 1 always holds DF13, DF18, DF14 and DF15 in that order, including empty values.
		if (pageNo == 1) {
	    	onTlvArray = new BerTlvObject[] {
					new BerTlvObject("DF13", TLVMap.get("cvv2").getBytes()),
					new BerTlvObject("DF18", TLVMap.get("validDate").getBytes()),
					new BerTlvObject("DF14", TLVMap.get("IDCardNo").getBytes()),
					new BerTlvObject("DF15", TLVMap.get("phoneNo").getBytes()),};
		} else {
	    	onTlvArray = new BerTlvObject[] {
					new BerTlvObject("DF16", TLVMap.get("checkCode").getBytes()),
					};
		}
		// Values become bytes in the platform default charset.
		BerTlvEncoder berEncoder = new BerTlvEncoder();
		byte[] data = berEncoder.encode(onTlvArray);
		return ISO8583Utile.bytesToHexString(data);
	}
    
    /**
     * Returns true for null or empty input without changing anything. Returns false if decoding or
     * applying throws, keeping values set before the failure.
     */
    public boolean pushInResetKey(String field51Hex) {
		boolean mustReset = true;
		try {
			if (!TextUtils.isEmpty(field51Hex)) {
				AppResultCodes.logInfo("decode return field51");
				BerTlvDecoder berDecoder = new BerTlvDecoder();
				BerTlvObject[] decodeTlvs = berDecoder.decode(ISO8583Utile
						.hexStringToByte(field51Hex));
				for (BerTlvObject obj : decodeTlvs) {
					String value = new String(obj.getByteValue());
					AppResultCodes.logInfo("field51:tag" + obj.getTag());
					if ("DF13".equals(obj.getTag())) {
						setCvv2(value);
					}
					if ("DF18".equals(obj.getTag())) {
						setValidDate(value);
					}
					if ("DF14".equals(obj.getTag())) {
						setIDCardNo(value);
					}
					if ("DF15".equals(obj.getTag())) {
						setPhoneNo(value);
					}
					if ("DF16".equals(obj.getTag())) {
						setCheckCode(value);
					}
					// DF17: 以“|”分隔的需要清空的标签列表
					if ("DF17".equals(obj.getTag())) {
						// For example, "DF13|DF15" empties cvv2 and phoneNo and sets pageNo to 1.
						String[] obj2s = value.split("\\|");
						for (String obj2 : obj2s) {
							if ("DF13".equals(obj2)) {
								setCvv2("");
							}
							if ("DF18".equals(obj2)) {
								setValidDate("");
							}
							if ("DF14".equals(obj2)) {
								setIDCardNo("");
							}
							if ("DF15".equals(obj2)) {
								setPhoneNo("");
							}
						}
						// Tags after DF17 in the same field are skipped.
						break;
					}
				}
			}
		} catch (Exception e) {
			mustReset = false;
		}
		return mustReset;
	}
    
}
