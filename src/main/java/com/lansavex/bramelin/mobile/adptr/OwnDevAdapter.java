/*
 * Binds owned-device records to rows built from a layout the caller chooses, showing each device's
 * type and serial number. Rows are reused through a ViewHolder kept in the row tag.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.OwnDeviceVO;

import java.util.List;

public class OwnDevAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<OwnDeviceVO> listItems;
	/**
	 * The layout used for every row. It must contain dev_type_001 and dev_sn_001, or binding fails
	 * on a null view.
	 */
	private int itemViewResource;
	
	public OwnDevAdapter(Context context, List<OwnDeviceVO> data, int itemViewResource) {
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
		// Returns the device at the position, or null when no list was given.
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
			viewHolder.devType = (TextView)convertView.findViewById(R.id.dev_type_001);
			viewHolder.devSn = (TextView)convertView.findViewById(R.id.dev_sn_001);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Each bind overwrites both texts, so a recycled row shows only the current device.
		OwnDeviceVO dev = listItems.get(position);
		viewHolder.devType.setText(dev.type);
		viewHolder.devSn.setText(dev.posSn);
		
		return convertView;
	}
	
	static class ViewHolder {
		public TextView devType;
		public TextView devSn;
	}
}
