/*
 * Shows cash records in a ListView, with each row taking its amount, fee, time and a status label
 * from the CashRecordItemBean at that position. Rows are recycled through a ViewHolder kept as the
 * view tag.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.okhttp.responseBean.CashRecordItemBean;

import java.util.List;

public class CashDetailAdapter extends BaseAdapter {

    static class ViewHolder {
        public TextView tv_cash_amount, tv_cash_fee, tv_cash_date, tv_cash_state;
    }
    private Context mContext;
    private LayoutInflater inflater;
    private String amountFormat;
    private List<CashRecordItemBean> cashRecord;

    public CashDetailAdapter(Context context, List<CashRecordItemBean> msgCenterListPage) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        cashRecord = msgCenterListPage;
        amountFormat = context.getString(R.string.rmb2);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return cashRecord == null ? 0 : cashRecord.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps the row's layout params while
            // leaving it to the ListView to attach the row.
            convertView = inflater.inflate(R.layout.cash_detail_listitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tv_cash_amount = (TextView) convertView.findViewById(R.id.tv_cash_amount);
            viewHolder.tv_cash_fee = (TextView) convertView.findViewById(R.id.tv_cash_fee);
            viewHolder.tv_cash_date = (TextView) convertView.findViewById(R.id.tv_cash_date);
            viewHolder.tv_cash_state = (TextView) convertView.findViewById(R.id.tv_cash_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final CashRecordItemBean record = cashRecord.get(position);
        viewHolder.tv_cash_amount.setText(record.trans_amount);
        // A fee without a decimal point gets ".00" appended: "5" shows as "费用：5.00", while "5.5"
        // shows as "费用：5.5". A null product_fee throws NullPointerException here.
        if (record.product_fee.contains("."))
            viewHolder.tv_cash_fee.setText("费用：" + record.product_fee);
        else
            viewHolder.tv_cash_fee.setText("费用：" + record.product_fee + ".00");
        // Keeps the first 16 characters, which drops the seconds from a "yyyy-MM-dd HH:mm:ss"
        // time; a string shorter than 16 characters throws StringIndexOutOfBoundsException.
        viewHolder.tv_cash_date.setText(record.trans_time.substring(0, 16));
        // Seven in-progress statuses share the waiting label. Only COMPLETE and REPEAL have labels
        // of their own; other statuses clear the label.
        if ("INIT".equals(record.status) || "SETTLEABLE".equals(record.status) || "CALCULATE".equals(record.status)
                || "DEBIT".equals(record.status) || "SETTLED".equals(record.status) || "REMIT_SEND_REQ".equals(record.status)
                || "REMIT_SUCCESS".equals(record.status))
            viewHolder.tv_cash_state.setText("等待付款");
        else if ("COMPLETE".equals(record.status))
            viewHolder.tv_cash_state.setText("完成");
        else if ("REPEAL".equals(record.status))
            viewHolder.tv_cash_state.setText("作废");
        else
            viewHolder.tv_cash_state.setText("");

        return convertView;
    }

}
