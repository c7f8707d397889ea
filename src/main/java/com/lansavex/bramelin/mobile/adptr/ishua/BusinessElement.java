/*
 * Bundles an order with its action type and is set as a button tag in the order list.
 */
package com.lansavex.bramelin.mobile.adptr.ishua;

import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;

public class BusinessElement {
    /**
     * 1: 撤销订单
     *
     * 2: 重新签名
     */
    public int busType;
    public queryOrdersDealerBan.OrderList order;
}
