/*
 * Binds message-group entries to rows that show an icon, a read-state image, a title and a time,
 * reusing rows through a ViewHolder in the row tag. Each entry carries ready-made drawables, so
 * binding only assigns them. A divider view separates rows and is hidden under the last one.
 */
package com.lansavex.bramelin.mobile.adptr;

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
	private List<MsgGroupData> mlistData;
	
	public MsgGroupAdapter(Context mContext, List<MsgGroupData> msgGroupList) {
		
		this.mContext = mContext;
		this.mlistData = msgGroupList;
		this.inflater=LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mlistData == null?0:mlistData.size();
	}

	@Override
	public Object getItem(int id) {
		// Returns the entry at the position, or null when no list was given.
		return mlistData==null ? null:mlistData.get(id);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a new row is inflated and searched by id. A recycled row returns its holder through
		// the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.me_lv_msg_group_item,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			viewHolder.iv_read = (ImageView) convertView
					.findViewById(R.id.iv_read);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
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
		
		
		 // With 3 entries, position 2 gives 3 == 2 + 1, so the divider is hidden, while positions
		 // 0 and 1 show it. The else branch is needed because a recycled last row can come back in
		 // the middle.
		 if(mlistData.size()==position+1){
			 viewHolder.msg_div.setVisibility(View.GONE);
		 }else{
		 viewHolder.msg_div.setVisibility(View.VISIBLE);
		 }

		 
		return convertView;

	}

	/**
	 * Caches the row's child views, the divider included, so that binds skip the lookups by id.
	 */
	static class ViewHolder {
		public ImageView icon;
		public ImageView iv_read;
		public TextView tv_title;
		public TextView tv_time;
		public View msg_div;
	}
}
