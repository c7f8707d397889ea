/*
 * Lists KjskTransRecorderVO records on rows from a layout the caller supplies. Each row shows the
 * amount, the card number after Tools.hideCardNo, the creation time and a two-way status. getView
 * reuses rows through a ViewHolder tag and rebinds all four fields from the record at that
 * position.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.bramelin.mobile.utils.Tools;

import java.util.List;

public class KjskTransAdapter extends BaseAdapter {

	private Context context;
	private List<KjskTransRecorderVO> list;
	private int itemViewResource;

	public KjskTransAdapter(Context context, List<KjskTransRecorderVO> date,
			int item) {
		super();
		this.context = context;
		this.list = date;
		this.itemViewResource = item;

	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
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
			convertView = View.inflate(this.context, this.itemViewResource,
					null);
			viewHolder.amount = (TextView)convertView.findViewById(R.id.kjsk_order_money);
			viewHolder.bankCardNo = (TextView)convertView.findViewById(R.id.kjsk_order_bankcode);
			viewHolder.createTime = (TextView)convertView.findViewById(R.id.kjsk_order_year);
			viewHolder.status = (TextView)convertView.findViewById(R.id.kjsk_order_state);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		//设置数据
		final KjskTransRecorderVO lvo = list.get(position);
		// The amount is set as received, with no currency sign added, unlike the other lists in
		// this package.
		viewHolder.amount.setText(lvo.amount);
		
		String bano = Tools.hideCardNo(lvo.bankCardNo);
		
		viewHolder.bankCardNo.setText(bano);
		viewHolder.createTime.setText(lvo.createTime);
		// Only "SUCCESS" shows 收款成功 in yellow; every other status, null included, shows 收款失败 in
		// orange. Text and colour are both set each time, so recycled rows show no stale values.
		if("SUCCESS".equals(lvo.status)){
			viewHolder.status.setTextColor(context.getResources().getColor(R.color.yellow));
			viewHolder.status.setText("收款成功");
		}else{
			viewHolder.status.setTextColor(context.getResources().getColor(R.color.orange));
			viewHolder.status.setText("收款失败");
		}
		return convertView;
	}

	class ViewHolder {
		private  TextView amount;//金额
		private TextView bankCardNo;//卡号
		private  TextView createTime;//时间
		private TextView status;//状态
	}
}
