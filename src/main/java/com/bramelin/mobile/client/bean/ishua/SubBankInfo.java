/*
 * Turns a sub-bank code-to-name map into spinner names from slot 0, with no prompt entry, and
 * fills two reverse lookups, position to code and name to code. input must run first, since it
 * sets the map and creates both lookups.
 */
package com.bramelin.mobile.client.bean.ishua;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @ClassName: SubBankInfo
 * @Description: 分行信息(EF04)视图类
 */
public class SubBankInfo {

	public HashMap<Integer, String> subBankCodeMap = null;
	
	private HashMap<String, String> subBankCodeNameMap = null;
	
	public HashMap<String, String> nameToSubCode = null;

	private String[] spinnerArray = null;
	/**
	 * 生成SubBankInfo内部类对象
	 * 
	 * @param subBankCodeNameMap
	 *            分行码与分行名称
	 * */
	public void input(HashMap<String, String> subBankCodeNameMap) {
		this.subBankCodeNameMap = subBankCodeNameMap;
		this.subBankCodeMap = new HashMap<Integer, String>();// 初始化
		this.nameToSubCode = new HashMap<String, String>();
	}

	/**
	 * 根据市区码获得分行信息
	 * 
	 * @return
	 */
	public String[] getSpinnerData() {
		// Null or empty input gives a one-slot array whose only element is null.
		if (subBankCodeNameMap == null || subBankCodeNameMap.isEmpty()) {
			spinnerArray = new String[1];
		} else {
			spinnerArray = new String[subBankCodeNameMap.size()];
			int i = 0;
			Iterator<String> iterator = subBankCodeNameMap.keySet().iterator();
			String key,value;
			while (iterator.hasNext()) {
				key = iterator.next();
				value = subBankCodeNameMap.get(key);
				spinnerArray[i] = value;
				subBankCodeMap.put(i, key);
				// If two codes share one name, nameToSubCode keeps the code visited last.
				nameToSubCode.put(value, key);
				i++;
			}
		}
		return spinnerArray;
	}

	/**
	 * clear empties the map given to input but leaves nameToSubCode as it is.
	 */
	public void clear() {
		if(subBankCodeNameMap != null) {
			subBankCodeNameMap.clear();
		}
		
		if(subBankCodeMap != null) {
			subBankCodeMap.clear();
		}
	}
		
	@Override
	public String toString() {
		return "SubBankInfo [subBankCodeMap=" + subBankCodeMap
				+ ", subBankCodeNameMap=" + subBankCodeNameMap
				+ ", nameToSubCode=" + nameToSubCode + ", spinnerArray="
				+ Arrays.toString(spinnerArray) + "]";
	}
	
}
