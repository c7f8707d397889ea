/*
 * Holds one income date and amount, both as unformatted strings.
 */
package com.bramelin.mobile.client.bean.lefut;

public class HqbProfitVO {

    public String incomeDate;

    public String incomeAmount;
}
