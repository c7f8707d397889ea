package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dornenex.mobile.Entity.BankName;

import java.util.List;

/**
 * 支行搜索结果列表：每行显示一个支行名称。
 */
public class AdptBankInfo extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BankName> listItems;

	public AdptBankInfo(Context context, List<BankName> data) {
		this.inflater = LayoutInflater.from(context);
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
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(listItems.get(position).getBankName());
		return convertView;
	}
}
