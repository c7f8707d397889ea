/*
 * Stores and reads message-centre entries in four per-customer tables, addressed by the short keys
 * below, which getTable turns into DatabaseHelper's current table names. One writable database is
 * opened in the constructor and shared by all calls until closeDB closes it. The insert, query,
 * delete and update methods catch and log their own exceptions, so a failure shows up only as
 * missing rows or a short list. add and clearDataByTable run their writes in a transaction, and
 * the list readers build MsgCenterListVO objects from cursors.
 */
package com.bramelin.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    /**
     * Keys that callers pass as table; getTable compares them ignoring case.
     */
    public static final String LE_SHOU_XMS = "leshou";       //乐收小秘书
    public static final String LI_CAI_XMS = "licai";         //理财小秘书
    public static final String SHANG_HU = "shanghu";         //商户监议提醒
    public static final String GONG_GAO = "gonggao";         //公告

    private DatabaseHelper helper;
    /**
     * Opened once per DBManager and shared by every method; closeDB ends its use.
     */
    private SQLiteDatabase db;

    public DBManager(Context context) {

        if (helper == null)
            helper = new DatabaseHelper(context);
        if (db == null)
            db = helper.getWritableDatabase();

        LefuLogger.i("初始化数据库成功");
    }

    /*
    添加数据
     */

    public void add(List<MsgCenterListVO> vos, String table) {
        // The name is resolved once per call, so the whole batch lands in a single table.
        String TABLE_NAME = getTable(table);

        db.beginTransaction();  //开始事务
        try {
            for (MsgCenterListVO vo : vos) {
                // null lets AUTOINCREMENT assign _id. The eleven placeholders follow the column
                // order that DatabaseHelper.createTable declares, so adding or moving a column
                // there means changing this list too.
                db.execSQL("INSERT INTO " + TABLE_NAME + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{vo.id, vo.userNo, vo.contentTxt, vo.title, vo.summary, vo.sendTime, vo.msgGroup, vo.announceId, vo.createTime, vo.url, vo.userRead});

            }
            LefuLogger.i("添加数据成功");
            // Reached only if every insert succeeded; otherwise endTransaction rolls back the
            // whole batch.
            db.setTransactionSuccessful();  //设置事务成功完成
        } catch (Exception e) {
            LefuLogger.e("db--add -err==" + e);
        } finally {
            db.endTransaction();    //结束事务
        }
    }

    /**
     * Maps a key to the table name held in DatabaseHelper's static fields at call time, so it
     * follows the customer number the latest helper read. Empty, null or unknown keys give "": for
     * example "LeShou" gives TABLE_NAME_LS but "news" gives "", and a statement on an empty name
     * then fails inside the caller's try and is logged.
     */
    private String getTable(String table) {
        String TABLE_NAME = "";
        if (TextUtils.isEmpty(table)) {
            LefuLogger.e("table is empty error");
            TABLE_NAME = "";
        } else if (table.equalsIgnoreCase(LI_CAI_XMS)) {
            TABLE_NAME = DatabaseHelper.TABLE_NAME_LC;

        } else if (table.equalsIgnoreCase(LE_SHOU_XMS)) {
            TABLE_NAME = DatabaseHelper.TABLE_NAME_LS;

        } else if (table.equalsIgnoreCase(SHANG_HU)) {
            TABLE_NAME = DatabaseHelper.TABLE_NAME_SH;

        } else if (table.equalsIgnoreCase(GONG_GAO)) {
            TABLE_NAME = DatabaseHelper.TABLE_NAME_GG;
        }
        return TABLE_NAME;
    }

    /*
    查询数据  需要排序
     */

    public List<MsgCenterListVO> query(String table) {
        ArrayList<MsgCenterListVO> vos = new ArrayList<>();
        try {
            String TABLE_NAME = getTable(table);

            // queryTheCursor expects a resolved table name, which is why getTable runs first.
            Cursor c = queryTheCursor(TABLE_NAME);
            while (c.moveToNext()) {
                MsgCenterListVO listVO = new MsgCenterListVO();
                listVO._id = c.getInt(c.getColumnIndex("_id"));
                listVO.id = c.getInt(c.getColumnIndex("id"));
                listVO.userNo = c.getString(c.getColumnIndex("userNo"));
                listVO.contentTxt = c.getString(c.getColumnIndex("contentTxt"));
                listVO.title = c.getString(c.getColumnIndex("title"));
                listVO.summary = c.getString(c.getColumnIndex("summary"));
                listVO.sendTime = c.getString(c.getColumnIndex("sendTime"));
                listVO.msgGroup = c.getString(c.getColumnIndex("msgGroup"));
                listVO.announceId = c.getInt(c.getColumnIndex("announceId"));
                listVO.createTime = c.getString(c.getColumnIndex("createTime"));
                listVO.url = c.getString(c.getColumnIndex("url"));
                listVO.userRead = c.getInt(c.getColumnIndex("userRead"));
                vos.add(listVO);
            }
            // Reached only when the loop finishes; after a failure the rows already read are still
            // returned.
            c.close();
            LefuLogger.i("查询数据成功");
        } catch (Exception e) {
            LefuLogger.e("query----ERRR===" + e);
        }
        return vos;
    }

    /*
    查询数据  需要排序
    */
    public Cursor queryTheCursor(String table) {
        // Takes a table name, not a key. The announcement table is sorted by sendTime and the
        // others by createTime, newest first by text comparison; the caller owns the returned
        // cursor and must close it.
        Cursor c;
        if (TextUtils.equals(table, DatabaseHelper.TABLE_NAME_GG)) {
            c = db.rawQuery("SELECT * FROM " + table + " order by sendTime desc", null);
        } else {
            c = db.rawQuery("SELECT * FROM " + table + " order by createTime desc", null);
        }
        return c;
    }

    /*
    查询Max or Min ID===createTime
     */
    public List<MsgCenterListVO> queryMaxOrMinById(String table) {
        ArrayList<MsgCenterListVO> vos = new ArrayList<>();
        try {
            String TABLE_NAME = getTable(table);

            // Sorted by id descending, so the first element carries the largest id and the last
            // the smallest; only id and createTime are filled in.
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " order by id desc", null);
            while (c.moveToNext()) {
                MsgCenterListVO listVO = new MsgCenterListVO();
                listVO.id = c.getInt(c.getColumnIndex("id"));
                listVO.createTime = c.getString(c.getColumnIndex("createTime"));
                vos.add(listVO);
            }
            c.close();
            LefuLogger.i("queryMaxOrMinById成功");
        } catch (Exception e) {
            LefuLogger.e("query--max--id--ERRR===" + e);
        }
        return vos;
    }

    /**
     * 通知和商户提醒
     */

    public List<MsgCenterListVO> queryMaxOrMinById2(String table) {
        ArrayList<MsgCenterListVO> vos = new ArrayList<>();
        try {
            String TABLE_NAME = getTable(table);

            // Same as queryMaxOrMinById, but fills sendTime instead of createTime.
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " order by id desc", null);
            while (c.moveToNext()) {
                MsgCenterListVO listVO = new MsgCenterListVO();
                listVO.id = c.getInt(c.getColumnIndex("id"));
                listVO.sendTime = c.getString(c.getColumnIndex("sendTime"));
                vos.add(listVO);
            }
            c.close();
            LefuLogger.i("queryMaxOrMinByid2成功");
        } catch (Exception e) {
            LefuLogger.e("query--max-or--min--id--ERRR===" + e);
        }
        return vos;
    }

    /**
     * 删除指定时间之前的数据
     */
    public void deleteOldDataByTime(String time, String table) {

        try {
            String TABLE_NAME = getTable(table);
            // The announcement table is pruned by sendTime and the others by createTime. Both
            // comparisons are on text, so only a time format whose text order follows time order
            // removes exactly the older rows.
            if (TABLE_NAME.equals(DatabaseHelper.TABLE_NAME_GG)) {
                db.delete(TABLE_NAME, "sendTime < ?", new String[]{time});
                LefuLogger.i("delete db name by sendTime" + TABLE_NAME + time);
            } else {
                LefuLogger.i("delete db name by createTime" + TABLE_NAME + time);
                db.delete(TABLE_NAME, "createTime < ?", new String[]{time});
            }

            LefuLogger.i("deleteOldDataByTime成功");
        } catch (Exception e) {
            LefuLogger.e("deleteOldData---err");
        }
    }

    /**
     * 清除数据根据表   参数 tablename
     */
    public void clearDataByTable(String table) {

        try {
            db.beginTransaction();  //开始事务
            String TABLE_NAME = getTable(table);

            // A null where clause deletes every row, but the table itself stays.
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
            LefuLogger.i("clearDataByTable成功");
        } catch (Exception e) {
            LefuLogger.e("clear data exception" + e);
        } finally {
            db.endTransaction(); //处理完成
        }
    }

    /**
     * 更新是否已经查看
     *
     * @param userRead 未读 0  已读 1  gonggao表
     */
    public void updateUserRead2GongGao(int userRead, int id) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", userRead);
            LefuLogger.i("updateUserRead---==" + userRead);
            // Matches the id column, not _id, so every row with that id is updated; the int is
            // turned into a string for the bound argument.
            db.update(DatabaseHelper.TABLE_NAME_GG, cv, "id = ?", new String[]{"" + id});
        } catch (Exception e) {
            LefuLogger.e("updateUserRead---err");
        }
    }

    /**
     * 更新是否已经查看
     */
    public void updateUserRead2GongGaoByObj(MsgCenterListVO vo) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("userRead", vo.userRead);
            LefuLogger.i("updateUserRead---==" + vo.userRead);
            // Same update as updateUserRead2GongGao, taking the flag and the id from the object.
            db.update(DatabaseHelper.TABLE_NAME_GG, cv, "id = ?", new String[]{"" + vo.id});
        } catch (Exception e) {
            LefuLogger.e("updateUserRead---err");
        }
    }


    public void closeDB() {
        // Closes the shared connection, after which this manager cannot be used.
        if (db != null)
            db.close();
    }
}
