package com.bramelin.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 地区数据库，表 area(code, name)。建表时装入 assets/area.txt 的城市：每行一个省份编码（province_code）
 * 和该省的城市名，城市行的 code 即省份编码，CommonManager.showAreaListByCode 按它查出一省的城市
 */
public class CommonHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "area.db";
	private static final int DATABASE_VERSION = 1;

	private Context context;

	public CommonHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists area(code varchar(20), name varchar(50))");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("area.txt"), "UTF-8"));
			try {
				for (String line; (line = in.readLine()) != null;) {
					String[] row = line.trim().split(" ");
					for (int i = 1; i < row.length; i++) {
						db.execSQL("insert into area(code,name) values(?,?)", new String[] { row[0], row[i] });
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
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
