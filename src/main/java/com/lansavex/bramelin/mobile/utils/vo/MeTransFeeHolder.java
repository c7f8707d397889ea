/*
 * Parses a JSON array of fee entries into an index-keyed map and turns that map into spinner
 * labels, using one default entry when no data is present. Parsing also sets the global
 * AppContext.isSpinnerOpen flag.
 */
package com.lansavex.bramelin.mobile.utils.vo;

import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.AppResultCodes;
import com.bramelin.mobile.client.bean.lefut.TransFee;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeTransFeeHolder {
    public static final String[] initArray = {"便民业务"};
    public HashMap<Integer, TransFee> feeMap = null;
    private String[] spinnerArray = null;

    /**
     * Each element must be an object with isDefault, name and mcc. A missing field or a non-object
     * element throws, and the catch returns null for the whole array. Keys are array positions 0
     * to n-1. isSpinnerOpen is set from element 0's flag only, and is true only for exactly
     * "TRUE"; an empty array leaves it unchanged.
     */
    public static HashMap<Integer, TransFee> parseJson(String json) {
        HashMap<Integer, TransFee> map;
        try {
            map = new HashMap();
            JSONArray topObj = new JSONArray(json);
            for (int i = 0; i < topObj.length(); i++) {
                JSONObject jobj = (JSONObject) topObj.opt(i);
                String boo = jobj.getString("isDefault");
                boolean islselt = false;
                if ("Y".equals(boo)) {
                    islselt = true;
                }
                if (i == 0) {
                    String boo1 = jobj.optString("flag");
                    if ("TRUE".equals(boo1)) {
                        AppContext.isSpinnerOpen = true;
                    } else {
                        AppContext.isSpinnerOpen = false;
                    }
                }
                map.put(i, new TransFee(jobj.getString("name"), jobj.getString("mcc"), islselt));
            }
        } catch (Exception e) {
            AppResultCodes.logError("TransFee parse err,", e);
            map = null;
        }
        return map;
    }

    public String[] getSpinnerData() {
        if ((this.feeMap == null) || (this.feeMap.isEmpty())) {
            this.spinnerArray = initArray;
            this.feeMap = initDefaultMap();
        } else {
            this.spinnerArray = new String[this.feeMap.size()];
            // Writes each label by key, so keys must be exactly 0 to size-1, as parseJson
            // produces; a gap or a larger key would index past the array.
            for (Integer index : this.feeMap.keySet()) {
                TransFee fee = this.feeMap.get(index);
                this.spinnerArray[(index.intValue())] = fee.name;
            }
        }
        return this.spinnerArray;
    }

    private static HashMap<Integer, TransFee> initDefaultMap() {
        HashMap<Integer, TransFee> map = new HashMap();
        map.put(0, new TransFee("便民业务", "2005", true));
        return map;
    }
}
