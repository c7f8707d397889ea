/*
 * Binds a list of MsgCenterListVO announcements to rows of msg_center_gong_gao_item. getView
 * reuses recycled rows through a ViewHolder kept in the row tag, fills time, title and HTML
 * content from the entry at that position, and colors the row by its userRead flag. Taps on the
 * title, the content or the detail layout all start UIWebShow with the whole list and the tapped
 * position as a string, so the detail screen picks the entry itself. The constructor keeps the
 * caller's list by reference and does not copy it.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UIWebShow;
import com.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.io.Serializable;
import java.util.List;

public class MsgCenterGongGaoAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;

	private List<MsgCenterListVO> mGongaoData;// 公告数据源
	/**
	 * Entry being bound by the latest getView call; each call overwrites it, so the click
	 * listeners below do not read it and index mGongaoData by their captured position instead.
	 */
	private MsgCenterListVO item;

	public MsgCenterGongGaoAdapter(Context context,
			List<MsgCenterListVO> msgCenterListPage) {

		mContext = context;

		inflater = LayoutInflater.from(mContext);

		mGongaoData = msgCenterListPage;

	}

	@Override
	public int getCount() {

		// A null list counts as empty, so the list view asks for no rows.
		return mGongaoData == null ? 0 : mGongaoData.size();
	}

	@Override
	public Object getItem(int position) {

		// Always null, so entries can't be reached through the adapter; the listeners read
		// mGongaoData directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// No row to reuse: inflate one and cache its child views in a ViewHolder stored as the
		// tag, so later reuse skips findViewById.
		if (convertView == null) {

			// Passing parent with attachToRoot false applies the row XML's layout params without
			// adding the row to parent.
			convertView = inflater.inflate(R.layout.msg_center_gong_gao_item, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);// 时间

			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);// 标题

			viewHolder.tv_look_detail = (TextView) convertView.findViewById(R.id.tv_look_detail);// 查看详情

			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);// 内容

			viewHolder.youxuan_notice_read = (ImageView) convertView.findViewById(R.id.iv_youxuan_notice_read);// 已读

			viewHolder.rl_look_detail = (RelativeLayout) convertView.findViewById(R.id.rl_look_detail);// 查看详情布局

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();

		}

		item = mGongaoData.get(position);

		// The listeners are set again on every bind, because a recycled row would otherwise keep
		// the listener, and so the position, of the entry it showed before.
		viewHolder.tv_title.setOnClickListener(new View.OnClickListener() {	//公告标题			
	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UIWebShow.class);
				intent.putExtra("title", "公告详情");
				// The cast throws ClassCastException if the list's runtime class is not
				// Serializable.
				intent.putExtra("mGongaoData", (Serializable) mGongaoData);
				// Position is sent as a String, not an int, so the receiver has to read it with
				// getStringExtra and parse it.
				intent.putExtra("position", ""+ position);
				mContext.startActivity(intent);
			}
		});
		
		viewHolder.tv_content.setOnClickListener(new View.OnClickListener() {		//公告内容		
		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UIWebShow.class);
				intent.putExtra("title", "公告详情");
				intent.putExtra("mGongaoData", (Serializable)  mGongaoData);
				intent.putExtra("position", ""+position);
				AppLogger.i("click position"+position);
				AppLogger.i("click position data"+mGongaoData.get(position).title);
				mContext.startActivity(intent);
			}
		});

		viewHolder.rl_look_detail.setOnClickListener(new View.OnClickListener() { // 查看详情

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, UIWebShow.class);
				intent.putExtra("title", "公告详情");
				intent.putExtra("mGongaoData", (Serializable) mGongaoData);
				intent.putExtra("position", "" + position);
				mContext.startActivity(intent);
			}
		});

		// Reset on every bind, so a recycled row's detail layout carries the id of its current
		// entry.
		viewHolder.rl_look_detail.setTag(item.id);

		// Expects sendTime as "yyyy-MM-dd HH:mm:ss" and shows it as "MM月dd日 HH:mm", keeping the
		// source's zero padding. A null or shorter value throws inside split or the indexing. The
		// error is logged and tv_time is cleared.
		try {

			String dd = item.sendTime;// 具体时间
			AppLogger.i("gonggao format time" + dd);
			// split("-") yields year, month and "day time" parts, so index 1 is the month and
			// index 2 still holds the time after the day.
			String mouth = dd.split("-")[1];// 月份
			AppLogger.i("gonggao mouth" + mouth + "月");
			String day = dd.split("-")[2];
			String day2 = day.split(" ")[0];// 日期
			AppLogger.i("gonggao day" + day2 + "日");
			// The part after the space is the time; for "09:30:15", time2 becomes "09:30",
			// dropping the seconds.
			String time = dd.split(" ")[1];
			String time2 = time.split(":")[0] + ":" + time.split(":")[1];// 小时：分钟
			String dt = mouth + "月" + day2 + "日" + " " + time2;// 日期格式化

			viewHolder.tv_time.setText(dt);

		} catch (Exception e) {

			AppLogger.e("process time format time exception" + e);
			viewHolder.tv_time.setText("");

		}

		viewHolder.tv_title.setText(item.title);// 标题

		// When contentTxt is null the content view is cleared.
		if (null != item.contentTxt) {
			viewHolder.tv_content.setText(Html.fromHtml(item.contentTxt));// 内容
		} else {
			viewHolder.tv_content.setText("");
		}

		

		// Both branches set the dot and all three colors, so a recycled row never keeps the
		// previous entry's look; any value other than 0, not only 1, takes the read branch.
		if (item.userRead == 0) {// 是否已经阅读 0:未读 1：已读
			viewHolder.youxuan_notice_read.setVisibility(View.VISIBLE);// 显示红点
			viewHolder.tv_content.setTextColor(mContext.getResources().getColor(R.color.msg_center_dialog_text));
			viewHolder.tv_title.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
			viewHolder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
		} else {
			viewHolder.youxuan_notice_read.setVisibility(View.GONE);
			viewHolder.tv_content.setTextColor(mContext.getResources().getColor(R.color.minor_text));
			viewHolder.tv_title.setTextColor(mContext.getResources().getColor(R.color.minor_text));
			viewHolder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.minor_text));
		}

		return convertView;
	}

	/**
	 * Child views of one row, found once at inflation and kept on the row's tag.
	 */
	static class ViewHolder {

		public TextView tv_time;

		public TextView tv_title;

		public TextView tv_look_detail;

		public TextView tv_content;

		// 已读
		public ImageView youxuan_notice_read;

		public RelativeLayout rl_look_detail;

	}

}
