/*
 * Wraps a list of HqbRollinVO records, null until assigned.
 */
package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

public class HqbRollinListResult {

    public ArrayList<HqbRollinVO> orderList;
}
