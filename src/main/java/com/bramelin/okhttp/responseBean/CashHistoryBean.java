package com.bramelin.okhttp.responseBean;

import java.util.ArrayList;

/**
 * 提现记录
 */
public class CashHistoryBean extends BaseResponseBean {

    /**
     * 提现记录列表, null until set.
     */
    private ArrayList<CashItemBean> data;

    public ArrayList<CashItemBean> getData() {
        return data;
    }
}
