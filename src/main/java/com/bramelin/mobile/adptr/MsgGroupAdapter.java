/*
 * Shows one row per MsgGroupData message group: icon, read-state image, title and time string come
 * straight from the entry, and getView hides the divider under the last row. Rows are recycled
 * through a ViewHolder stored as the row tag. Unlike the message-center adapters, getItem returns
 * the entry.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.MsgGroupData;

import java.util.List;

public class MsgGroupAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;

	private List<MsgGroupData> mlistData;// 消息种类图标、消息类型名、时间、是否已读

	public MsgGroupAdapter(Context context, List<MsgGroupData> msgGroupList) {
		mContext = context;
		mlistData = msgGroupList;

		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return mlistData == null ? 0 : mlistData.size();
	}

	@Override
	public Object getItem(int index) {
		// Null only for a null list; with a list, an index outside it throws from List.get.
		return mlistData == null ? null : mlistData.get(index);
	}

	@Override
	public long getItemId(int id) { // 根据当前数据项的position，返回该项的Id值
		return id;
	} 

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.lv_msg_group_item, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);// 消息种类图标
			viewHolder.iv_read = (ImageView)convertView. findViewById(R.id.iv_read);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);// 消息种类名
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);// 时间
			viewHolder.msg_div = convertView.findViewById(R.id.msg_div);			
		
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		MsgGroupData item = mlistData.get(position);

		viewHolder.icon.setImageDrawable(item.iconDrawable);
		viewHolder.iv_read.setImageDrawable(item.iconReadDrawable);
		viewHolder.tv_title.setText(item.title);
		viewHolder.tv_time.setText(item.time);		
		// Only the last row hides its divider; with 3 groups, position 2 has none while 0 and 1
		// show it. The else branch restores the divider on a recycled row that was last before.
		if (mlistData.size() == position+1){
			viewHolder.msg_div.setVisibility(View.GONE);
		} else  {
			viewHolder.msg_div.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Child views found once per inflated row and kept on its tag.
	 */
	static class ViewHolder {
		public ImageView icon; // 消息种类图标
		public TextView tv_title; // 消息类型名称
		public TextView tv_time; // 时间
		public View msg_div;
		public ImageView iv_read;
	}

}
