/*
 * Returns further order details as a list of Order entries beside the inherited response status.
 * toString joins the list's own rendering with the response code and error message, and prints
 * null when no list was set.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.Order;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseOrderMoreListBean extends ResponseBean {

    /** 详情数据列表 **/
    public List<Order> orderMoreList;

    @Override
    public String toString() {
        return "ResponseOrderMoreListBean [orderMoreList=" + orderMoreList
                + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
                + "]";
    }


}
