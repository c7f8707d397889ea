package com.bramelin.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 地区数据库，表 area(code, name)
 */
public class CommonHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "area.db";
	private static final int DATABASE_VERSION = 1;

	public CommonHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists area(code varchar(20), name varchar(50))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 打开数据库，调用方用完后关闭
	 */
	public SQLiteDatabase openDatabase(Context context) {
		return getWritableDatabase();
	}

}
