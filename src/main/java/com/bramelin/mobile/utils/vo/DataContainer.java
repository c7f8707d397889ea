/*
 * Holds a transaction's amount, batch, processing code and reference numbers, plus a map of five
 * verification values that travel as hex-encoded BER-TLV. pageNo decides which tags getTLV51Array
 * encodes: the cvv2, validDate, IDCardNo and phoneNo setters select page 1, while setCheckCode
 * selects page 2. pushInResetKey decodes an incoming hex string and feeds each known tag through
 * those same setters, so the page afterwards follows the last tag applied.
 */
package com.bramelin.mobile.utils.vo;

import android.text.TextUtils;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.iso8583.utils.BerTlvDecoder;
import com.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.io.Serializable;
import java.util.HashMap;

public class DataContainer implements Serializable {
    private static final long serialVersionUID = 1;
    public String amount;
    public String batchNo;
    public String processCode;
    public String retrievalReferenceNumber;
    public String systemsTraceAuditNumber;
    /**
     * The constructor pre-fills this with empty strings, so every key that getTLV51Array reads is
     * present.
     */
    private HashMap<String, String> TLVMap = new HashMap<>();
    /**
     * Any value other than 1 makes getTLV51Array encode only the check code.
     */
    public int pageNo = 1;

    public DataContainer() {
        this.TLVMap.put("cvv2", "");
        this.TLVMap.put("validDate", "");
        this.TLVMap.put("IDCardNo", "");
        this.TLVMap.put("phoneNo", "");
        this.TLVMap.put("checkCode", "");
    }

    /**
     * Restores the constructor's five empty values but leaves pageNo as it was.
     */
    public void reset51Data() {
        this.TLVMap.put("cvv2", "");
        this.TLVMap.put("validDate", "");
        this.TLVMap.put("IDCardNo", "");
        this.TLVMap.put("phoneNo", "");
        this.TLVMap.put("checkCode", "");
    }

    /**
     * Returns the live map, so a caller's edits change what getTLV51Array encodes.
     */
    public HashMap<String, String> getMap() {
        return this.TLVMap;
    }

    public void setCvv2(String cvv2) {
        this.pageNo = 1;
        this.TLVMap.put("cvv2", cvv2);
    }

    public void setValidDate(String validDate) {
        this.pageNo = 1;
        this.TLVMap.put("validDate", validDate);
    }

    public void setIDCardNo(String IDCardNo) {
        this.pageNo = 1;
        this.TLVMap.put("IDCardNo", IDCardNo);
    }

    public void setPhoneNo(String phoneNo) {
        this.pageNo = 1;
        this.TLVMap.put("phoneNo", phoneNo);
    }

    public void setCheckCode(String checkCode) {
        this.pageNo = 2;
        this.TLVMap.put("checkCode", checkCode);
    }

    /**
     * Page 1 yields DF13, DF18, DF14 and DF15, in that order, from cvv2, validDate, IDCardNo and
     * phoneNo; any other page yields only DF16 from checkCode. Values become bytes in the platform
     * default charset, and the encoded result comes back as a hex string.
     */
    public String getTLV51Array() {
        BerTlvObject[] TLVArray;
        if (this.pageNo == 1) {
            TLVArray = new BerTlvObject[]{new BerTlvObject("DF13", this.TLVMap.get("cvv2").getBytes()), new BerTlvObject("DF18", this.TLVMap.get("validDate").getBytes()), new BerTlvObject("DF14", this.TLVMap.get("IDCardNo").getBytes()), new BerTlvObject("DF15", this.TLVMap.get("phoneNo").getBytes())};
        } else {
            TLVArray = new BerTlvObject[]{new BerTlvObject("DF16", this.TLVMap.get("checkCode").getBytes())};
        }
        return ISO8583Utile.bytesToHexString(new BerTlvEncoder().encode(TLVArray));
    }

    /**
     * Returns true for null or empty input and false if decoding throws; tags handled before the
     * failure stay applied.
     */
    public boolean pushInResetKey(String field51Hex) {
        if (TextUtils.isEmpty(field51Hex)) {
            return true;
        }
        try {
            LefuLogger.info("decode return field51, length:" + field51Hex.length());
            for (BerTlvObject object : new BerTlvDecoder().decode(ISO8583Utile.hexStringToByte(field51Hex))) {
                String value = new String(object.getByteValue());
                LefuLogger.info("field51:tag" + object.getTag());
                if ("DF13".equals(object.getTag())) {
                    setCvv2(value);
                }
                if ("DF18".equals(object.getTag())) {
                    setValidDate(value);
                }
                if ("DF14".equals(object.getTag())) {
                    setIDCardNo(value);
                }
                if ("DF15".equals(object.getTag())) {
                    setPhoneNo(value);
                }
                if ("DF16".equals(object.getTag())) {
                    setCheckCode(value);
                }
                // DF17 carries a pipe-separated list of tags to clear: "DF13|DF15" empties cvv2
                // and phoneNo and sets page 1. DF16 is never cleared, and returning here skips any
                // later tags.
                if ("DF17".equals(object.getTag())) {
                    // The bar is escaped because split takes a regular expression.
                    for (String errTag : value.split("\\|")) {
                        if ("DF13".equals(errTag)) {
                            setCvv2("");
                        }
                        if ("DF18".equals(errTag)) {
                            setValidDate("");
                        }
                        if ("DF14".equals(errTag)) {
                            setIDCardNo("");
                        }
                        if ("DF15".equals(errTag)) {
                            setPhoneNo("");
                        }
                    }
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
