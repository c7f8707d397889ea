/*
 * Wraps a list of HqbRollOutVO records, null until assigned.
 */
package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

public class HqbRollOutListResult {

    public ArrayList<HqbRollOutVO> orderList;
}
