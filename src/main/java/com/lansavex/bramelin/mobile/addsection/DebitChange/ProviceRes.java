/*
 * Response body for the province request; data starts as an empty list of Province entries.
 */
package com.lansavex.bramelin.mobile.addsection.DebitChange;

import com.lansavex.bramelin.mobile.newwebframe.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ProviceRes extends BaseModel {
    public List<Province> data =  new ArrayList<Province>();
}
