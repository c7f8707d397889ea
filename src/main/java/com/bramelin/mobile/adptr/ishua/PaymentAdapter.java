/*
 * Lists payment orders in the same row layout as order lists, but as read-only rows. Only amount,
 * card number and time are filled in, and both action buttons are hidden on every bind. The list
 * may be null, which counts as empty. It can be swapped with setOrderInfos, which leaves notifying
 * the list view to the caller.
 */
package com.bramelin.mobile.adptr.ishua;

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

public class PaymentAdapter extends BaseAdapter {

	ViewHolder holder;
	private List<Order> orderInfos;
	private LayoutInflater mInflater;
	private String amountFormat;

	public PaymentAdapter(Activity act, List<Order> orderInfos) {
		this.orderInfos = orderInfos;
		// The rmb2 string is used as a String.format pattern, with the order amount as its one
		// argument.
		amountFormat = act.getString(R.string.rmb2);
		mInflater = LayoutInflater.from(act);
	}

	@Override
	public int getCount() {
		return orderInfos!=null?orderInfos.size():0;
	}

	@Override
	public Object getItem(int position) {
		return orderInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.order_list_item, null);
			viewHolder = new ViewHolder();

			viewHolder.amountView = (TextView) convertView
					.findViewById(R.id.amount);
			viewHolder.cardNoView = (TextView) convertView
					.findViewById(R.id.card_no);
			viewHolder.orderTimeView = (TextView) convertView
					.findViewById(R.id.order_time);
			viewHolder.statusView = (TextView) convertView
					.findViewById(R.id.order_status);
			viewHolder.undoBtn = (Button) convertView
					.findViewById(R.id.delete);
			viewHolder.signAgainBtn = (Button) convertView
					.findViewById(R.id.signAgain);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The order is read on each bind because a recycled row may have shown another order.
		Order order = orderInfos.get(position);

		viewHolder.amountView.setText(String.format(amountFormat,order.amount));
		viewHolder.cardNoView.setText(order.cardNo);
		viewHolder.orderTimeView.setText(order.orderTime);
		// The buttons are hidden on every bind, not only at inflation. The status label is not set
		// here, so it keeps the text and visibility the layout gives it.
		viewHolder.undoBtn.setVisibility(View.GONE);
		viewHolder.signAgainBtn.setVisibility(View.GONE);

		return convertView;

	}

	public void setOrderInfos(List<Order> orderInfos) {
		this.orderInfos = orderInfos;
	}

	class ViewHolder {
		TextView amountView;
		TextView cardNoView;
		TextView orderNoView;
		TextView orderTimeView;
		TextView statusView;
		Button undoBtn;
		Button signAgainBtn;
	}

}
