/*
 * Holds a cancel result string and its reason; both fields start null.
 */
package com.bramelin.mobile.client.bean.lefut;

public class HqbCancelOrderResult {

    /**
     * 1取消结果
     */
    public String result;

    /**
     * 1原因
     */
    public String reason;

}
