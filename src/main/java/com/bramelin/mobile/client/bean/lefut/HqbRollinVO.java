/*
 * Holds one order's code, amount, status, cancel permission and creation time as strings; with no
 * serialVersionUID declared, one is computed from the class shape.
 */
package com.bramelin.mobile.client.bean.lefut;

import java.io.Serializable;

public class HqbRollinVO implements Serializable {

    public String orderCode;

    public String amount;

    public String orderStatus;
	/**
     * 2是否允许取消
     */
    public String allowCancel;

    public String createTime;

}
