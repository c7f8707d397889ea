/*
 * Binds a list of message records to rows that show a formatted creation time, a title and HTML
 * content, reusing rows through a ViewHolder in the row tag. Tapping a row's product area opens
 * UILeShouYin with a web address built at tap time from values held statically in AppContext.
 * AppContext.lsy_Isopen decides which of two pages is loaded. AppContext.isFromMain is set just
 * before the screen starts.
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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.List;

public class MsgCenterLeShouAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;

	private List<MsgCenterListVO> mLeshouData;

	public MsgCenterLeShouAdapter(Context mContext,
			List<MsgCenterListVO> msgCenterListPage) {
		this.mContext = mContext;
		inflater = LayoutInflater.from(this.mContext);
		this.mLeshouData = msgCenterListPage;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mLeshouData == null ? 0 : mLeshouData.size();
	}

	@Override
	public Object getItem(int id) {

		return null;
	}

	@Override
	public long getItemId(int id) {
		// The row id is simply the position.
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a new row is inflated and searched by id. A recycled row brings its holder back
		// through the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.me_msg_center_le_shou_item,
					parent, false);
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

		MsgCenterListVO item = mLeshouData.get(position);

		// createTime is parsed like the announcement time, into "MM月DD日 hh:mm". On failure the
		// exception is logged and the text is cleared.
		try {
			String dd = item.createTime;
			MeA.i("leshou format time" + dd);
			// Splitting on "-" gives the month at index 1 and "day time" at index 2. The day is
			// cut at the first space, and the clock keeps only hour and minute.
			String mouth = dd.split("-")[1];
			MeA.i("leshou mouth" + mouth + "月");
			String day = dd.split("-")[2].split(" ")[0];
			MeA.i("leshou day" + day + "日");
			String hm = dd.split(" ")[1];
			hm = hm.split(":")[0] + ":" + hm.split(":")[1];
			dd = mouth + "月" + day + "日 " + hm;
			viewHolder.tv_time.setText(dd);
		} catch (Exception e) {
			MeA.e("process time format time exception" + e);
			viewHolder.tv_time.setText("");
		}
		viewHolder.tv_title.setText(item.title);
		// Clearing on null keeps a recycled row from showing the previous record's content.
		if (item.contentTxt != null) {
			viewHolder.tv_content.setText(Html.fromHtml(item.contentTxt));
		} else {
			viewHolder.tv_content.setText("");
		}

		// The listener is set on every bind but reads neither the record nor the position, so
		// every row opens the same page.
		viewHolder.rl_to_product.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, UILeShouYin.class);
				// Both paths carry the device, customer number and login key read from AppContext
				// when the row is tapped, not when it was bound.
				String yigou = "/lsycustomerorder/pageToLsyBuyComplite?postType="
						+ AppContext.lsy_Device
						+ "&customer="
						+ AppContext.customerNo
						+ "&loginKey=" + AppContext.getLtLoginKey();
				String weigou = "/lsycustomerorder/pageToLsyIntroduce?postType="
						+ AppContext.lsy_Device
						+ "&customer="
						+ AppContext.customerNo
						+ "&loginKey="
						+ AppContext.getLtLoginKey();
				// Only the exact string "1" selects the first path. Any other non-null value,
				// empty included, selects the second.
				if (AppContext.lsy_Isopen.equals("1")) {
					intent.putExtra("url", "https://v.merchant-portal.example/customerapp/"
							+ yigou);
				} else {
					intent.putExtra("url", "https://v.merchant-portal.example/customerapp/"
							+ weigou);
				}
				// The static flag is set before startActivity, so the new screen can already read
				// it when it starts.
				AppContext.isFromMain = true;
				intent.putExtra("isNotification", true);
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
