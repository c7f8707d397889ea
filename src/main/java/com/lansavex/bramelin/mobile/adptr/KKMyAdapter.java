/*
 * Shows HistoryBean transfer records in rows inflated from me_item_history, each with a result
 * label, an icon, the amount, two card numbers and a time. getView recycles rows through a
 * ViewHolder kept in the view tag and looks up views only when a row is first inflated. The result
 * code picks one of three sets of label, colour and icon. Both card numbers go through
 * MeTools.hideCardNo before display. fullTime4MsgShow is a separate helper that turns epoch
 * milliseconds into a display string, and getView does not call it.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.HistoryBean;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KKMyAdapter extends BaseAdapter implements ListAdapter {
    // 数据
    List<HistoryBean> list = new ArrayList<HistoryBean>();
    // 视图构造器
    LayoutInflater mInflater;
    Context mContext;

    public KKMyAdapter(Context context, List<HistoryBean> list) {
        this.mInflater = LayoutInflater.from(context);
        // Replaces the empty list set at the field, so a null argument leaves the list null and
        // the null checks in getCount and getItem apply.
        this.list = list;
        this.mContext = context;
    }

    // 决定ListView有几行可见
    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    // 指定索引指向的数据项
    @Override
    public Object getItem(int i) {
        return list == null ? null : list.get(i);
    }

    // 指定索引指向的数据项ID
    @Override
    public long getItemId(int i) {
        return i;
    }

    // 获取每一行Item的内容
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            // ////////////////填充布局/////////////////////////////////
            convertView = mInflater.inflate(R.layout.me_item_history, null);
            mHolder = new ViewHolder();
            mHolder.tv_yh_code = (TextView) convertView
                    .findViewById(R.id.tv_yh_code);
            mHolder.tv_out_num = (TextView) convertView
                    .findViewById(R.id.tv_out_num);
            mHolder.history_money = (TextView) convertView
                    .findViewById(R.id.history_money);
            mHolder.turn_data = (TextView) convertView
                    .findViewById(R.id.turn_data);
            mHolder.suc_ok = (TextView) convertView.findViewById(R.id.suc_ok);
            mHolder.iv_suc_fal = (ImageView) convertView
                    .findViewById(R.id.iv_suc_fal);

            convertView.setTag(mHolder);

        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        HistoryBean itemValue = list
                .get(position);
        /////////////////数据绑定////////////////////////////////////////

        String result = itemValue.result;
        MeA.i(" ---result=history--："+"     "+result);
        // "0000" shows success in green. "ZZCS" and "ZZ00" show an unknown result in the warm
        // yellow colour. Every other code, null included, shows failure in red.
        if("0000".equals(result))
        {
            mHolder.suc_ok.setText("成功");
            mHolder.suc_ok.setTextColor(Color.GREEN);
            mHolder.iv_suc_fal.setImageResource(R.drawable.suc);
        } else if("ZZCS".equals(result) || "ZZ00".equals(result)){
            mHolder.suc_ok.setText("未知");
            mHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.yellow_warm));
            mHolder.iv_suc_fal.setImageResource(R.drawable.ylll);
        } else {
            mHolder.suc_ok.setText("失败");
            mHolder.suc_ok.setTextColor(Color.RED);
            mHolder.iv_suc_fal.setImageResource(R.drawable.wrong);
        }

        // The amount string is shown as given, between the currency sign and 元; for example
        // "12.50" displays as ￥12.50元.
        String mun = itemValue.amount;
        MeA.i(mun+"------分--------");

        // 设置mun
        mHolder.history_money.setText("￥" + mun + "元");
        // 设置加密银行卡卡号
        mHolder.tv_yh_code.setText(MeTools.hideCardNo(itemValue.receiverBankcardNo));
        // 设置加密银行卡账号
        mHolder.tv_out_num.setText(MeTools.hideCardNo(itemValue.payerBankcardNo));
        // 设置时间
        String time_str = itemValue.time;
        mHolder.turn_data.setText(time_str);
        return convertView;
    }

    /**
     * Non-static inner class holding one row's views; one instance lives in the tag of each
     * inflated row.
     */
    class ViewHolder {
        TextView tv_out_num;
        TextView tv_yh_code;
        TextView history_money;
        TextView turn_data;
        TextView suc_ok;
        ImageView iv_suc_fal;
    }

    /**
     * Formats with the pattern yy-MM-dd HH:mm:ss:SS in the default time zone. SS is milliseconds
     * padded to at least two digits, so 5 ms shows as 05 and 123 ms as 123.
     */
    public String fullTime4MsgShow(Long postTime) {
        Date date = new Date(postTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SS");
        return dateFormat.format(date);
    }
}
