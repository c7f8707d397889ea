package com.bramelin.mobile.adptr.ishua;

import com.bramelin.okhttp.responseBean.TradeItemBean;

/**
 * Event a trade row posts on the EventBus when its re-sign button is tapped: the trade plus which
 * action was tapped.
 */
public class TradeReSignElement {

    /**
     * 重签操作：1.重签
     */
    public int busType;

    /**
     * 交易记录
     */
    public TradeItemBean itemBean;
}
