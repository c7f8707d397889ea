/*
 * Lists CCPBVO records for an account, each row showing amount, card number, time and status text.
 * Rows are inflated from the layout id passed in and reused through a ViewHolder kept in the view
 * tag. The status text is shown as received; only its colour is chosen, by comparing it with 成功.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.util.List;

/**
 * 卡充值--->充值账户-转到充值管理界面用到的列表显示
 */
public class KcAccountAdapter extends BaseAdapter {

	/**定义上下文*/
    private Context context;
    
    /**定义item布局*/
    private int itemViewResource;
    
    /**定义数据源*/
    private List<CCPBVO> listItems;
    
  //控件
    static class ViewHolder
    {
        public TextView KcTime;
        public TextView KcStatusText;
        public TextView KcCardNo;
        public TextView KcAmount;
    }
    
    public KcAccountAdapter(Context context, List<CCPBVO> data, int resource)
    {
    	this.context= context;
        itemViewResource = resource;
        listItems =  data;
    }
    
    @Override
    public int getCount() {
        // A null list yields zero rows instead of an exception.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        if (convertView == null)
	    {
        	holder = new ViewHolder();
        	convertView = View.inflate(context, itemViewResource, null);
        	/*//控件初始化*/
        	holder.KcAmount = (TextView)convertView.findViewById(R.id.ccpb_amount_001);
        	holder.KcCardNo = (TextView)convertView.findViewById(R.id.ccpb_cardno_001);
        	holder.KcStatusText = (TextView)convertView.findViewById(R.id.ccpb_status_007);
        	holder.KcTime = (TextView)convertView.findViewById(R.id.ccpb_time_001);
        	// These two views are hidden once, at inflation. Recycled rows all come from this
        	// branch, so the views stay hidden in every row.
        	convertView.findViewById(R.id.ccpb_status_001).setVisibility(View.GONE);
        	convertView.findViewById(R.id.ccpb_deliver_001).setVisibility(View.GONE);
        	convertView.setTag(holder);            
	    } 
        else 
        {
        	holder = (ViewHolder) convertView.getTag();
        }
        final CCPBVO ccpbvo = listItems.get(position);
        String card = "";
        holder.KcAmount.setText("¥"+ccpbvo.paybackAmount);
        // A card number equal to the text "null" leaves the field empty. Any other value goes
        // through MeTools.hideCardNo.
        if(!("null".equals(ccpbvo.creditCardNo))){
	      	 card = MeTools.hideCardNo(ccpbvo.creditCardNo); 
         }
        holder.KcCardNo.setText(card);
        holder.KcTime.setText(ccpbvo.createTime);
        // Status text exactly equal to 成功 is yellow. Any other status, null included, is orange,
        // and the text itself is shown unchanged in both cases.
        if("成功".equals(ccpbvo.status)){
        	holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.yellow));
        	holder.KcStatusText.setText(ccpbvo.status);
        }else{
        	holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
        	holder.KcStatusText.setText(ccpbvo.status);
        }
        return convertView;
    }
}
