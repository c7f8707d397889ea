package com.bramelin.okhttp.responseBean;

/**
 * Reply carrying one productFee string.
 */
public class CashFeeBean extends BaseResponseBean {
    public String productFee;
}
