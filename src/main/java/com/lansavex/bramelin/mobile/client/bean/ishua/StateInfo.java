/*
 * Turns a code-to-name map into spinner entries and records which code sits at each position.
 * getSpinnerData puts a prompt at index 0 and the names after it. It fills stateCodeMap with
 * position-to-code pairs, so a position chosen in the spinner can be mapped back to its code.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashMap;

public class StateInfo {
	public HashMap<Integer, String> stateCodeMap = null;
	public HashMap<String, String> stateCodeNameMap = null;
	private String[] spinnerArray = null;
	public static final String[] initArray = { "请选择市区" };

	@SuppressLint("UseSparseArrays")
	public StateInfo(HashMap<String, String> stateCodeNameMap) {
		super();
		this.stateCodeNameMap = stateCodeNameMap;
		stateCodeMap = new HashMap<Integer, String>();
	}

	public String[] getSpinnerData() {
		// A null or empty map yields the shared one-element initArray, which holds only the
		// prompt.
		if (stateCodeNameMap == null || stateCodeNameMap.isEmpty()) {
			spinnerArray = new String[1];
			spinnerArray = initArray;
		} else {
			spinnerArray = new String[stateCodeNameMap.size() + 1];
			spinnerArray[0] = "请选择市区";
			// Positions start at 1 because 0 holds the prompt. For example, two entries give a
			// three-element array and stateCodeMap keys 1 and 2. The order follows the HashMap's
			// key iteration.
			int count = 1;
			for (String stateCode : stateCodeNameMap.keySet()) {
				String stateName = stateCodeNameMap.get(stateCode);
				spinnerArray[count] = stateName;
				stateCodeMap.put(count, stateCode);
				count++;
			}
		}
		return spinnerArray;
	}

	/**
	 * Empties the map handed to the constructor itself, since the constructor stores that
	 * reference.
	 */
	public void clear() {
		if (stateCodeNameMap != null)
			stateCodeNameMap.clear();
		if (stateCodeMap != null)
			stateCodeMap.clear();
	}

	@Override
	public String toString() {
		return "StateInfo [stateCodeMap=" + stateCodeMap
				+ ", stateCodeNameMap=" + stateCodeNameMap + ", spinnerArray="
				+ Arrays.toString(spinnerArray) + "]";
	}

}
