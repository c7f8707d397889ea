/*
 * Stores and looks up area records, each a code and a name, in a local SQLite table named area.
 * Each of the two methods opens its own database through CommonHelper, does its work and closes it
 * in a finally block, so calls hold no connection between them and need no set order. Errors are
 * logged and swallowed rather than thrown.
 */
package com.lansavex.bramelin.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bramelin.mobile.AppLogger;
import com.lansavex.bramelin.okhttp.responseBean.City;

import java.util.ArrayList;
import java.util.List;

public class CommonManager {

    private CommonHelper helper;
    private Context mContext;

    public CommonManager(Context context) {
        this.helper = new CommonHelper(context);
        this.mContext = context;
    }

    /**
     * Writes every bean as one row inside a single transaction; if any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back all rows, leaving the
     * table as it was.
     */
    public void addArea(List<City.DataBean> dataBeanList) {
        SQLiteDatabase sd = helper.openDatabase(mContext);
        sd.beginTransaction();
        try {
            for (int i = 0; i < dataBeanList.size(); i++) {
                City.DataBean dataBean=dataBeanList.get(i);
                sd.execSQL("insert into area(code,name) values(?,?)", new String[]{dataBean.code, dataBean.name});
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
        } finally {
            sd.endTransaction();
            sd.close();
        }
    }

    public List<City.DataBean> showAreaListByCode(String code) {
        SQLiteDatabase sd = helper.openDatabase(mContext);
        List<City.DataBean> dataBeanList=new ArrayList<>();
        Cursor c = null;
        try {
            // Prefix match: code "11" becomes the pattern "11%", which matches both "1101" and
            // "11", and an empty code matches every row.
            c = sd.rawQuery("select * from area where code like ? ", new String[]{code + "%"});
            City city=new City();
            while (c.moveToNext()) {
                // DataBean is an inner class, so each bean is built from the one City instance
                // made above.
                City.DataBean dataBean=city.new DataBean();
                dataBean.code=c.getString(c.getColumnIndex("code"));
                dataBean.name=c.getString(c.getColumnIndex("name"));
                dataBeanList.add(dataBean);
            }
        } catch (Exception e) {
            // On failure the rows read before the exception are still returned.
            AppLogger.error(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            sd.close();
        }
        return dataBeanList;
    }


}
