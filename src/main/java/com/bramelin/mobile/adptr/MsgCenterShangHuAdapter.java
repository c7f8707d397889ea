/*
 * Binds MsgCenterListVO entries to msg_center_shang_hu_item rows, reusing recycled rows through a
 * ViewHolder stored in the row tag. For each position getView shows the createTime reduced to
 * month, day and hours:minutes, the title, and contentTxt rendered as HTML. Tapping the product
 * layout of any row starts UITradeManageActivity with only the isNotification flag, so every row
 * leads to the same screen.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.List;

public class MsgCenterShangHuAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater inflater;

	private List<MsgCenterListVO> mShanghuData;// 商户数据源

	public MsgCenterShangHuAdapter(Context context,
			List<MsgCenterListVO> msgCenterListPage) {

		mContext = context;

		inflater = LayoutInflater.from(mContext);

		mShanghuData = msgCenterListPage;

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return mShanghuData == null ? 0 : mShanghuData.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers read entries from their own list instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// Inflate and look up child views only when no recycled row is offered; otherwise the
		// tagged holder is reused.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.msg_center_shang_hu_item, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);// 时间
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);// 标题
			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);// 内容
			viewHolder.rl_to_product = (RelativeLayout) convertView.findViewById(R.id.rl_to_product);// 前往产品

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();

		}

		final MsgCenterListVO item = mShanghuData.get(position);

		// createTime "yyyy-MM-dd HH:mm:ss" becomes "MM月dd日 HH:mm". Null or malformed input is
		// logged and tv_time is cleared.
		try {

			String dd = item.createTime;// 具体时间
			AppLogger.i("leshou format time" + dd);
			// split("-") gives year, month and "day time", so index 1 is the month and index 2 is
			// split again on the space for the day.
			String mouth = dd.split("-")[1];// 月份
			AppLogger.i("leshou mouth" + mouth + "月");
			String day = dd.split("-")[2];
			String day2 = day.split(" ")[0];// 日期
			AppLogger.i("leshou day" + day2 + "日");
			String time = dd.split(" ")[1];
			// For a time part of "09:30:15", time2 is "09:30"; seconds are dropped.
			String time2 = time.split(":")[0] + ":" + time.split(":")[1];// 小时：分钟
			String dt = mouth + "月" + day2 + "日" + " " + time2;// 日期格式化

			viewHolder.tv_time.setText(dt);

		} catch (Exception e) {

			AppLogger.e("process time format time exception" + e);
			viewHolder.tv_time.setText("");

		}

		viewHolder.tv_title.setText(item.title);// 标题

		// A null contentTxt clears the content view.
		if (null != item.contentTxt) {

			viewHolder.tv_content.setText(Html.fromHtml(item.contentTxt));// 内容
		} else {
			viewHolder.tv_content.setText("");
		}

		// Re-set on every bind; the handler reads neither position nor item, so the row's entry
		// does not affect where it leads.
		viewHolder.rl_to_product.setOnClickListener(new View.OnClickListener() { // 前往产品---商户流水

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(mContext, UITradeManageActivity.class);
						intent.putExtra("isNotification", true);
						mContext.startActivity(intent);
					}

				});

		return convertView;

	}

	/**
	 * Child views found once per inflated row and kept on its tag.
	 */
	static class ViewHolder {

		public TextView tv_time;// 时间

		public TextView tv_title;// 标题

		public TextView tv_content; // 内容

		public RelativeLayout rl_to_product;// 前往产品
	}

}
