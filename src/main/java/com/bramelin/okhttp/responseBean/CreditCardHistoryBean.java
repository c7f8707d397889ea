package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply with a list of repayment records, each holding amount, status and creation time as
 * strings. toString prints success, a non-empty reason, and every record.
 */
public class CreditCardHistoryBean extends BaseResponseBean implements Serializable {
    public ArrayList<HistoryBean> data = new ArrayList<HistoryBean>();

    /**
     * HistoryBean is an inner non-static class, so serialising it also writes its enclosing bean,
     * which is Serializable too.
     */
    public class HistoryBean implements Serializable{
        public String payBackAmount;//还款金额
        public String status;//还款状态
        public String createTime; //还款的时间
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buf.append("reason : " + reason);
        }
        for (HistoryBean e : data) {
            buf.append(" payBackAmount :  " + e.payBackAmount).append(" status  " + e.status).append(" createTime  " + e.createTime);
        }
        return buf.toString();
    }
}
