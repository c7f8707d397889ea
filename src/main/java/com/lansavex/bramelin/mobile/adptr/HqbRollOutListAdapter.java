/*
 * Lists roll-out orders as rows of amount, status and creation time, recycling rows through a
 * tagged holder. Status text comes from string resources: SUCCESS and SETTLED each have their own
 * label, and every other status, null included, falls through to the fail label.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutVO;

import java.util.List;

public class HqbRollOutListAdapter extends BaseAdapter {
    /** 存储所有信息 */
    private List<HqbRollOutVO> listItems;
    /** 布局资源 ID */
    private int itemViewResource;
    private Context context;

    public HqbRollOutListAdapter(Context context, List<HqbRollOutVO> data, int itemViewResourceId) {
        this.itemViewResource = itemViewResourceId;
        this.listItems = data;
        this.context = context;
    }

    /*
     * 取得元素列表数量
     */
    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never reached with a null list.
        return this.listItems == null ? 0 : this.listItems.size();
    }

    /*
     * 取得第几行元素
     */
    @Override
    public Object getItem(int position) {
        return this.listItems == null ? null : this.listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * 取得每行元素
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Rows are inflated with the Context passed to the constructor and no parent.
            convertView = View.inflate(this.context, this.itemViewResource, null);
            viewHolder = new ViewHolder();
            viewHolder.ordermoney = (TextView) convertView.findViewById(R.id.hqb_rollout_money_003);
            viewHolder.orderstatus = (TextView) convertView.findViewById(R.id.hqb_rollout_status_001);
            viewHolder.ordertime = (TextView) convertView.findViewById(R.id.hqb_rollout_time_001);
            convertView.setTag(viewHolder);
        } else {
            // 接收处理
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HqbRollOutVO rollouttVO = this.listItems.get(position);
        // The amount is prefixed with a full-width yuan sign, so an amount of 20 shows as ￥20.
        viewHolder.ordermoney.setText("￥" + rollouttVO.amount);
        // Comparing from the constant's side means a null orderStatus simply reaches the else
        // branch.
        if ("SUCCESS".equals(rollouttVO.orderStatus)) {
            // The int overload of setText looks up the string resource, so these labels follow the
            // device locale's resources.
            viewHolder.orderstatus.setText(R.string.settle_type_map_success);
        } else if("SETTLED".equals(rollouttVO.orderStatus)){
            viewHolder.orderstatus.setText(R.string.hqb_rolloutlist_settlement);
        }else{
            viewHolder.orderstatus.setText(R.string.settle_type_map_fail);
        }

        // 订单生成时间
        viewHolder.ordertime.setText(rollouttVO.createTime);
        // Every branch sets the status text, so a recycled row never shows the previous row's
        // status.
        return convertView;
    }

    /*
     * 每个列表元素
     */
    class ViewHolder {
        /** 转出金额 */
        TextView ordermoney;
        /** 订单状态 */
        TextView orderstatus;
        /** 订单生成时间 */
        TextView ordertime;
    }
}
