/*
 * Shows a credit card's repayment records, one row per repayment with the masked card number,
 * amount, time and status. The card number is given once to the constructor and is the same on
 * every row, while amount, time and status come from each record. Colours are looked up once at
 * construction. Rows are inflated once and then reused through a holder kept in the view tag.
 */
package com.lansavex.bramelin.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.util.List;

public class RepayHistoryAdapter extends BaseAdapter {

    private List<RepayHistoryBean> repayHistoryBeanList;
    private LayoutInflater mInflater;
    /**
     * One card number serves the whole list, and every row shows it masked.
     */
    private String creditCardNo;
    private int colorOrange, colorBlack;
    public RepayHistoryAdapter(Context context , List<RepayHistoryBean> repayHistoryBeanList
            , String creditCardNo){
        this.repayHistoryBeanList = repayHistoryBeanList;
        this.creditCardNo = creditCardNo;
        mInflater = LayoutInflater.from(context);
        colorOrange = context.getResources().getColor(R.color.orange);
        colorBlack = context.getResources().getColor(R.color.black);
    }

    @Override
    public int getCount() {
        return repayHistoryBeanList!=null?repayHistoryBeanList.size():0;
    }

    @Override
    public Object getItem(int position) {
        return repayHistoryBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // 存放控件的 ViewHolder
        ViewHolder holder = new ViewHolder();

        if (view == null){
            view = mInflater.inflate(R.layout.me_ccp_record_item, null);
            holder.record_cardno = (TextView) view.findViewById(R.id.record_cardno);
            holder.record_amount = (TextView) view.findViewById(R.id.record_amount);
            holder.record_time = (TextView) view.findViewById(R.id.record_time);
            holder.repaystatus = (TextView) view.findViewById(R.id.repaystatus);
            view.setTag(holder);
        } else {
            // A recycled row brings the holder saved when it was inflated, which replaces the new
            // one made above.
            holder = (ViewHolder)view.getTag();
        }
        if(repayHistoryBeanList != null){
            RepayHistoryBean bean = repayHistoryBeanList.get(position);

            //脱敏处理信用卡
            String formatCreditNo = MeTools.hideCardNo(creditCardNo);

            //设置格式
            holder.record_cardno.setText(formatCreditNo);
            // payBackAmount must parse as a float, or NumberFormatException is thrown; for
            // example, "100.5" displays as "100.50".
            String formatamount = String.format("%.2f", Float.parseFloat(bean.payBackAmount));

            holder.record_amount.setText(formatamount);
            holder.record_time.setText(bean.createTime);

            // status must not be null here. SUCCESS (black) and UNKNOWN (orange) set the
            // status text; any other status clears it.
            if (bean.status.equals("SUCCESS")){//成功
                holder.repaystatus.setTextColor(colorBlack);
                holder.repaystatus.setText(R.string.ccpb_pay_result_ok);

            } else if (bean.status.equals("UNKNOWN")){//未知
                holder.repaystatus.setTextColor(colorOrange);
                holder.repaystatus.setText(R.string.ccpb_pay_result_unknown);
            } else {
                // The colour is reset to black here too, so a recycled row does not keep the
                // orange of an earlier UNKNOWN record.
                holder.repaystatus.setTextColor(colorBlack);
                holder.repaystatus.setText("");
            }
        }
        return view;

    }
    class ViewHolder{
        private TextView record_cardno,record_amount,record_time, repaystatus;
    }

}
