/*
 * Response body for the card request; data holds the cards and starts empty.
 */
package com.lansavex.bramelin.mobile.addsection.DebitChange;

import com.lansavex.bramelin.mobile.newwebframe.model.BaseModel;

import java.util.ArrayList;

public class MyDebitCardRes extends BaseModel {
    public ArrayList<DebCars> data = new ArrayList<DebCars>();
}
