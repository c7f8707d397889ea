/*
 * Wraps one TradeDetailBean behind a getter and setter; object stays null until setObject runs.
 */
package com.bramelin.okhttp.responseBean;

/**
 * 交易记录
 */
public class TradeBean extends BaseResponseBean {


    public TradeDetailBean getObject() {
        return object;
    }

    public void setObject(TradeDetailBean object) {
        this.object = object;
    }

    private TradeDetailBean object;
}
