/*
 * Binds order records to list rows and decides, for each order, which status text and action
 * buttons to show. A successful order offers an undo button, unless its business type is NFC_YHK
 * or XS_SHM_WX, which show a success label instead. Other orders show only a status text. A
 * re-sign button appears whenever realCardNo is not the empty string. Both buttons use the owning
 * screen as click listener and carry a BusinessElement tag naming the action and the order.
 */
package com.lansavex.bramelin.mobile.adptr.ishua;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.util.List;

/**
 * 订单信息
 *
 */
public class OrderAdapter extends BaseAdapter {
	private List<queryOrdersDealerBan.OrderList> orderInfos;
	private LayoutInflater mInflater;
	private MeOrderScreen context;
	/**
	 * These resource strings are read once in the constructor, so each bind only formats or
	 * assigns them.
	 */
	private String amountFormat;
	private String account,repeal;
	public OrderAdapter(MeOrderScreen context, List<queryOrdersDealerBan.OrderList> orderInfos) {
		super();
		this.orderInfos = orderInfos;
		this.context = context;
		amountFormat = context.getString(R.string.rmb2);
		mInflater = LayoutInflater.from(context);
		account = context.getString(R.string.account);
		repeal = context.getString(R.string.repealed);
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
		queryOrdersDealerBan.OrderList order = orderInfos.get(position);

		viewHolder.amountView.setText(String.format(amountFormat, order.amount));
		viewHolder.cardNoView.setText(order.cardNo);
		viewHolder.orderTimeView.setText(order.orderTime);
		//非成功订单显示状态文字，成功订单可撤销
		if (!"SUCCESS".equals(order.orderStatus)){
			// Each branch sets both visibilities, because a recycled row may still hold the other
			// branch's state.
			viewHolder.undoBtn.setVisibility(View.GONE);
			viewHolder.statusView.setVisibility(View.VISIBLE);
			// ACCOUNT and SETTLED both show the account text. Any other non-success status, null
			// included, shows empty text.
			if ("ACCOUNT".equals(order.orderStatus) || "SETTLED".equals(order.orderStatus)){
				viewHolder.statusView.setText(account);
			}else if ("REPEAL".equals(order.orderStatus)){
				viewHolder.statusView.setText(repeal);
			}else{
				viewHolder.statusView.setText("");
			}
		}else {
			//NFC_YHK 与 XS_SHM_WX 业务成功后不提供撤销
			if ("NFC_YHK".equals(order.businessType) || "XS_SHM_WX".equals(order.businessType)) {
				viewHolder.undoBtn.setVisibility(View.GONE);
				viewHolder.statusView.setVisibility(View.VISIBLE);
				viewHolder.statusView.setText(context.getResources().getString(R.string.nfc_trans_succ));
			}else{
				viewHolder.undoBtn.setVisibility(View.VISIBLE);
				viewHolder.statusView.setVisibility(View.GONE);
				// A new tag is made on every bind, so a recycled button always points at the order
				// now in its row, not the one it showed before.
				BusinessElement be = new BusinessElement();
				be.busType = 1;
				be.order=order;
				viewHolder.undoBtn.setTag(be);
				viewHolder.undoBtn.setOnClickListener(context);
			}
		}

		//realCardNo 非空时显示重新签名按钮
		if (!"".equals(order.realCardNo)){
			viewHolder.signAgainBtn.setVisibility(View.VISIBLE);
			BusinessElement be = new BusinessElement();
			be.busType = 2;
			be.order=order;
			viewHolder.signAgainBtn.setOnClickListener(context);
			viewHolder.signAgainBtn.setTag(be);
		}else {
			viewHolder.signAgainBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Replaces the list without notifying, so callers need notifyDataSetChanged afterwards for the
	 * rows to update.
	 */
	public void setOrderInfos(List<queryOrdersDealerBan.OrderList> orderInfos) {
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
