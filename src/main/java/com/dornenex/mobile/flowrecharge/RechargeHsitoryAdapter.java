/*
 * Binds each recharge history record to a list item showing the phone, province with supplier,
 * formatted creation time, flow type and a colored status label. The adapter reads the list its
 * owner passes in by reference, so rows the owner adds or clears appear after
 * notifyDataSetChanged. Child views are looked up once per inflated item and kept in a ViewHolder
 * stored as the view's tag, so recycled items skip findViewById.
 */
package com.dornenex.mobile.flowrecharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.R;
import com.bramelin.okhttp.responseBean.RechargehistoryItemBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RechargeHsitoryAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor by the caller's list; the empty default is never read after
     * construction.
     */
    List<RechargehistoryItemBean> list = new ArrayList<RechargehistoryItemBean>();
    Context mContext;
    LayoutInflater mInflater;

    /**
     * Holds only the holder of the item being bound; every getView reassigns it before use.
     */
    private ViewHolder viewHolder;

    public RechargeHsitoryAdapter(Context context, List<RechargehistoryItemBean> list){
        this.list = list;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        // A null list yields zero items.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        // With a null list this returns the boxed integer 0 rather than a row.
        return list == null ? 0 : list.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_recharge_history, null);
            viewHolder.tv_histphone = (TextView) convertView.findViewById(R.id.tv_histphone);
            viewHolder.tv_yh_code = (TextView) convertView.findViewById(R.id.tv_yh_code);
            viewHolder.recharge_data = (TextView) convertView.findViewById(R.id.recharge_data);
            viewHolder.history_MB = (TextView) convertView.findViewById(R.id.history_MB);
            viewHolder.suc_ok = (TextView) convertView.findViewById(R.id.suc_ok);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RechargehistoryItemBean rechargehistoryItemBean = list.get(position);

        String phone = rechargehistoryItemBean.phone;

        String createTime = initData(rechargehistoryItemBean.createTime);
        // The date view shows the creation time; no separate update time is read.
        String updatedTime = createTime;
        A.i("updatedTime-------"+updatedTime);
        String supplier = rechargehistoryItemBean.supplier;
        String status = rechargehistoryItemBean.status;
        String respMsg = rechargehistoryItemBean.respMsg;
        String province = rechargehistoryItemBean.provinceName;
        String flow_type = rechargehistoryItemBean.flowType;

        viewHolder.tv_histphone.setText(phone);
        // Joined with no separator, and a null province or supplier appears as the text "null".
        viewHolder.tv_yh_code.setText(province+supplier);
        viewHolder.recharge_data.setText(updatedTime);
        viewHolder.history_MB.setText(flow_type);
        // status must not be null; anything other than FAILED or UNDERWAY, including unknown
        // values, is shown as success in orange, and only FAILED is gray.
        if(status.equals("FAILED")) {
            viewHolder.suc_ok.setText("充值失败");
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.gray));
        } else if(status.equals("UNDERWAY")){
            viewHolder.suc_ok.setText("充值中...");
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.orange));
        } else {
            viewHolder.suc_ok.setText("充值成功");
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.orange));
        }

        return convertView;
    }

    class ViewHolder{
    	TextView tv_histphone;
    	TextView tv_yh_code;
        TextView recharge_data;
        TextView history_MB;
        TextView suc_ok;
    }


    //将时间戳格式化为日期字符串
    private   String initData(Long data ){
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //录入时间
        String createTime = sdf.format(data);
        return createTime;
    }
}
