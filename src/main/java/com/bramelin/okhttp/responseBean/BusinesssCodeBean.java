package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

/**
 * Reply whose data is a single string. toString shows only success and a non-empty reason, not
 * data.
 */
public class BusinesssCodeBean extends BaseResponseBean {
    public String data;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buf.append("reason : " + reason);
        }

        return buf.toString();
    }
}
