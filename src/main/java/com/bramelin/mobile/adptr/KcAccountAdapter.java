/*
 * Lists CCPBVO records on rows from a layout the caller supplies, showing payback amount, card
 * number, creation time and a coloured status. Each newly inflated row hides ccpb_status_001 and
 * ccpb_deliver_001 once and caches four TextViews in a ViewHolder tag. Recycled rows keep those
 * views hidden, and getView then refills only the cached fields.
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

public class KcAccountAdapter extends BaseAdapter {
    private Context context;
    private int itemViewResource;// 自定义项视图源
    private List<CCPBVO> listItems;// 数据集合

    public KcAccountAdapter(Context context, List<CCPBVO> data, int resource) {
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
            // These views are hidden only at inflation; nothing here shows them again, so recycled
            // rows keep them gone.
            convertView.findViewById(R.id.ccpb_status_001).setVisibility(View.GONE);
            convertView.findViewById(R.id.ccpb_deliver_001).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        CCPBVO ccpabVO = this.listItems.get(position);
        viewHolder.KcAmount.setText("¥" + ccpabVO.paybackAmount);
        // When creditCardNo is the literal text "null", the card cell stays blank instead of
        // passing that text through Tools.hideCardNo.
        String hidecreditCardNo = "";
        if(!"null".equals(ccpabVO.creditCardNo)){
            	hidecreditCardNo = Tools.hideCardNo(ccpabVO.creditCardNo);
        }
        viewHolder.KcCardNo.setText(hidecreditCardNo);
        viewHolder.KcTime.setText(ccpabVO.createTime);
        // The status text is shown as received. Only the exact text "成功" is coloured yellow, and
        // any other value is coloured orange. The colour is set in both branches so a recycled row
        // never keeps the previous one.
        if("成功".equals(ccpabVO.status)){
        		viewHolder.KcStatusText.setTextColor(context.getResources().getColor(R.color.yellow));
        		viewHolder.KcStatusText.setText(ccpabVO.status);
        }else{
        		viewHolder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
        		viewHolder.KcStatusText.setText(ccpabVO.status);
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
