/*
 * Turns a list of CCPBVO records into ListView rows that show a status icon and label, card
 * number, time and amount. Colors and status strings are resolved once in the constructor. getView
 * reuses rows through a ViewHolder stored as the view tag and fills each row from the record at
 * its position.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;

import java.util.List;

/**
 * 还款信息
 *
 */
public class CCPBAdapter extends BaseAdapter {

    /**
     * Holds the child views of one row so that a recycled row skips findViewById.
     */
    static class ViewHolder {
        public ImageView ccpbStatus;
        public TextView ccpbCardNo;
        public TextView ccpbTime;
        public TextView ccpbAmount;
        public TextView ccpbStatusText;
    }

    private LayoutInflater inflater;
    private int itemViewResource;
    private List<CCPBVO> listItems;
    /**
     * colorOrange and failText are used for failing statuses; colorGreen and succText are used for
     * every other status.
     */
    private int colorOrange;
    private String failText;
    private int colorGreen;
    private String succText;

    /**
     * The data list is kept by reference, so changes to it appear after notifyDataSetChanged.
     */
    public CCPBAdapter(Context context, List<CCPBVO> data, int itemViewResourceId) {
        this.inflater = LayoutInflater.from(context);
        this.itemViewResource = itemViewResourceId;
        this.listItems = data;
        this.colorOrange = context.getResources().getColor(R.color.orange);
        this.failText = context.getString(R.string.cp_fail_text);
        this.colorGreen = context.getResources().getColor(R.color.yellow);
        this.succText = context.getString(R.string.cp_succ_text);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int index) {
        return listItems == null ? null : listItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Because the root is null, the row's root layout_ attributes have no parent to be
            // resolved against.
            convertView = inflater.inflate(itemViewResource, null);
            viewHolder = new ViewHolder();
            viewHolder.ccpbStatus = (ImageView) convertView.findViewById(R.id.ccpb_status_001);
            viewHolder.ccpbCardNo = (TextView) convertView.findViewById(R.id.ccpb_cardno_001);
            viewHolder.ccpbTime = (TextView) convertView.findViewById(R.id.ccpb_time_001);
            viewHolder.ccpbAmount = (TextView) convertView.findViewById(R.id.ccpb_amount_001);
            viewHolder.ccpbStatusText = (TextView) convertView.findViewById(R.id.ccpb_status_007);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was set as its tag when it was first
            // inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CCPBVO ccpb = listItems.get(position);

        // INIT and FAILED both show the error icon, orange color and fail text. Any other status,
        // including null, shows the success icon and success text.
        if ("INIT".equals(ccpb.status)) {
            viewHolder.ccpbStatus.setImageResource(R.drawable.icon_error);
            viewHolder.ccpbStatusText.setTextColor(colorOrange);
            viewHolder.ccpbStatusText.setText(failText);
        } else if ("FAILED".equals(ccpb.status)) {
            viewHolder.ccpbStatus.setImageResource(R.drawable.icon_error);
            viewHolder.ccpbStatusText.setTextColor(colorOrange);
            viewHolder.ccpbStatusText.setText(failText);
        } else {
            viewHolder.ccpbStatus.setImageResource(R.drawable.icon_success);
            viewHolder.ccpbStatusText.setTextColor(colorGreen);
            viewHolder.ccpbStatusText.setText(succText);
        }
        viewHolder.ccpbCardNo.setText(ccpb.creditCardNo);
        viewHolder.ccpbTime.setText(ccpb.createTime);
        // The amount is prefixed with ¥ as it stands, so "120.50" shows as "¥120.50" and a null
        // amount shows as "¥null".
        viewHolder.ccpbAmount.setText("¥" + ccpb.paybackAmount);

        return convertView;
    }

}
