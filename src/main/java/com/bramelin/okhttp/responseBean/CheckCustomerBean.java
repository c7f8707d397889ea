package com.bramelin.okhttp.responseBean;

/**
 * Reply with a single cashAvailable string.
 */
public class CheckCustomerBean extends BaseResponseBean {
    public String cashAvailable;
}
