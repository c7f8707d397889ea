/*
 * Lists CCPBVO records on rows from a layout the caller supplies, with payback amount, a number
 * passed through Tools.hidePhoneNo, creation time and a status label. Like KcAccountAdapter, it
 * hides ccpb_status_001 and ccpb_deliver_001 once per inflated row and reuses a ViewHolder tag.
 * Here, though, status is a code that getView translates into string resources instead of showing
 * it directly.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;
import com.bramelin.mobile.utils.Tools;

import java.util.List;

public class KcPhoneAdapter extends BaseAdapter {
    private Context context;
    private int itemViewResource;// 自定义项视图源
    private List<CCPBVO> listItems;// 数据集合

    public KcPhoneAdapter(Context context, List<CCPBVO> data, int resource) {
        this.context = context;
        this.itemViewResource = resource;
        this.listItems = data;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems == null ? null : listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
        		viewHolder = new ViewHolder();
            convertView = View.inflate(this.context, this.itemViewResource, null);
            viewHolder.KcAmount = (TextView) convertView.findViewById(R.id.ccpb_amount_001);
            viewHolder.KcCardNo = (TextView) convertView.findViewById(R.id.ccpb_cardno_001);
            viewHolder.KcStatusText = (TextView) convertView.findViewById(R.id.ccpb_status_007);
            viewHolder.KcTime = (TextView) convertView.findViewById(R.id.ccpb_time_001);
            convertView.findViewById(R.id.ccpb_status_001).setVisibility(View.GONE);
            convertView.findViewById(R.id.ccpb_deliver_001).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final CCPBVO ccpbvo = this.listItems.get(position);
        viewHolder.KcAmount.setText("¥" + ccpbvo.paybackAmount);
        // The number arrives in the creditCardNo field but is passed to hidePhoneNo, not
        // hideCardNo.
        String hidePhoneNo = Tools.hidePhoneNo(ccpbvo.creditCardNo);
        viewHolder.KcCardNo.setText(hidePhoneNo);
        viewHolder.KcTime.setText(ccpbvo.createTime);
        // Code "30" shows sjcz_pay_result_ok in yellow. Codes "0", "10" and "40" show
        // recharge_status_01 in orange. Any other code, such as "20" or null, shows
        // recharge_status_03 in orange.
        if("30".equals(ccpbvo.status)){
    			// Colour and text are set on every branch, so a recycled row never keeps the
    			// previous record's look.
    			viewHolder.KcStatusText.setTextColor(context.getResources().getColor(R.color.yellow));
        		viewHolder.KcStatusText.setText(context.getResources().getString(R.string.sjcz_pay_result_ok));
        }else if("0".equals(ccpbvo.status) || "10".equals(ccpbvo.status) || "40".equals(ccpbvo.status) ){
    			viewHolder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
        		viewHolder.KcStatusText.setText(context.getResources().getString(R.string.recharge_status_01));
        }else{
    			viewHolder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
        		viewHolder.KcStatusText.setText(context.getResources().getString(R.string.recharge_status_03));
        }
        return convertView;
    }
    
    class ViewHolder {
        public TextView KcAmount;
        public TextView KcCardNo;
        public TextView KcStatusText;
        public TextView KcTime;
    }
}
