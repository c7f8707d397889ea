package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

/**
 * Reply carrying a businessType and a busData string. toString prints success and whichever of
 * these is non-empty, and omits the base error fields.
 */
public class CardInfo extends BaseResponseBean {
    public String businessType;
    public String busData;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("success : " + success);
        if (!TextUtils.isEmpty(businessType)) {
            buf.append(" businessType : " + businessType);
        }

        if(!TextUtils.isEmpty(busData)){
            buf.append("busData : " + busData);
        }
        return buf.toString();
    }
}
