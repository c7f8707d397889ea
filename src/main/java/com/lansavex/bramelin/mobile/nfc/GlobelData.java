package com.lansavex.bramelin.mobile.nfc;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GlobelData {
	public static String mComing = "00A404000E325041592E5359532E4444463031";
	public static String mMOveinfo = "";
	public static int num = 1;
	
	
	public static Intent mintent = null;
	public static Map<String, String> mTlvaLue = new HashMap<String, String>();
	public static WeakHashMap<String, WeakReference<String>> wky = new WeakHashMap<String, WeakReference<String>>();
	
	public static List<String> str9F38 = new ArrayList<String>();
	public static String str9f37;
	public static String str5F34;
	public static String hhMMss;
	
	public static Map<String, String> mMap = new HashMap<String, String>();
	public static String mData;
}
