package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

/**
 * Login reply with short-named string fields, a result code and message, and
 * creditQualificationStatus.
 */
public class LoginBean extends BaseResponseBean {
    public String oc;
    public String ot;
    public String mk;
    public String pk;
    public String llk;
    public String ilk;
    public String cn;
    public String resultCode;
    public String resultMsg;
    public String creditQualificationStatus;

    /**
     * Prints success and each non-empty oc, ot, resultCode, ilk, llk, cn and mk with a label. It
     * leaves out pk, resultMsg, creditQualificationStatus and the base error fields.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("success : " + success);
        if (!TextUtils.isEmpty(oc)) {
            buf.append("oc : " + oc);
        }
        if (!TextUtils.isEmpty(ot)) {
            buf.append("ot : " + ot);
        }
        if (!TextUtils.isEmpty(resultCode)) {
            buf.append("resultCode : " + resultCode);
        }
        if (!TextUtils.isEmpty(ilk)) {
            buf.append("ilk :" + ilk);
        }
        if (!TextUtils.isEmpty(llk)) {
            buf.append("llk : " + llk);
        }
        if (!TextUtils.isEmpty(cn)) {
            buf.append("cn : " + cn);
        }
        if (!TextUtils.isEmpty(mk)) {
            buf.append("mk : " + mk);
        }
        return  buf.toString();
    }
}
