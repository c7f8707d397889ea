/*
 * Holds a list of Order objects, null until assigned, and toString prints the list together with
 * the inherited responseCode and errorMsg for logging.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.Order;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseOrderMoreListBean extends ResponseBean
{

    public List<Order> orderMoreList;

    public ResponseOrderMoreListBean()
    {}

    @Override
    public String toString()
    {
        return "ResponseOrderMoreListBean [orderMoreList=" + orderMoreList + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
    }

}
