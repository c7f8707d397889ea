/*
 * Lists NoticeVO entries, showing each one's showSeq and title in a row built from the layout id
 * passed to the constructor. That layout needs notice_seq_001 and notice_title_001 text views,
 * since getView calls setText on both without a null check. Recycled rows reuse the ViewHolder
 * kept in their tag.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.NoticeVO;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<NoticeVO> listItems;
	// 视图接源
	private int itemViewResource;

	public NoticeAdapter(Context context, List<NoticeVO> data, int itemViewResourceId) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResourceId;
		this.listItems = data;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int index) {
		// Null only when the list is null; an index outside the list throws from List.get.
		return listItems == null ? null : listItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// Only a fresh row builds a holder; recycled rows reuse the one in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(this.itemViewResource, null);
			viewHolder = new ViewHolder();
			viewHolder.seq = (TextView) convertView.findViewById(R.id.notice_seq_001);
			viewHolder.title = (TextView) convertView.findViewById(R.id.notice_title_001);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final NoticeVO noti = this.listItems.get(position);

		viewHolder.title.setText(noti.title);
		viewHolder.seq.setText(noti.showSeq);

		return convertView;
	}

	// ViewHolder静态类
	static class ViewHolder {
		public TextView seq;
		public TextView title;
		
		
	}

}
