package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Reply listing banks, each as a bankName plus cnapsNo, on top of the base success and reason
 * fields.
 */
public class BankInfo extends BaseResponseBean {
    /**
     * Initialised empty, so an instance made with the default constructor loops over a list rather
     * than null in toString.
     */
    public ArrayList<DataBean> data = new ArrayList<DataBean>();
    public class DataBean {
        public String bankName;
        public String cnapsNo;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buf.append("reason : " + reason);
        }
        for (DataBean e : data) {
            buf.append(" cnapsNo :  " + e.cnapsNo).append(" bankName  " + e.bankName);
        }
        return buf.toString();
    }
}
