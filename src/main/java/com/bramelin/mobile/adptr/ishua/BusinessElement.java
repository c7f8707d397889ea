/*
 * Pairs one order with the action code of the row button that carries it as its tag.
 */
package com.bramelin.mobile.adptr.ishua;

import com.bramelin.okhttp.responseBean.queryOrdersDealerBan;

public class BusinessElement {

    /**
     * 撤销操作：1.撤销；
     * 重签操作：2.重签
     * 查看小票: 3.查看小票
     */
    public int busType;

    /**
     * 订单列表
     */
    public queryOrdersDealerBan.OrderList order;
}
