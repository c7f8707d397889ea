package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Reply listing POS devices as FindDeviceInfoBean items, plus errCode and errMsg. It does not
 * extend BaseResponseBean, so it has no success or return fields.
 */
public class DeviceInfoListBean {

    public ArrayList<FindDeviceInfoBean> posList;
    public String errCode;
    public String errMsg;

    /**
     * Only the error fields are joined, with no separator; posList is not printed.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (!TextUtils.isEmpty(errCode)) {
            buf.append(errCode);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            buf.append(errMsg);
        }
        return buf.toString();
    }

    public ArrayList<FindDeviceInfoBean> getPosList() {
        return posList;
    }

    public void setPosList(ArrayList<FindDeviceInfoBean> posList) {
        this.posList = posList;
    }

}
