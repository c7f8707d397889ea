/*
 * Turns a code-to-name map into spinner entries with a fixed prompt at slot 0. It records in
 * stateCodeMap which code each later slot stands for, so a chosen position maps back to its code;
 * stateCodeMap stays empty until getSpinnerData runs.
 */
package com.bramelin.mobile.client.bean.ishua;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @ClassName: StateInfo
 * @Description: 市区信息(EF03)视图类
 */
public class StateInfo {

	public HashMap<Integer, String> stateCodeMap = null;
	
	public HashMap<String, String> stateCodeNameMap = null;

	public static final String[] initArray = {"请选择市区"};

	private String[] spinnerArray = null;
	/**
	 * 生成市区(EF03)内部类对象
	 * */
	@SuppressLint("UseSparseArrays")
	public StateInfo(HashMap<String, String> stateCodeNameMap) {
		this.stateCodeNameMap = stateCodeNameMap;
		this.stateCodeMap = new HashMap<Integer, String>();// 初始化
	}
	
	/**
	 * 获取下拉框中数据
	 * 
	 * @return
	 */
	public String[] getSpinnerData() {
		// Null or empty input returns the shared static initArray itself, which holds only the
		// prompt.
		if (stateCodeNameMap == null || stateCodeNameMap.isEmpty()) {
			spinnerArray = new String[1];
			spinnerArray = initArray;
		} else {
			// Two entries give three slots: the prompt at 0 and names at 1 and 2 in HashMap order,
			// with stateCodeMap mapping 1 and 2 to their codes.
			spinnerArray = new String[stateCodeNameMap.size() + 1];
			spinnerArray[0] = "请选择市区";
			int i = 1; // 第一项为 请选择市区
			Iterator<String> iterator = stateCodeNameMap.keySet().iterator();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				spinnerArray[i] = stateCodeNameMap.get(key);
				stateCodeMap.put(i, key);
				i++;
			}
		}
		return spinnerArray;
	}
	
	/**
	 * The constructor keeps the caller's map by reference, so clearing it here also empties that
	 * caller's map.
	 */
	public void clear() {
		if(stateCodeNameMap != null) {
			stateCodeNameMap.clear();
		}
		
		if(stateCodeMap != null) {
			stateCodeMap.clear();
		}
	}

	@Override
	public String toString() {
		return "StateInfo [stateCodeMap=" + stateCodeMap
				+ ", stateCodeNameMap=" + stateCodeNameMap
				+ ", spinnerArray=" + Arrays.toString(spinnerArray) + "]";
	}
	
}
