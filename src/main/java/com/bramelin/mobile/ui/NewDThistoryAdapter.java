package com.bramelin.mobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.AutoCompletBean;

import java.util.List;

/**
 * 转账收款人历史卡号列表：每行一个收款卡号（tvData）。
 * UIImportCodeActivity 点击一行时读 tvData 的文字作为卡号。
 */
public class NewDThistoryAdapter extends BaseAdapter {
	private List<AutoCompletBean> list;
	private LayoutInflater mInflater;

	public NewDThistoryAdapter(Context context, List<AutoCompletBean> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_dt_history, null);
		}
		AutoCompletBean bean = list.get(position);
		((TextView) convertView.findViewById(R.id.tvData)).setText(bean.getReceiverBankCard());
		((TextView) convertView.findViewById(R.id.tvName)).setText(bean.getReceiverName());
		return convertView;
	}
}
