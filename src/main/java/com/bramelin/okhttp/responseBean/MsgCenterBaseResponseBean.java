package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * @ClassName MsgCenterBaseResponseBean
 * @Description :消息中心相关所有相应的基类
 */
public class MsgCenterBaseResponseBean implements Serializable{
    private static final long serialVersionUID = 1L;
    public String code;
    public String msg;
    @Override
    public String toString() {
        // Joins non-empty code and msg with no separator, e.g. "0000" and "ok" give "0000ok".
        StringBuffer buf = new StringBuffer();
        if (!TextUtils.isEmpty(code)) {
            buf.append(code);
        }
        if (!TextUtils.isEmpty(msg)) {
            buf.append(msg);
        }
        return buf.toString();
    }
}
