package com.bramelin.mobile.utils;

import com.bramelin.mobile.db.DBManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 消息中心本地数据清理
 */
public class DataCleaner {

	/**
	 * 删除一个月前的数据（时间列为 "yyyy-MM-dd HH:mm:ss" 文本）
	 *
	 * @param table DBManager 的表名常量，如 "leshou"
	 */
	public static void deleteOneMouthAgoData(DBManager db, String table) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(calendar.getTime());
		db.deleteOldDataByTime(time, table);
	}

}
