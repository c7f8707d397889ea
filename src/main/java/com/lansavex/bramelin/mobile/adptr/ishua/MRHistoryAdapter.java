/*
 * Shows phone recharge records, one row per record with number, amount, time and a coloured
 * status. The list is passed to the constructor or swapped in through setHistroyList, and a null
 * list counts as empty. Each row is inflated once and then reused, with its four labels kept in a
 * holder stored in the view tag.
 */
package com.lansavex.bramelin.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.okhttp.responseBean.RechargeInfoHistory;

import java.util.List;

/**
 * 手机充值历史
 *
 */
public class MRHistoryAdapter extends BaseAdapter {
	private List<RechargeInfoHistory.Model> histroyList;
	private LayoutInflater mInflater;
	private Context context;
	public MRHistoryAdapter(Context context, List<RechargeInfoHistory.Model> histroyList) {
		super();
		this.histroyList = histroyList;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return histroyList!=null?histroyList.size():0;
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

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.me_mr_history_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.phoneNum = (TextView) convertView.findViewById(R.id.mr_phone_num);
			viewHolder.recgAmount = (TextView) convertView.findViewById(R.id.mr_amount);
			viewHolder.recgTime = (TextView) convertView.findViewById(R.id.mr_time);
			viewHolder.recgStatus = (TextView) convertView.findViewById(R.id.mr_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A null list would throw here, but getCount reports zero in that case, so the list view
		// asks for no rows.
		RechargeInfoHistory.Model mrbean = histroyList.get(position);

		viewHolder.phoneNum.setText(mrbean.phoneNo);
		// The amount goes through the money_format string resource as its only argument, so the
		// formatting is defined in resources.
		viewHolder.recgAmount.setText(context.getString(R.string.money_format, mrbean.rechargeAmount));
		//充值状态码：30、31、32/33/34 分别对应不同的颜色和文字
		if ("30".equals(mrbean.chargeStatus)){
			viewHolder.recgStatus.setTextColor(context.getResources().getColor(R.color.green));
			viewHolder.recgStatus.setText(context.getString(R.string.recharge_status_02));
		}else if ("31".equals(mrbean.chargeStatus)){
			viewHolder.recgStatus.setTextColor(context.getResources().getColor(R.color.red));
			viewHolder.recgStatus.setText(context.getString(R.string.recharge_status_03));
		}else if ("32".equals(mrbean.chargeStatus)
		|| "33".equals(mrbean.chargeStatus)|| "34".equals(mrbean.chargeStatus) ){
			viewHolder.recgStatus.setTextColor(context.getResources().getColor(R.color.orange));
			viewHolder.recgStatus.setText(context.getString(R.string.recharge_status_01));
		}else {
			// Any other code, null included, leaves the status empty. Comparing from the literal
			// side keeps a null code from throwing.
			viewHolder.recgStatus.setText("");
		}
		viewHolder.recgTime.setText(mrbean.createTime);
		return convertView;
	}

	/**
	 * Replaces the list without a refresh, so the caller must call notifyDataSetChanged for the
	 * rows to change.
	 */
	public void setHistroyList(List<RechargeInfoHistory.Model> histroyList) {
		this.histroyList = histroyList;
	}

	class ViewHolder {
		TextView phoneNum;
		TextView recgAmount;
		TextView recgStatus;
		TextView recgTime;
	}
}
