/*
 * Shows HqbRollinVO deposit records as rows with amount, status, time and a revoke button, and
 * passes revoke taps back through the Handler given to the constructor. Rows are recycled through
 * a ViewHolder kept in the view's tag, and each call rebinds every field from the record at that
 * position. A tap posts a Message whose Bundle carries the tapped record, so the Handler's owner
 * decides what a revoke does.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbRollinVO;

import java.util.List;

public class HqbRollinListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * 所有支持自定义控件默认的点击事件响应index（请按照自定义控件的顺序从1开始编号）
	 */
	public static final int CLICK_INDEX_COUNTRY = 1;
	private int itemViewResource;// 自定义项视图源
	private List<HqbRollinVO> listItems;// 数据集合
	/**
	 * Bundle key under which the tapped HqbRollinVO travels in the revoke Message.
	 */
	public static final String BUNDLE_KEY_LIDATA = "lidata";
	/**
	 * Receives revoke taps; sendMessage delivers them on the thread that owns this Handler's
	 * Looper.
	 */
	private Handler mHandle;
	public HqbRollinListAdapter(Context context, List<HqbRollinVO> data,
			int itemViewResource, Handler handle) {
		super();
		this.itemViewResource = itemViewResource;
		this.listItems = data;
		this.context = context;
		this.mHandle = handle;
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
			convertView = View.inflate(context, itemViewResource, null);
			viewHolder = new ViewHolder();
			viewHolder.ordermoney = (TextView) convertView.findViewById(R.id.hqb_deposit_money_001);
			viewHolder.orderstatus = (TextView) convertView.findViewById(R.id.hqb_deposit_status_001);
			viewHolder.ordertime = (TextView) convertView.findViewById(R.id.hqb_deposit_time_001);
			viewHolder.revoke = (Button) convertView.findViewById(R.id.hqb_deposit_pic_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final HqbRollinVO depositVO = listItems.get(position);
		viewHolder.ordermoney.setText("￥" + depositVO.amount);
		// "SUCCESS" and "REVOKED" each get their own string; any other status, null included,
		// shows the failure text.
		if ("SUCCESS".equals(depositVO.orderStatus)){
			viewHolder.orderstatus.setText(R.string.settle_type_map_success);
		}else if("REVOKED".equals(depositVO.orderStatus)){
			viewHolder.orderstatus.setText(R.string.hqb_rollin_revoked);
		}else{
			viewHolder.orderstatus.setText(R.string.settle_type_map_fail);
		}
		viewHolder.ordertime.setText(depositVO.createTime);
		//这里根据后台返回的数据，判断是否可以被撤销，如果可以。则显示图片。点击方法不同
		if ("Y".equals(depositVO.allowCancel)){
			viewHolder.revoke.setVisibility(View.VISIBLE);
			viewHolder.revoke.setFocusable(true);
			viewHolder.revoke.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {//执行点击事件
					// what is 1, the same number as CLICK_INDEX_COUNTRY. putSerializable takes a
					// Serializable, so HqbRollinVO implements that interface for the record to fit
					// in the Bundle.
					Message msg = new Message();
	        		msg.what = 1;
	        		Bundle bundle = new Bundle();
	        		bundle.putSerializable(BUNDLE_KEY_LIDATA, depositVO);
	        		msg.setData(bundle);
	        		mHandle.sendMessage(msg);
				}
			});
		}else{
			viewHolder.revoke.setVisibility(View.GONE);
		}
		// The button gets its row's record as a tag whether it is shown or hidden.
		viewHolder.revoke.setTag(depositVO);
		return convertView;
	}

	class ViewHolder {
		TextView ordermoney;//金额
		TextView orderstatus;//状态
		TextView ordertime; // 日期
		Button revoke;//撤销的图片
	}
}
