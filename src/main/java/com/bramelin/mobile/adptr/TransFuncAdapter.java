/*
 * Binds a list of SearchFuncVO entries to rows that each show a title with an icon on its left.
 * getView inflates a row only when no recycled view is passed in, keeping its single TextView in a
 * holder stored as the row's tag, then sets the text and icon from the item at that position.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.SearchFuncVO;

import java.util.List;

/**
 * 功能项列表显示
 * 
 *
 */
public class TransFuncAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int itemViewResource;
	private List<SearchFuncVO> listItems;

	public TransFuncAdapter(Context context,
			List<SearchFuncVO> data, int itemViewResourceId) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResourceId;
		this.listItems = data;
	}

	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int index) {
		return listItems == null ? null : listItems.get(index);
	}

	public long getItemId(int index) {
		// The id is only the position.
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FuncItemView viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);
			
			viewHolder = new FuncItemView();
			
			viewHolder.title = (TextView) convertView.findViewById(R.id.func_title_001);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FuncItemView) convertView.getTag();
		}
		SearchFuncVO func = listItems.get(position);
		
		viewHolder.title.setText(func.title);
		// iconId is a drawable resource placed to the left of the text. The WithIntrinsicBounds
		// variant sizes it itself, so no setBounds call is needed. A 0 id means no drawable, which
		// is why the other three sides are passed 0.
		viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(func.iconId, 0, 0, 0);
		
		return convertView;
	}
	
	static class FuncItemView {
		public TextView title;
	}

}
