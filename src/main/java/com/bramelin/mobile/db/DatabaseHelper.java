/*
 * Creates the message-centre database file and its four tables for the current customer, building
 * every name by appending AppContext.getCustomerNo(). The table names are public static fields
 * that DBManager reads when it resolves a key. The one-argument constructor rewrites them, so they
 * follow the customer number of the last such helper. Table creation runs from onCreate and again
 * on every open; onCreate also stores its database in the static db field, which createTable uses
 * for its statements.
 */
package com.bramelin.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set only in onCreate; createTable issues its statements through this field rather than
     * through a parameter.
     */
    public static SQLiteDatabase db;
    /**
     * With customer "123" the file is "msg_center123.db" and the tables are "lc_xms123" and so on.
     * Each new helper reads the customer number again, so a customer who signs in later in the
     * same process gets names of its own.
     */
    private static String DATABASE_NAME = "msg_center" + AppContext.getCustomerNo() + ".db";
    /**
     * Stays at 1 and onUpgrade is empty, so raising it would change no schema.
     */
    private static final int DATABASE_VERSION = 1;       //数据库版本

    /*表拼接 customerNo*/
    public static String TABLE_NAME_LC = "lc_xms" + AppContext.getCustomerNo();  //理财小秘书表
    public static String TABLE_NAME_LS = "ls_xms" + AppContext.getCustomerNo();  //乐收小秘书表
    public static String TABLE_NAME_SH = "sh_jytx" + AppContext.getCustomerNo();  //商户监议提醒表
    public static String TABLE_NAME_GG = "gg_tz" + AppContext.getCustomerNo();  //公告（通知）表

    /**
     * Uses the given file name as is and leaves the table names untouched, so they keep whatever
     * values were last set.
     */
    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context) {
        // The assignment sits inside the argument because nothing may run before super(); it
        // refreshes the name before SQLiteOpenHelper receives it.
        super(context, DATABASE_NAME = "msg_center" + AppContext.getCustomerNo() + ".db", null, DATABASE_VERSION);  //数据库名字 ，null 使用默认游标工厂，数据库版本
        // Refreshed right after super() so that DBManager and createTable use names for the
        // customer number read for the file.
        TABLE_NAME_LC = "lc_xms" + AppContext.getCustomerNo();
        TABLE_NAME_LS = "ls_xms" + AppContext.getCustomerNo();
        TABLE_NAME_SH = "sh_jytx" + AppContext.getCustomerNo();
        TABLE_NAME_GG = "gg_tz" + AppContext.getCustomerNo();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stored so that createTable, which takes no parameter, can reach the database being
        // created.
        DatabaseHelper.db = db;
        createTable();
    }

    /**
     * Builds four CREATE TABLE statements with the same columns, differing only in the table name.
     * A single try surrounds the loop, so the first statement that throws ends it, and the tables
     * after that one are not created in this call.
     */
    private void createTable() {
        try {
            // Reused for each statement and emptied after execution so the next one starts blank.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 4; i++) {
                if (i == 0) {       //理财小秘书
                    sb.append("CREATE TABLE [" + TABLE_NAME_LC + "] (");
                    // Local row key filled by AUTOINCREMENT; the id value carried by
                    // MsgCenterListVO goes in the separate id column.
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");        //数据库表中默认id
                    sb.append("[id] INTEGER, ");
                    sb.append("[userNo] TEXT, ");
                    sb.append("[contentTxt] TEXT, ");
                    sb.append("[title] TEXT, ");
                    sb.append("[summary] TEXT, ");
                    sb.append("[sendTime] TEXT, ");
                    sb.append("[msgGroup] TEXT, ");
                    sb.append("[announceId] INTEGER, ");
                    sb.append("[createTime] TEXT, ");
                    sb.append("[url] TEXT, ");
                    sb.append("[userRead] INTEGER) ");
                    db.execSQL(sb.toString());
                    LefuLogger.i("onCreate---DB--==" + i + sb.toString());
                    sb.delete(0, sb.length());//清空sb
                } else if (1 == i) {          //乐收小秘书
                    sb.append("CREATE TABLE [" + TABLE_NAME_LS + "] (");
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");        //数据库表中默认id
                    sb.append("[id] INTEGER, ");
                    sb.append("[userNo] TEXT, ");
                    sb.append("[contentTxt] TEXT, ");
                    sb.append("[title] TEXT, ");
                    sb.append("[summary] TEXT, ");
                    sb.append("[sendTime] TEXT, ");
                    sb.append("[msgGroup] TEXT, ");
                    sb.append("[announceId] INTEGER, ");
                    sb.append("[createTime] TEXT, ");
                    sb.append("[url] TEXT, ");
                    sb.append("[userRead] INTEGER) ");
                    db.execSQL(sb.toString());
                    LefuLogger.i("onCreate---DB--==" + i + sb.toString());
                    sb.delete(0, sb.length());//清空sb
                } else if (2 == i) {     //商户监议提醒
                    sb.append("CREATE TABLE [" + TABLE_NAME_SH + "] (");
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");        //数据库表中默认id
                    sb.append("[id] INTEGER, ");
                    sb.append("[userNo] TEXT, ");
                    sb.append("[contentTxt] TEXT, ");
                    sb.append("[title] TEXT, ");
                    sb.append("[summary] TEXT, ");
                    sb.append("[sendTime] TEXT, ");
                    sb.append("[msgGroup] TEXT, ");
                    sb.append("[announceId] INTEGER, ");
                    sb.append("[createTime] TEXT, ");
                    sb.append("[url] TEXT, ");
                    sb.append("[userRead] INTEGER) ");
                    db.execSQL(sb.toString());
                    LefuLogger.i("onCreate---DB--==" + i + sb.toString());
                    sb.delete(0, sb.length());//清空sb
                } else if (3 == i) {      //公告表
                    sb.append("CREATE TABLE [" + TABLE_NAME_GG + "] (");
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");        //数据库表中默认id
                    sb.append("[id] INTEGER, ");
                    sb.append("[userNo] TEXT, ");
                    sb.append("[contentTxt] TEXT, ");
                    sb.append("[title] TEXT, ");
                    sb.append("[summary] TEXT, ");
                    sb.append("[sendTime] TEXT, ");
                    sb.append("[msgGroup] TEXT, ");
                    sb.append("[announceId] INTEGER, ");
                    sb.append("[createTime] TEXT, ");
                    sb.append("[url] TEXT, ");
                    sb.append("[userRead] INTEGER) ");
                    // In this branch the log line comes before execSQL, so the statement is logged
                    // even when it then fails.
                    LefuLogger.i("onCreate---DB--==" + i + sb.toString());
                    db.execSQL(sb.toString());
                    sb.delete(0, sb.length());//清空sb
                }
            }

        } catch (Exception e) {
            LefuLogger.e("create msg center db fail" + e);
        }
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs table creation on every open; any exception is caught and logged inside
        // createTable, so opening continues.
        createTable();
    }

    /**
     * Empty, so an upgrade keeps existing tables and data as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
