/*
 * Holds one order's code, amount, status and creation time as strings.
 */
package com.bramelin.mobile.client.bean.lefut;

public class HqbRollOutVO {

    public String  orderCode;

    public String amount;

    public String orderStatus;

    public String createTime;

}
