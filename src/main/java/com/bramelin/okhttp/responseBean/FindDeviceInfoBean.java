package com.bramelin.okhttp.responseBean;

/**
 * One POS device record: id, serial, type, activation flag, bound phone number, MAC and name, all
 * private strings with getters and setters. It extends BaseResponseBean, so each entry also
 * carries success and error fields. Its toString is the inherited one, so it prints only those
 * base fields and none of the device data.
 */
public class FindDeviceInfoBean extends BaseResponseBean {
    private String posId;
    private String posSn;
    private String type;
    private String isActivitySn;
    private String bindPhoneNo;
    private String posMac;
    private String posName;//pos名称

    public String getPosId() {
        return posId;
    }
    public void setPosId(String posId) {
        this.posId = posId;
    }
    public String getPosSn() {
        return posSn;
    }
    public void setPosSn(String posSn) {
        this.posSn = posSn;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getBindPhoneNo() {
        return bindPhoneNo;
    }
    public void setBindPhoneNo(String bindPhoneNo) {
        this.bindPhoneNo = bindPhoneNo;
    }

    public String getPosMac() {
        return posMac;
    }

    public void setPosMac(String posMac) {
        this.posMac = posMac;
    }

    public String getPosName() {
        return posName;
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }

    public String getIsActivitySn() {
        return isActivitySn;
    }

    public void setIsActivitySn(String isActivitySn) {
        this.isActivitySn = isActivitySn;
    }
}
