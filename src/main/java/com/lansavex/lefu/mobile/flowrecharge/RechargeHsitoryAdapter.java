/*
 * Binds recharge history items to rows showing phone, province with supplier, formatted time, flow
 * type and a status label. The list is the caller's own instance, so rows the caller adds or
 * clears appear after notifyDataSetChanged. getView inflates a row only when no recycled view is
 * passed in, and caches its text views in a ViewHolder kept as the view's tag, so recycled rows
 * skip the lookups.
 */
package com.lansavex.lefu.mobile.flowrecharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.okhttp.responseBean.RechargehistoryItemBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RechargeHsitoryAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater mInflater;
	List<RechargehistoryItemBean> list = new ArrayList<RechargehistoryItemBean>();
	private ViewHolder viewHolder;

	public RechargeHsitoryAdapter(Context context,
			List<RechargehistoryItemBean> list2) {
		super();
		// Stored without copying, so the adapter and the activity share one list.
		this.list = list2;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// holder is attached as the tag; otherwise the holder from that earlier inflation is
		// reused.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.me_activity_recharge_history, null);
			
			viewHolder.tv_histphone = (TextView) convertView
					.findViewById(R.id.tv_histphone);

			viewHolder.tv_yh_code = (TextView) convertView
					.findViewById(R.id.tv_yh_code);

			viewHolder.recharge_data = (TextView) convertView
					.findViewById(R.id.recharge_data);
			viewHolder.history_MB = (TextView) convertView
					.findViewById(R.id.history_MB);
			viewHolder.suc_ok = (TextView) convertView.findViewById(R.id.suc_ok);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		RechargehistoryItemBean data = list.get(position);

		String phone = data.phone;
		String updatedTime = initData(data.createTime);
		A.i("updatedTime-------" + updatedTime);
		String supplier = data.supplier;
		String status = data.status;
		String respMsg = data.respMsg;
		String province = data.provinceName;
		
		String flow_type = data.flowType;

		viewHolder.tv_histphone.setText(phone);
		// Province and supplier are joined with no separator.
		viewHolder.tv_yh_code.setText(province + supplier);
		viewHolder.recharge_data.setText(updatedTime);
		viewHolder.history_MB.setText(flow_type);
		// FAILED shows as failed in gray and UNDERWAY as in progress in orange; any other status,
		// including an unknown one, shows as success in orange.
		if (status.equals("FAILED")) {
			viewHolder.suc_ok.setText("充值失败");
			viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(
					R.color.gray));
		}else if (status.equals("UNDERWAY")) {
			viewHolder.suc_ok.setText("充值中...");
			viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(
					R.color.orange));
		}else {
			viewHolder.suc_ok.setText("充值成功");
			viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(
					R.color.orange));
		}
		return convertView;
	}

	/**
	 * Formats the value, taken as epoch milliseconds, as yyyy-MM-dd HH:mm:ss in the device's
	 * default time zone, with a new formatter for each call.
	 */
	private String initData(Long data) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String createTime = sdf.format(data);

		return createTime;

	}
	  
	class ViewHolder {
		TextView recharge_data, history_MB, suc_ok, tv_histphone,
				tv_yh_code;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int i) {
		return list == null ? 0 : list.get(i);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when rows are inserted or cleared.
		return position;
	}

}
