/*
 * Keeps the message-center lists in four tables, one per message kind, chosen by the short keys
 * below, which getTable turns into the per-customer names held by DatabaseHelper. The constructor
 * opens one writable connection, and every method shares it until closeDB. Writers insert, prune
 * by time, clear and mark rows read; readers return rows either newest first or by descending
 * server id. Failures are logged and swallowed, so callers get an empty or partial list instead of
 * an exception.
 */
package com.lansavex.bramelin.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    private DatabaseHelper helper;
    private SQLiteDatabase db;
    /**
     * Keys callers pass as the table argument; getTable compares them ignoring case, so "LiCai"
     * selects the same table as "licai".
     */
    public static final String SHANG_HU = "shanghu";
    public static final String LE_SHOU_XMS = "leshou";
    public static final String LI_CAI_XMS = "licai";
    public static final String GONG_GAO = "gonggao";

    /**
     * Building the helper here reads the current customer number into the table names, and
     * getWritableDatabase runs the helper's create and open callbacks, so table creation happens
     * at construction rather than on first use.
     */
    public DBManager(Context context) {
        if (helper == null)
            helper = new DatabaseHelper(context);
        if (db == null)
            db = helper.getWritableDatabase();
        AppResultCodes.logInfo("初始化数据库成功");
    }


    /**
     * add messages to the given table
     */
    public void add(List<MsgCenterListVO> msgCenterListVOs, String table) {
        String TABLE_NAME = getTable(table);
        // All rows commit together: one failing insert skips setTransactionSuccessful, and
        // endTransaction then rolls back the whole batch. Existing rows with the same id are not
        // checked, so repeated calls store duplicates.
        db.beginTransaction();
        try {
            for (MsgCenterListVO msgCenterListVO : msgCenterListVOs) {
                // No column list is given, so the leading null lets AUTOINCREMENT assign _id, and
                // the eleven values must follow the column order that DatabaseHelper declares.
                db.execSQL("INSERT INTO " + TABLE_NAME + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{msgCenterListVO.id, msgCenterListVO.userNo, msgCenterListVO.contentTxt
                                , msgCenterListVO.title, msgCenterListVO.summary, msgCenterListVO.sendTime
                                , msgCenterListVO.msgGroup, msgCenterListVO.announceId, msgCenterListVO.createTime
                                , msgCenterListVO.url, msgCenterListVO.userRead});
            }
            AppResultCodes.logInfo("添加数据成功");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppResultCodes.logError("db--add -err==" + e);
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Returns the resolved table name, or an empty string for an empty or unrecognised key; SQL
     * built from an empty name then throws, and the caller's catch logs it.
     */
    private String getTable(String table){
        String TABLE_NAME="";
        if (TextUtils.isEmpty(table)){
            AppResultCodes.logError("table is empty error");
        }else {
            if (table.equalsIgnoreCase(LI_CAI_XMS))
                TABLE_NAME=DatabaseHelper.TABLE_NAME_LC;
            else if (table.equalsIgnoreCase(LE_SHOU_XMS))
                TABLE_NAME=DatabaseHelper.TABLE_NAME_LS;
            else if (table.equalsIgnoreCase(SHANG_HU))
                TABLE_NAME=DatabaseHelper.TABLE_NAME_SH;
            else if (table.equalsIgnoreCase(GONG_GAO))
                TABLE_NAME=DatabaseHelper.TABLE_NAME_GG;
        }
        return TABLE_NAME;
    }


    /**
     * 查询 默认最新消息优先（公告按 sendTime 倒序，其余按 createTime 倒序）
     */
    public List<MsgCenterListVO> query(String table) {
        ArrayList<MsgCenterListVO> msgCenterListVOs = new ArrayList<MsgCenterListVO>();
        try {
            String TABLE_NAME = getTable(table);
            // queryTheCursor takes the resolved name rather than a key, because it compares the
            // name against TABLE_NAME_GG.
            Cursor c = queryTheCursor(TABLE_NAME);
            while (c.moveToNext()) {
                MsgCenterListVO msgCenterListVO = new MsgCenterListVO();
                // Columns are looked up by name, so unlike add this read does not depend on column
                // order.
                msgCenterListVO._id = c.getInt(c.getColumnIndex("_id"));
                msgCenterListVO.id = c.getInt(c.getColumnIndex("id"));
                msgCenterListVO.userNo = c.getString(c.getColumnIndex("userNo"));
                msgCenterListVO.contentTxt = c.getString(c.getColumnIndex("contentTxt"));
                msgCenterListVO.title = c.getString(c.getColumnIndex("title"));
                msgCenterListVO.summary = c.getString(c.getColumnIndex("summary"));
                msgCenterListVO.sendTime = c.getString(c.getColumnIndex("sendTime"));
                msgCenterListVO.msgGroup = c.getString(c.getColumnIndex("msgGroup"));
                msgCenterListVO.announceId = c.getInt(c.getColumnIndex("announceId"));
                msgCenterListVO.createTime = c.getString(c.getColumnIndex("createTime"));
                msgCenterListVO.url = c.getString(c.getColumnIndex("url"));
                msgCenterListVO.userRead = c.getInt(c.getColumnIndex("userRead"));
                msgCenterListVOs.add(msgCenterListVO);
            }
            c.close();
            AppResultCodes.logInfo("查询数据成功");
        } catch (Exception e) {
            AppResultCodes.logError("query----ERRR===" + e);
        }
        return msgCenterListVOs;
    }

    //---公告 时间倒叙处理方式
    public Cursor queryTheCursor(String table) {
        Cursor c = null;
        if (TextUtils.equals(table,DatabaseHelper.TABLE_NAME_GG)) {
            c = db.rawQuery("SELECT * FROM " + table + " order by sendTime desc", null);
        }else {
            c = db.rawQuery("SELECT * FROM " + table + " order by createTime desc", null);
        }
        return c;
    }

    //---按 id 倒序取出 id 和 createTime
    public List<MsgCenterListVO> queryMaxOrMinById(String table) {
        ArrayList<MsgCenterListVO> msgCenterListVOs = new ArrayList<MsgCenterListVO>();
        try {
            String TABLE_NAME = getTable(table);
            Cursor c = db.rawQuery("SELECT * FROM "
                            + TABLE_NAME + " order by id desc"
                    , null);
            while (c.moveToNext()) {
                MsgCenterListVO msgCenterListVO = new MsgCenterListVO();
                msgCenterListVO.id = c.getInt(c.getColumnIndex("id"));
                msgCenterListVO.createTime = c.getString(c.getColumnIndex("createTime"));
                msgCenterListVOs.add(msgCenterListVO);
            }
            c.close();
            AppResultCodes.logInfo("queryMaxOrMinById成功");
        } catch (Exception e) {
            AppResultCodes.logError("query--max--id--ERRR===" + e);
        }
        return msgCenterListVOs;
    }
    /**
     * Same as queryMaxOrMinById but fills sendTime, the field that announcements are ordered and
     * pruned by.
     */
    public List<MsgCenterListVO> queryMaxOrMinById2(String table) {
        ArrayList<MsgCenterListVO> msgCenterListVOs = new ArrayList<MsgCenterListVO>();
        try {
            String TABLE_NAME = getTable(table);
            Cursor c = db.rawQuery("SELECT * FROM "
                            + TABLE_NAME + " order by id desc"
                    , null);
            while (c.moveToNext()) {
                MsgCenterListVO msgCenterListVO = new MsgCenterListVO();
                msgCenterListVO.id = c.getInt(c.getColumnIndex("id"));
                msgCenterListVO.sendTime = c.getString(c.getColumnIndex("sendTime"));
                msgCenterListVOs.add(msgCenterListVO);
            }
            c.close();
            AppResultCodes.logInfo("queryMaxOrMinByid2成功");
        } catch (Exception e) {
            AppResultCodes.logError("query--max-or--min--id--ERRR===" + e);
        }
        return msgCenterListVOs;
    }


    /**
     * 删除指定表中早于给定时间的旧数据（公告按 sendTime，其余按 createTime）
     */
    public void deleteOldDataByTime(String createTime, String table) {
        try {
            String TABLE_NAME = getTable(table);
            // The cutoff is compared as text, so rows whose time string sorts before it are
            // removed; "10" counts as older than "9". The result follows time order only when all
            // values share one fixed-width format.
            if (TABLE_NAME.equals(DatabaseHelper.TABLE_NAME_GG)) {
                db.delete(TABLE_NAME, "sendTime < ?", new String[]{createTime});
                AppResultCodes.logInfo("delete db name by sendTime"+TABLE_NAME+createTime);
            }else {
                AppResultCodes.logInfo("delete db name by createTime"+TABLE_NAME+createTime);
                db.delete(TABLE_NAME, "createTime < ?", new String[]{createTime});
            }

            AppResultCodes.logInfo("deleteOldDataByTime成功");
        } catch (Exception e) {
            AppResultCodes.logError("deleteOldData---err");
        }
    }

    /**
     * clear table
     */
    public void clearDataByTable(String table) {
        try {
            db.beginTransaction();
            String TABLE_NAME = getTable(table);
            // A null where clause deletes every row but keeps the table.
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
            AppResultCodes.logInfo("clearDataByTable成功");
        } catch (Exception e) {
            AppResultCodes.logError("clear data exception"+e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * updateUserRead
     */
    public void updateUserRead2GongGao(int userRead, int id) {
        // Matches on the server id column, not _id, so every stored row sharing that id is
        // updated; when no row matches, nothing changes.
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", userRead);
            AppResultCodes.logInfo("updateUserRead---=="+userRead);
            db.update(DatabaseHelper.TABLE_NAME_GG, cv, "id = ?", new String[]{"" + id});
        } catch (Exception e) {
            AppResultCodes.logError("updateUserRead---err");
        }
    }
    /**
     * Same update as above, taking userRead and id from the message object.
     */
    public void updateUserRead2GongGaoByObj(MsgCenterListVO msgCenterListVO) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", msgCenterListVO.userRead);
            AppResultCodes.logInfo("updateUserRead---=="+msgCenterListVO.userRead);
            db.update(DatabaseHelper.TABLE_NAME_GG, cv, "id = ?", new String[]{"" + msgCenterListVO.id});
        } catch (Exception e) {
            AppResultCodes.logError("updateUserRead---err");
        }
    }


    /**
     * Call this last: every other method of this instance uses the same connection.
     */
    public void closeDB() {
        if (db != null) {
            db.close();
        }
    }
}
