/*
 * Binds a list of message records to rows that show a formatted creation time, a title and HTML
 * content, reusing rows through a ViewHolder kept in the row tag. Tapping a row's product area
 * opens MeUINavi with a "search" extra, and every row sends the same extra. The list is kept by
 * reference and read on each bind.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.List;

public class MsgCenterShangHuAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<MsgCenterListVO> mShanghuData;

	public MsgCenterShangHuAdapter(Context mContext,
			List<MsgCenterListVO> msgCenterListPage) {
		this.mContext = mContext;
		inflater = LayoutInflater.from(this.mContext);
		this.mShanghuData = msgCenterListPage;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mShanghuData == null ? 0 : mShanghuData.size();
	}

	@Override
	public Object getItem(int id) {

		return null;
	}

	@Override
	public long getItemId(int id) {
		// The row id is the position itself.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a new row is inflated and searched by id. A reused row returns its holder through
		// the tag, so setTag must follow building the holder.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.me_msg_center_shang_hu_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.rl_to_product = (RelativeLayout) convertView
					.findViewById(R.id.rl_to_product);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		MsgCenterListVO item = mShanghuData.get(position);

		// Turns createTime into "MM月DD日 hh:mm". A null value or a missing dash, space or colon
		// part is logged, and the view is cleared.
		try {
			String dd = item.createTime;
			MeA.i("leshou format time" + dd);
			// Index 1 after splitting on "-" is the month, and index 2 cut at its first space is
			// the day.
			String mouth = dd.split("-")[1];
			MeA.i("leshou mouth" + mouth + "月");
			String day = dd.split("-")[2].split(" ")[0];
			MeA.i("leshou day" + day + "日");
			// The clock part after the first space keeps only its hour and minute fields, so
			// seconds are dropped.
			String hm = dd.split(" ")[1];
			hm = hm.split(":")[0] + ":" + hm.split(":")[1];
			dd = mouth + "月" + day + "日 " + hm;
			viewHolder.tv_time.setText(dd);
		} catch (Exception e) {
			MeA.e("process time format time exception" + e);
			viewHolder.tv_time.setText("");
		}
		viewHolder.tv_title.setText(item.title);
		// Null content clears the text.
		if (item.contentTxt != null) {
			viewHolder.tv_content.setText(Html.fromHtml(item.contentTxt));
		} else {
			viewHolder.tv_content.setText("");
		}

		// The listener is replaced on every bind. It ignores the row's record, so every row leads
		// to the same screen with the same extra.
		viewHolder.rl_to_product.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MeUINavi.class);
				intent.putExtra("search", "search");
				mContext.startActivity(intent);

			}
		});

		return convertView;
	}

	/**
	 * Caches the row's child views so that binds skip the lookups by id.
	 */
	static class ViewHolder {
		public TextView tv_time;
		public TextView tv_title;
		public TextView tv_content;
		public RelativeLayout rl_to_product;
	}
}
