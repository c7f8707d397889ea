package com.bramelin.okhttp.responseBean;

import java.util.ArrayList;

/**
 * 交易管理记录
 */
public class TradeManagerBean extends BaseResponseBean {

    /**
     * 交易记录列表, null until set.
     */
    private ArrayList<TradeItemBean> object;

    public ArrayList<TradeItemBean> getObject() {
        return object;
    }
}
