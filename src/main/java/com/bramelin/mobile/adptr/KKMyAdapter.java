/*
 * Renders history rows from item_history. Each HistoryBean becomes a result label with a colour
 * and an icon, the amount, both card numbers after Tools.hideCardNo, and the time string as given.
 * getView reuses recycled rows through a ViewHolder kept in the view tag and logs each row's
 * result and amount through LefuLogger. fullTime4MsgShow is a separate formatter for millisecond
 * timestamps and does not take part in binding.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HistoryBean;
import com.bramelin.mobile.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")        
public class KKMyAdapter extends BaseAdapter implements ListAdapter {         
    /**
     * This empty default is replaced by whatever the constructor receives, null included; a null
     * list makes getCount return 0.
     */
    List<HistoryBean> list = new ArrayList<>();


    LayoutInflater mInflater;    
    Context mContext;
        
    public KKMyAdapter(Context context, List<HistoryBean> list) {    
        mInflater = LayoutInflater.from(context);    
        this.list = list;
        this.mContext = context;
    }    
        
    @Override    
    public int getCount() {
        return list==null?0:list.size();
    }    
        
    @Override    
    public Object getItem(int position) {
        return list==null?null:list.get(position);

    }    
        
    @Override    
    public long getItemId(int position) {
        return position;
    }    
        
    @Override    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_history, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_yh_code = (TextView) convertView.findViewById(R.id.tv_yh_code);
            viewHolder.tv_out_num = (TextView) convertView.findViewById(R.id.tv_out_num);
            viewHolder.history_money = (TextView) convertView.findViewById(R.id.history_money);
            viewHolder.turn_data = (TextView) convertView.findViewById(R.id.turn_data);
            viewHolder.suc_ok = (TextView) convertView.findViewById(R.id.suc_ok);
            viewHolder.iv_suc_fal = (ImageView) convertView.findViewById(R.id.iv_suc_fal);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HistoryBean historyBean=list.get(position);
        LefuLogger.info(" ---result=history--："+"     "+historyBean.result);
        // "0000" means success (green text, suc icon); "ZZCS" or "ZZ00" means unknown
        // (yellow_warm, ylll icon); anything else, null included, means failure (red, wrong icon).
        // Each branch sets text, colour and icon together, so recycled rows carry nothing over.
        if("0000".equals(historyBean.result)){
            viewHolder.suc_ok.setText("成功");
            viewHolder.suc_ok.setTextColor(Color.GREEN);
            viewHolder.iv_suc_fal.setImageResource(R.drawable.suc);

        }else if("ZZCS".equals(historyBean.result)||"ZZ00".equals(historyBean.result)) {
            viewHolder.suc_ok.setText("未知");
            // This colour comes from the app's resources, while the other two branches use fixed
            // Color constants.
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.yellow_warm));
            viewHolder.iv_suc_fal.setImageResource(R.drawable.ylll);
        }else{
            viewHolder.suc_ok.setText("失败");
            viewHolder.suc_ok.setTextColor(Color.RED);
            viewHolder.iv_suc_fal.setImageResource(R.drawable.wrong);
        }
        // The amount is shown as it arrives, between ￥ and 元, with no unit conversion, so "12.50"
        // displays as ￥12.50元.
        String amount=historyBean.amount ;
        LefuLogger.info(amount+"------分--------");
        viewHolder.history_money.setText("￥"+amount+"元");
        // tv_yh_code gets the receiver card and tv_out_num gets the payer card.
        viewHolder.tv_yh_code.setText(Tools.hideCardNo(historyBean.receiverBankcardNo));
        viewHolder.tv_out_num.setText(Tools.hideCardNo(historyBean.payerBankcardNo));
        String time_str=historyBean.time;
        viewHolder.turn_data.setText(time_str);

        return convertView;
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as yy-MM-dd HH:mm:ss:SS. SS
     * pads milliseconds to at least two digits, so 5 ms prints as 05 and 123 ms as 123. The Long
     * is unboxed for new Date, so a null argument throws NullPointerException.
     */
    public String fullTime4MsgShow(Long time){
        Date date=new Date(time);
        SimpleDateFormat format =new SimpleDateFormat("yy-MM-dd HH:mm:ss:SS");
        return format.format(date);
    }

    class ViewHolder{
        TextView tv_yh_code;
        TextView tv_out_num;
        TextView history_money;
        TextView turn_data;
        TextView suc_ok;
        ImageView iv_suc_fal;
    }
}
