/*
 * Shows found devices as a list of names, one row per DevizeInfo held in an in-memory list that
 * starts empty. addDevize appends a device only when no held entry has an equal non-null id, and
 * clear empties the list. Both call notifyDataSetChanged so the attached list view redraws. Rows
 * reuse recycled views through a holder kept in each view's tag.
 */
package com.bramelin.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.vo.DevizeInfo;

import java.util.ArrayList;
import java.util.List;

public class BtAdapter extends BaseAdapter {

	private List<DevizeInfo> devizeInfos;
	private Context context;
	private LayoutInflater inflater = null;
	public BtAdapter(Context context) {
		super();
		this.context = context;
		devizeInfos = new ArrayList<DevizeInfo>();
		inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void clear(){
		devizeInfos.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Duplicates are found by comparing ids, so a device whose id is null is never matched and is
	 * always added. A null argument is skipped but still triggers a redraw.
	 */
	public void addDevize(DevizeInfo devizeInfo) {
		boolean exist = false;
		if(!devizeInfos.isEmpty()){
			int size = devizeInfos.size();
			for (int i = 0; i < size; i++) {
				DevizeInfo di = devizeInfos.get(i);
				if(di.id!=null&&devizeInfo!=null&&di.id.equals(devizeInfo.id)){
					exist = true;
				}
			}
		}
		if(!exist&&devizeInfo!=null){
			devizeInfos.add(devizeInfo);
		}
		notifyDataSetChanged();
	}

	public DevizeInfo getDevizeInfo(int index) {
		return devizeInfos.get(index);
	}

	@Override
	public int getCount() {
		return devizeInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return devizeInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			if (inflater == null)
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_bt_listview_item, null);

			holder.name = (TextView) convertView.findViewById(R.id.tv_qpos_name);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder that was stored in its tag when it was
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		if (devizeInfos != null) {
			holder.name.setText(devizeInfos.get(position).name);
		}
		return convertView;
	}

	public class ViewHolder {
		private TextView name;
	}

}
