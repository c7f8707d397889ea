/*
 * Turns a sub-bank code-to-name map into spinner entries and keeps two lookups: position to code
 * and name to code. input stores the map and creates both lookups, and getSpinnerData then fills
 * them. getSpinnerData still returns an array before input is called.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.util.Arrays;
import java.util.HashMap;

public class SubBankInfo {

	public HashMap<Integer, String> subBankCodeMap = null;
	private HashMap<String, String> subBankCodeNameMap = null;
	public HashMap<String,String> nameToSubCode=null;

	private String[] spinnerArray = null;

	public void input(HashMap<String, String> subBankCodeNameMap) {
		this.subBankCodeNameMap = subBankCodeNameMap;
		subBankCodeMap = new HashMap<Integer, String>();
		nameToSubCode=new HashMap<String,String>();
	}

	public String[] getSpinnerData() {
		// With no prompt entry, positions start at 0. A null or empty map gives a one-element
		// array whose only entry is null.
		if (subBankCodeNameMap == null || subBankCodeNameMap.isEmpty()) {
			spinnerArray = new String[1];
		} else {
			spinnerArray = new String[subBankCodeNameMap.size()];
			int count = 0;
			for (String SubBankCode : subBankCodeNameMap.keySet()) {
				String SubBankName=subBankCodeNameMap.get(SubBankCode);
				spinnerArray[count] = SubBankName;
				subBankCodeMap.put(count, SubBankCode);
				// If two sub-banks share a name, only the code met last in iteration is kept.
				nameToSubCode.put(SubBankName, SubBankCode);
				count++;
			}
		}
		return spinnerArray;
	}

	/**
	 * Empties the stored map and the position lookup, but nameToSubCode keeps its entries.
	 */
	public void clear() {
		if (subBankCodeNameMap != null)
			subBankCodeNameMap.clear();
		if (subBankCodeMap != null)
			subBankCodeMap.clear();
	}

	@Override
	public String toString() {
		return "SubBankInfo [subBankCodeMap=" + subBankCodeMap
				+ ", subBankCodeNameMap=" + subBankCodeNameMap
				+ ", nameToSubCode=" + nameToSubCode + ", spinnerArray="
				+ Arrays.toString(spinnerArray) + "]";
	}

}
