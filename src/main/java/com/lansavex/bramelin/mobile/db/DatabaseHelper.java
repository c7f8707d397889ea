/*
 * Opens the per-customer message-center database and creates its four message tables, which share
 * one column layout. Before opening, the constructor recomputes the database and table names from
 * the current customer number, and DBManager reads those static names afterwards, so a helper must
 * be built before the names are used. Table creation goes through createTable, which runs from
 * both onCreate and onOpen and writes through the static db field that onCreate sets.
 */
package com.lansavex.bramelin.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * All names append the customer number, read again by each new helper, so a different
     * customer in the same process gets a database and tables of its own.
     */
    private static String DATABASE_NAME = "msg_center" + AppContext.getCustomerNo() + ".db";
    //table name list
    public static String TABLE_NAME_LC = "lc_xms" + AppContext.getCustomerNo();//理财消息
    public static String TABLE_NAME_LS = "ls_xms" + AppContext.getCustomerNo();//乐收消息
    public static String TABLE_NAME_SH = "sh_jytx" + AppContext.getCustomerNo();//商户交易通讯
    public static String TABLE_NAME_GG = "gg_tz" + AppContext.getCustomerNo();//公告通知
    /**
     * The schema version stays at 1 and onUpgrade is empty, so the tables are shaped only by
     * createTable.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Set by onCreate and used for every statement in createTable, including when createTable is
     * reached from onOpen.
     */
    public static SQLiteDatabase db;

    /**
     * Takes the name and version from the caller and leaves the static names untouched.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context) {
        // The assignment inside the super call stores the fresh file name in the static field
        // while passing it, since no statement may run before super.
        super(context, DATABASE_NAME = "msg_center" + AppContext.getCustomerNo() + ".db", null, DATABASE_VERSION);
        TABLE_NAME_LC = "lc_xms" + AppContext.getCustomerNo();
        TABLE_NAME_LS = "ls_xms" + AppContext.getCustomerNo();
        TABLE_NAME_SH = "sh_jytx" + AppContext.getCustomerNo();
        TABLE_NAME_GG = "gg_tz" + AppContext.getCustomerNo();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DatabaseHelper.db = db;
        createTable();
    }

    private void createTable() {
        try {
            StringBuffer sb = new StringBuffer();
            // Each pass builds one CREATE statement in the shared buffer, in the order licai,
            // leshou, shanghu, gonggao.
            for (int i = 0; i < 4; i++) {
                if (i == 0) {//licai
                    sb.append("CREATE TABLE [" + TABLE_NAME_LC + "] (");
                    // _id is a local autoincrementing key, while id carries the server's message
                    // id, which DBManager sorts and updates by.
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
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
                    AppLogger.info("onCreate---DB--==" + i + sb.toString());
                    // Clearing the buffer keeps this table's text out of the next statement.
                    sb.delete(0, sb.length());
                } else if (1 == i) {//leshou
                    sb.append("CREATE TABLE [" + TABLE_NAME_LS + "] (");
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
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
                    AppLogger.info("onCreate---DB--==" + i + sb.toString());
                    sb.delete(0, sb.length());
                } else if (2 == i) {//shanghu
                    sb.append("CREATE TABLE [" + TABLE_NAME_SH + "] (");
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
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
                    AppLogger.info("onCreate---DB--==" + i + sb.toString());
                    sb.delete(0, sb.length());
                } else if (3 == i) {//gonggao
                    sb.append("CREATE TABLE [" + TABLE_NAME_GG + "] (");
                    sb.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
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
                    AppLogger.info("onCreate---DB--==" + i + sb.toString());
                    db.execSQL(sb.toString());
                    sb.delete(0, sb.length());
                }

            }
        } catch (Exception e) {
            // One catch covers the whole loop, so a statement that throws skips the tables after
            // it and is only logged.
            AppLogger.error("create msg center db fail" + e);
        }
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        // Calls createTable on every open, not only when the database file is new.
        super.onOpen(db);
        //--先创表
        createTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
