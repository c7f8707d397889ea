/*
 * Binds recharge history records to list rows that show the phone number, formatted amount,
 * creation time and a coloured status. The list comes from the constructor or from setHistroyList
 * and may be null, in which case the adapter reports no rows. Each row view is inflated once, and
 * its four text views are cached in a holder stored in the tag, so recycled rows skip the lookups.
 */
package com.bramelin.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.okhttp.responseBean.RechargeInfoHistory;

import java.util.List;

public class MRHistoryAdapter extends BaseAdapter {

    private List<RechargeInfoHistory.Model> histroyList;
    private LayoutInflater mInflater;
    private Context context;

    public MRHistoryAdapter(Context context, List<RechargeInfoHistory.Model> histroyList) {
        this.histroyList = histroyList;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view requests no rows.
        return histroyList != null ? histroyList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return histroyList != null ? histroyList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.mr_history_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.phoneNum = (TextView) convertView.findViewById(R.id.mr_phone_num);
            viewHolder.recgAmount = (TextView) convertView.findViewById(R.id.mr_amount);
            viewHolder.recgTime = (TextView) convertView.findViewById(R.id.mr_time);
            viewHolder.recgStatus = (TextView) convertView.findViewById(R.id.mr_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // The record is read fresh on every bind, since a recycled row may have shown another
        // record before.
        final RechargeInfoHistory.Model mrbean = histroyList.get(position);

        viewHolder.phoneNum.setText(mrbean.phoneNo);
        // The amount is passed as the argument of the money_format string resource, so how it is
        // shown follows that resource's format specifiers.
        viewHolder.recgAmount.setText(context.getString(R.string.money_format, mrbean.rechargeAmount));

        // Status codes map to text and colour: 30 is green with status_02, 31 is red with
        // status_03, and 32 to 34 are orange with status_01. Other codes clear the text.
        if ("30".equals(mrbean.chargeStatus)){
            viewHolder.recgStatus.setTextColor(context.getResources().getColor(R.color.green));
            viewHolder.recgStatus.setText(context.getString(R.string.recharge_status_02));
        }else if ("31".equals(mrbean.chargeStatus)){
            viewHolder.recgStatus.setTextColor(context.getResources().getColor(R.color.red));
            viewHolder.recgStatus.setText(context.getString(R.string.recharge_status_03));
        }else if ("32".equals(mrbean.chargeStatus)
                || "33".equals(mrbean.chargeStatus)
                || "34".equals(mrbean.chargeStatus)){
            viewHolder.recgStatus.setTextColor(context.getResources().getColor(R.color.orange));
            viewHolder.recgStatus.setText(context.getString(R.string.recharge_status_01));
        }else {
            // The text must be cleared because a recycled row may still show the status of the
            // record it displayed before.
            viewHolder.recgStatus.setText("");
        }
        viewHolder.recgTime.setText(mrbean.createTime);

        return convertView;
    }

    /**
     * Swapping the list does not notify observers, so the caller must call notifyDataSetChanged
     * afterwards for the count and the rows to refresh.
     */
    public void setHistroyList(List<RechargeInfoHistory.Model> histroyList) {
        this.histroyList = histroyList;
    }

    class ViewHolder {
        TextView phoneNum;
        TextView recgAmount;
        TextView recgTime;
        TextView recgStatus;
    }

}
