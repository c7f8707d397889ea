/*
 * Lists payment orders in the same row layout the order list uses, filling only amount, card
 * number and time. Both action buttons are hidden on every bind, so the rows offer no actions. The
 * status label stays as the layout defines it. The list comes from the constructor or
 * setOrderInfos, and a null list counts as empty.
 */
package com.lansavex.bramelin.mobile.adptr.ishua;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.Order;

import java.util.List;

/**
 * 支付信息
 *
 */
public class PaymentAdapter extends BaseAdapter{
	private List<Order> orderInfos;
	private LayoutInflater mInflater;
	private String amountFormat;

	@Override
	public Object getItem(int position) {
		return orderInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public PaymentAdapter(Activity act, List<Order> orderInfos) {
		super();
		this.orderInfos = orderInfos;
		// The rmb2 string is read once here and used as the format for each amount.
		amountFormat = act.getString(R.string.rmb2);
		mInflater = LayoutInflater.from(act);
	}

	@Override
	public int getCount() {
		return orderInfos!=null?orderInfos.size():0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.me_order_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.amountView = (TextView) convertView.findViewById(R.id.amount);
			viewHolder.cardNoView = (TextView) convertView.findViewById(R.id.card_no);
			viewHolder.orderTimeView = (TextView) convertView.findViewById(R.id.order_time);
			viewHolder.statusView = (TextView) convertView.findViewById(R.id.order_status);
			viewHolder.undoBtn = (Button) convertView.findViewById(R.id.delete);
			viewHolder.signAgainBtn = (Button) convertView.findViewById(R.id.signAgain);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Positions are bounded by getCount to the list size, so a null list yields no rows and no
		// read.
		Order order = orderInfos.get(position);

		viewHolder.amountView.setText(String.format(amountFormat, order.amount));
		viewHolder.cardNoView.setText(order.cardNo);
		viewHolder.orderTimeView.setText(order.orderTime);
		viewHolder.undoBtn.setVisibility(View.GONE);
		viewHolder.signAgainBtn.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * Swapping the list does not refresh the view; notifyDataSetChanged must follow.
	 */
	public void setOrderInfos(List<Order> orderInfos) {
		this.orderInfos = orderInfos;
	}

	class ViewHolder{
		TextView amountView;
		TextView cardNoView;
		TextView orderNoView;
		TextView orderTimeView;
		TextView statusView;
		Button undoBtn;
		Button signAgainBtn;
	}
}
