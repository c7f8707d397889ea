/*
 * Wraps a list of HqbProfitVO entries; the list is null until assigned.
 */
package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

public class HqbProfitListResult {

    public ArrayList<HqbProfitVO> orderList;
}
