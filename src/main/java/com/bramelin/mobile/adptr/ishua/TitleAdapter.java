package com.bramelin.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.vo.TitleItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the reader tool list (IshuaFunc): icon and name of each function. The row view's tag is
 * its ViewHolder, which carries the row's business type for the click handler.
 */
public class TitleAdapter extends BaseAdapter {

	private List<TitleItemInfo> showData = new ArrayList<TitleItemInfo>();
	private LayoutInflater inflater;
	private Context context;

	public TitleAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setShowData(List<TitleItemInfo> showData) {
		this.showData = showData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return showData.size();
	}

	@Override
	public Object getItem(int position) {
		return showData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.title_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.title_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.title_item_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TitleItemInfo info = showData.get(position);
		holder.businessType = info.businessType;
		if (info.drawableLeftId != 0) {
			holder.icon.setImageResource(info.drawableLeftId);
		} else {
			holder.icon.setImageDrawable(null);
		}
		holder.text.setText(titleOf(info.businessType));
		return convertView;
	}

	// 功能名称
	private String titleOf(int businessType) {
		switch (businessType) {
		case TitleItemInfo.INITIAL:
			return context.getString(R.string.title_item_initial);
		case TitleItemInfo.BIND_DEVICE:
			return context.getString(R.string.title_item_bind_device);
		case TitleItemInfo.RAISE_LIMIT:
			return context.getString(R.string.raise_limit_title);
		case TitleItemInfo.CHANGE_DEVICE:
			return context.getString(R.string.title_item_change_device);
		default:
			return "";
		}
	}

	public static class ViewHolder {
		public ImageView icon;
		public TextView text;
		public int businessType;
	}
}
