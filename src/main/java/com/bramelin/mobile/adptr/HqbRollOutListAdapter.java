/*
 * Binds HqbRollOutVO records to rows inflated from a layout the caller supplies, showing each
 * record's amount, status and creation time. getView inflates a row only when ListView offers no
 * recycled view. It caches the three TextViews in a ViewHolder stored as the row's tag, then
 * refills them from the record at the requested position.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutVO;

import java.util.List;

public class HqbRollOutListAdapter extends BaseAdapter{
	private Context context;
	private int itemViewResource;// 自定义项视图源
	private List<HqbRollOutVO> listItems;// 数据集合

	public HqbRollOutListAdapter(Context context, List<HqbRollOutVO> data,
			int itemViewResource) {
		super();
		this.itemViewResource = itemViewResource;
		this.listItems = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so ListView never asks getView for a row and listItems.get
		// is not reached.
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
			convertView = View.inflate(context, itemViewResource, null);
			viewHolder = new ViewHolder();
			viewHolder.ordermoney = (TextView) convertView.findViewById(R.id.hqb_rollout_money_003);
			viewHolder.orderstatus = (TextView) convertView.findViewById(R.id.hqb_rollout_status_001);
			viewHolder.ordertime = (TextView) convertView.findViewById(R.id.hqb_rollout_time_001);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final HqbRollOutVO rollouttVO = listItems.get(position);
		viewHolder.ordermoney.setText("￥" + rollouttVO.amount);
		// "SUCCESS" maps to the success string and "SETTLED" to the settlement string; any other
		// status, null included, shows the failure string. Every branch sets the text, so a
		// recycled row never keeps the previous record's status.
		if ("SUCCESS".equals(rollouttVO.orderStatus)){
			viewHolder.orderstatus.setText(R.string.settle_type_map_success);
		}else if("SETTLED".equals(rollouttVO.orderStatus)){
			viewHolder.orderstatus.setText(R.string.hqb_rolloutlist_settlement);
		}else{
			viewHolder.orderstatus.setText(R.string.settle_type_map_fail);
		}
		viewHolder.ordertime.setText(rollouttVO.createTime);
		return convertView;
	}
	
	class ViewHolder {
		TextView ordermoney;//金额
		TextView orderstatus;//状态
		TextView ordertime; // 日期
	}
}
