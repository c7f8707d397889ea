/*
 * Turns a JSON array of fee entries into an index-keyed map of TransFee objects and builds spinner
 * labels from that map. parseJson reads each element's name, mcc and default flag, and it also
 * sets the global AppContext.isSpinnerOpen from the first element. getSpinnerData reads the public
 * feeMap. When feeMap is null or empty, it substitutes a one-entry default so the labels and the
 * map stay aligned at index 0.
 */
package com.bramelin.mobile.utils.vo;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.client.bean.lefut.TransFee;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransFeeHolder {

    public static final String[] initArray = {"便民业务"};
    public HashMap<Integer, TransFee> feeMap = null;
    private String[] spinnerArray = null;

    /**
     * Returns null rather than a partial map if any element is not an object or lacks name, mcc or
     * isDefault, because getString or the cast throws and the catch discards the map. An empty
     * array gives an empty map and leaves isSpinnerOpen unchanged.
     */
    public static HashMap<Integer, TransFee> parseJson(String json) {
        HashMap<Integer, TransFee> map = null;
        try {
            map = new HashMap<Integer, TransFee>();
            JSONArray topObj = new JSONArray(json);
            boolean islselt = false;
            for (int i = 0; i < topObj.length(); i++) {
                JSONObject jobj = (JSONObject) topObj.opt(i);
                String boo = jobj.getString("isDefault");
                islselt = "Y".equals(boo);
                if (i == 0) {
                    String boo1 = jobj.optString("flag");
                    // Only the first element's flag counts. optString returns an empty string when
                    // flag is absent, so a missing flag sets isSpinnerOpen to false.
                    AppContext.isSpinnerOpen = "TRUE".equals(boo1);
                }
                map.put(i, new TransFee(jobj.getString("name"), jobj.getString("mcc"), islselt));
            }
        } catch (Exception e) {
            AppLogger.error("TransFee parse err,", e);
            map = null;
        }
        return map;
    }

    public String[] getSpinnerData() {
        if (feeMap == null || feeMap.isEmpty()) {
            // Hands out the shared static array itself, so a caller that changes it changes
            // initArray for everyone.
            spinnerArray = initArray;
            feeMap = initDefaultMap();
        } else {
            // Assumes the keys run from 0 to size-1, as parseJson produces; a key outside that
            // range throws ArrayIndexOutOfBoundsException. For example, {0: A, 1: B} gives ["A",
            // "B"].
            spinnerArray = new String[feeMap.size()];
            for (Integer index : feeMap.keySet()) {
                TransFee fee = feeMap.get(index);
                spinnerArray[index] = fee.name;
            }
        }
        return spinnerArray;
    }

    // 获取初始默认值
    private static HashMap<Integer, TransFee> initDefaultMap() {
        // The single entry sits at key 0 with the same name as initArray[0], so spinner position 0
        // matches feeMap.get(0).
        HashMap<Integer, TransFee> map = new HashMap<Integer, TransFee>();
        map.put(0, new TransFee("便民业务", "2005", true));
        return map;
    }
}
