package com.bramelin.okhttp.responseBean;

/**
 * Reply wrapping one CashDetailBean in the private object field, reached by getter and setter.
 */
public class CashBean extends BaseResponseBean {
    private CashDetailBean object;

    public CashDetailBean getObject() {
        return object;
    }

    public void setObject(CashDetailBean object) {
        this.object = object;
    }

}
