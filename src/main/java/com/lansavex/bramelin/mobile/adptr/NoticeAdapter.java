/*
 * Binds notice records to rows built from a layout the caller chooses, showing each notice's
 * sequence text and title. Rows are reused through a ViewHolder kept in the row tag.
 */
package com.lansavex.bramelin.mobile.adptr;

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
	/**
	 * The layout used for every row. It must contain notice_seq_001 and notice_title_001, or
	 * binding fails on a null view.
	 */
	private int itemViewResource;
	
	public NoticeAdapter(Context context, List<NoticeVO> data, int itemViewResource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResource;
		
		this.listItems = data;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int id) {
		// Returns the notice at the position, or null when no list was given.
		return listItems == null ? null : listItems.get(id);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null) {
			// Inflating with a null parent drops the layout parameters declared on the layout's
			// root view.
			convertView = inflater.inflate(itemViewResource, null);
			viewHolder = new ViewHolder();
			viewHolder.seq = (TextView)convertView.findViewById(R.id.notice_seq_001);
			viewHolder.title = (TextView)convertView.findViewById(R.id.notice_title_001);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The position must be below getCount, which the list view ensures while the list is not
		// changed between refreshes.
		NoticeVO noti = listItems.get(position);
		viewHolder.title.setText(noti.title);
		viewHolder.seq.setText(noti.showSeq);
		
		return convertView;
	}
	
	static class ViewHolder {
		public TextView seq;
		public TextView title;
	}

}
