/*
 * Holds a roll-out result string and its reason, both unset initially.
 */
package com.bramelin.mobile.client.bean.lefut;

public class HqbRollOutResult {

    /**
     * 2转出结果
     */
    public String result;

    /**
     * 2原因
     */
    public String reason;

}
