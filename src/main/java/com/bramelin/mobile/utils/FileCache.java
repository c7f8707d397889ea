package com.bramelin.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 签购单图片缓存：内存中保存；isSave 为 true 时同时写到 SD 卡，下次从文件读取
 */
public class FileCache {

	private static final Map<String, Bitmap> MEMORY = new HashMap<String, Bitmap>();
	private boolean isSave;

	public FileCache(boolean isSave) {
		this.isSave = isSave;
	}

	private File getFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "bramelin/signpic/" + name + ".png");
	}

	/**
	 * 取缓存的图片，没有时返回 null
	 */
	public Bitmap getImage(String name) {
		synchronized (MEMORY) {
			Bitmap bitmap = MEMORY.get(name);
			if (bitmap != null) {
				return bitmap;
			}
		}
		File file = getFile(name);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public void saveBitmap(Bitmap bitmap, String name) {
		if (bitmap == null) {
			return;
		}
		synchronized (MEMORY) {
			MEMORY.put(name, bitmap);
		}
		if (isSave) {
			Tools.saveBitmap(getFile(name).getPath(), bitmap);
		}
	}

}
