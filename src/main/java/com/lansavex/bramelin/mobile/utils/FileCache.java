package com.lansavex.bramelin.mobile.utils;

/**
 * 签购单图片缓存，同主版本的 FileCache
 */
public class FileCache extends com.bramelin.mobile.utils.FileCache {

	public FileCache(boolean isSave) {
		super(isSave);
	}

}
