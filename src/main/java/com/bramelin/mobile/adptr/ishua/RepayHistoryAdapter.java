/*
 * Lists repayment records for one credit card, showing the masked card number, the amount to two
 * decimals, the creation time and a status text. The card number comes from the constructor and is
 * the same on every row, while the other fields come from each RepayHistoryBean. The two status
 * colours are resolved once at construction. Row views are inflated once and cached in a holder
 * stored in the view tag.
 */
package com.bramelin.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.bramelin.mobile.utils.Tools;

import java.util.List;

public class RepayHistoryAdapter extends BaseAdapter {

    private List<RepayHistoryBean> repayHistoryBeanList;
    private String creditCardNo;
    private LayoutInflater mInflater;
    /**
     * These hold resolved colour values, not resource ids, so they go straight to setTextColor.
     */
    private int colorOrange, colorBlack;

    public RepayHistoryAdapter(Context context, List<RepayHistoryBean> repayHistoryBeanList, String creditCardNo) {
        this.repayHistoryBeanList = repayHistoryBeanList;
        this.creditCardNo = creditCardNo;
        mInflater = LayoutInflater.from(context);
        colorOrange = context.getResources().getColor(R.color.orange);
        colorBlack = context.getResources().getColor(R.color.black);
    }

    @Override
    public int getCount() {
        return repayHistoryBeanList != null ? repayHistoryBeanList.size() : 0;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ccp_record_item, null);
            holder.record_cardno = (TextView) convertView.findViewById(R.id.record_cardno);
            holder.record_amount = (TextView) convertView.findViewById(R.id.record_amount);
            holder.record_time = (TextView) convertView.findViewById(R.id.record_time);
            holder.repaystatus = (TextView) convertView.findViewById(R.id.repaystatus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (repayHistoryBeanList != null) {
            RepayHistoryBean bean = repayHistoryBeanList.get(position);
            // The masked number depends only on the constructor's card number, so it is computed
            // anew for every row but always comes out the same.
            String formatCreditNo = Tools.hideCardNo(creditCardNo);
            holder.record_cardno.setText(formatCreditNo);
            // payBackAmount must be a numeric string: "12.5" parses to 12.5 and prints as "12.50".
            // A non-numeric value throws NumberFormatException, and null throws
            // NullPointerException. The format uses the default locale, so the decimal separator
            // may be a comma.
            String formatamount = String.format("%.2f", Float.parseFloat(bean.payBackAmount));
            holder.record_amount.setText(formatamount);
            holder.record_time.setText(bean.createTime);
            // status must not be null. SUCCESS shows the ok text in black, and UNKNOWN shows the
            // unknown text in orange. Other statuses clear it.
            if (bean.status.equals("SUCCESS")) {
                holder.repaystatus.setTextColor(colorBlack);
                holder.repaystatus.setText(R.string.ccpb_pay_result_ok);
            } else if (bean.status.equals("UNKNOWN")) {
                holder.repaystatus.setTextColor(colorOrange);
                holder.repaystatus.setText(R.string.ccpb_pay_result_unknown);
            } else {
                // Setting black here as well resets a recycled row that last showed the orange
                // unknown colour.
                holder.repaystatus.setTextColor(colorBlack);
                holder.repaystatus.setText("");
            }
        }
        return convertView;
    }

    class ViewHolder {
        private TextView record_cardno;
        private TextView record_amount;
        private TextView record_time;
        private TextView repaystatus;
    }


}
