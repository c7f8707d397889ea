package com.bramelin.mobile.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 生成设备唯一标识：ANDROID_ID 与机型信息的 MD5
 */
public class GenerateDeviceUniqueID {

	public String uniqueId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String info = androidId + Build.BRAND + Build.MODEL + Build.FINGERPRINT;
		return DigestUtils.md5DigestAsHex(info.getBytes());
	}

}
