/*
 * Lists KjskTransRecorderVO collection transactions with amount, card number, time and a two-way
 * result label. Rows are inflated from the passed layout id and reused through a ViewHolder stored
 * in the view tag, and view lookups happen only on first inflation. The card number goes through
 * MeTools.hideCardNo before display.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.util.List;

/**
 * 快捷收款----》交易记录
 */
public class KjskTransAdapter extends BaseAdapter
{
    private Context context;
    
    private List<KjskTransRecorderVO> list;
    
    private int itemViewResource;
    
    public KjskTransAdapter(Context context, List<KjskTransRecorderVO> date, int item)
    {
        this.context = context;
        this.list = date;
        this.itemViewResource = item;
    }
    
    @Override
    public int getCount()
    {
        // A null list yields zero rows instead of an exception.
        return list == null ? 0 : list.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return list == null ? null : list.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids shift whenever the list order changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = View.inflate(context, itemViewResource, null);
            holder.amount = (TextView) convertView.findViewById(R.id.kjsk_order_money);
            holder.bankCardNo = (TextView) convertView.findViewById(R.id.kjsk_order_bankcode);
            holder.createTime = (TextView) convertView.findViewById(R.id.kjsk_order_year);
            holder.status = (TextView) convertView.findViewById(R.id.kjsk_order_state);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        KjskTransRecorderVO recorderVO = list.get(position);
        // The amount is shown exactly as stored, with no currency sign added.
        holder.amount.setText(recorderVO.amount);
        String bano = MeTools.hideCardNo(recorderVO.bankCardNo);
        holder.bankCardNo.setText(bano);
        holder.createTime.setText(recorderVO.createTime);
        // Only the status SUCCESS counts as collected and is shown in yellow. Any other value,
        // null included, shows 收款失败 in orange.
        if("SUCCESS".equals(recorderVO.status)){
    		holder.status.setTextColor(context.getResources().getColor(R.color.yellow));
    		holder.status.setText("收款成功");
    	}else{
    		holder.status.setTextColor(context.getResources().getColor(R.color.orange));
    		holder.status.setText("收款失败");
    	}
        return convertView;
    }
    
    class ViewHolder
    {
        private TextView amount;
        
        private TextView bankCardNo;
        
        private TextView createTime;
        
        private TextView status;
    }
    
}
