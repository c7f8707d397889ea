package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.SettleBillBean;

import java.util.List;

/**
 * 结算账单列表显示：每行显示结算单号。
 */
public class PayListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int itemViewResource;
	private List<SettleBillBean> listItems;

	public PayListAdapter(Context context, List<SettleBillBean> data, int itemViewResourceId) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResourceId;
		this.listItems = data;
	}

	public int getCount() {
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int index) {
		return listItems == null ? null : listItems.get(index);
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);
		}
		SettleBillBean bill = listItems.get(position);
		((TextView) convertView.findViewById(R.id.pay_time_001)).setText("结算单号：" + bill.settleId);
		return convertView;
	}
}
