package com.lansavex.bramelin.mobile.utils;

import android.content.Context;

/**
 * 裁剪后的照片保存，同主版本的 PicCache
 */
public class PicCache extends com.bramelin.mobile.utils.PicCache {

	public PicCache(Context context) {
		super(context);
	}

}
