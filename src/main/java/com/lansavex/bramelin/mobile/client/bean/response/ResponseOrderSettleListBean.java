/*
 * Wraps one OrderSettleListBean in a field named orderListBean, which stays null until assigned,
 * and toString prints it with the inherited responseCode and errorMsg.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseOrderSettleListBean extends ResponseBean
{

    public OrderSettleListBean orderListBean;

    public ResponseOrderSettleListBean()
    {

    }

    @Override
    public String toString()
    {
        return "ResponseOrderSettleListBean [orderListBean=" + orderListBean + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
    }

}
