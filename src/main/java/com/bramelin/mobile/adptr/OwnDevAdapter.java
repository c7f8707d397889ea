/*
 * Lists OwnDeviceVO devices, one row per device showing getType() and getPosSn(), in a row layout
 * whose id is passed to the constructor. That layout needs dev_type_001 and dev_sn_001 text views,
 * since getView calls setText on both without a null check. Recycled rows reuse a ViewHolder kept
 * as the view tag, so lookups happen once per inflated row.
 */
package com.bramelin.mobile.adptr;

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
	private int itemViewResource;

	public OwnDevAdapter(Context context, List<OwnDeviceVO> data, int itemViewResourceId) {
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
		if (convertView == null) {
			convertView = inflater.inflate(this.itemViewResource, null);
			viewHolder = new ViewHolder();
			viewHolder.devType = (TextView) convertView.findViewById(R.id.dev_type_001);
			viewHolder.devSn = (TextView) convertView.findViewById(R.id.dev_sn_001);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Read fresh on every bind, so a recycled row always shows the device at its current
		// position.
		final OwnDeviceVO dev = listItems.get(position);

		
		viewHolder.devType.setText(dev.getType());
		viewHolder.devSn.setText(dev.getPosSn());

		return convertView;
	}

	// ViewHolder静态类
	static class ViewHolder {
		public TextView devType;
		public TextView devSn;
		
		
	}

}
