/*
 * Reads and writes the area table of a database opened through CommonHelper: addArea stores a
 * batch of code and name pairs in one transaction, and showAreaListByCode returns rows whose code
 * begins with a given prefix. Each method opens the database for itself and closes it when done,
 * so no connection is held between calls.
 */
package com.bramelin.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.okhttp.responseBean.City;

import java.util.ArrayList;
import java.util.List;

public class CommonManager {

    private CommonHelper helper;
    private Context mContext;

    public CommonManager(Context context) {
        helper = new CommonHelper(context);
        mContext = context;
    }

    /**
     * Either all rows of the batch are stored or, if any insert throws, none are, because
     * endTransaction rolls back without setTransactionSuccessful. A null list throws inside the
     * try and is only logged.
     */
    public void addArea(List<City.DataBean> datas) {
        SQLiteDatabase db = helper.openDatabase(mContext);
        db.beginTransaction();
        try {
            for (int i = 0; i < datas.size(); i++) {
                City.DataBean data = datas.get(i);
                db.execSQL("insert into area(code,name) values(?,?)", new String[]{data.code, data.name});
            }
            db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
        } catch (Exception e) {
            LefuLogger.e(e.getMessage());
        } finally {
            db.endTransaction(); // 结束事务
            db.close();
        }
    }


    public List<City.DataBean> showAreaListByCode(String code) {
        SQLiteDatabase db = helper.openDatabase(mContext);
        Cursor c = null;
        City.DataBean dataBean;
        City city;
        List<City.DataBean> list = new ArrayList<>();

        try {
            // Prefix match: code "11" becomes the pattern "11%", which matches "11" and "1101" but
            // not "2110".
            c = db.rawQuery("select * from area where code like ? ", new String[]{code + "%"});
            city = new City();

            while (c.moveToNext()) {
                // DataBean is an inner class, so each instance is created through the one City
                // object made above.
                dataBean = city.new DataBean();
                dataBean.code = c.getString(c.getColumnIndex("code"));
                dataBean.name = c.getString(c.getColumnIndex("name"));
                list.add(dataBean);
            }
        } catch (Exception e) {
            LefuLogger.e(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        // On a query error the rows read so far, possibly none, are returned instead of an
        // exception.
        return list;
    }
}
