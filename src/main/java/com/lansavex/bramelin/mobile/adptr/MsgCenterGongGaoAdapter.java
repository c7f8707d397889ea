/*
 * Binds a list of announcement records to list rows, reusing rows through a ViewHolder kept in
 * each row's tag. getView fills in the time, the title and the HTML content, then styles the row
 * by its read flag. Taps on the title, the content or the detail area each open UIWebShow with the
 * whole record list and the tapped position, so the detail screen picks the record itself. The
 * list is held by reference, so later changes to it appear once the list view is asked to redraw.
 */
package com.lansavex.bramelin.mobile.adptr;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.UIWebShow;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.io.Serializable;
import java.util.List;

public class MsgCenterGongGaoAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater inflater;
	
	private List<MsgCenterListVO> mGongaoData;
	/**
	 * Set to the record of the row being bound on each getView call, and read only within that
	 * call, so it holds whichever row was bound last.
	 */
	private MsgCenterListVO item;
	
	public MsgCenterGongGaoAdapter(Context mContext,
			List<MsgCenterListVO> msgCenterListPage) {
		this.mContext = mContext;
		inflater = LayoutInflater.from(this.mContext);
		this.mGongaoData = msgCenterListPage;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return mGongaoData == null ? 0 : mGongaoData.size();
	}


	@Override
	public Object getItem(int id) {
		return null;
	}


	@Override
	public long getItemId(int id) {
		// The row id is just the position, so an id does not stay with a record if the list is
		// reordered.
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflation and the lookups by id run only for a new row. A recycled row gets its holder
		// back from the tag, so setTag must follow building the holder.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.me_msg_center_gong_gao_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.tv_look_detail = (TextView) convertView
					.findViewById(R.id.tv_look_detail);
			viewHolder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.youxuan_notice_read = (ImageView) convertView
					.findViewById(R.id.iv_youxuan_notice_read);
			viewHolder.rl_look_detail = (RelativeLayout) convertView
					.findViewById(R.id.rl_look_detail);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		item = mGongaoData.get(position);
		// Listeners are set again on every bind, so a recycled row's taps go to the position it
		// now shows. The listener captures position, which is why position is final.
		viewHolder.tv_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,UIWebShow.class);
				intent.putExtra("title", "公告详情");
				// The whole list goes as one extra, so its runtime type must be Serializable or
				// the cast throws. The position goes as a decimal string, so 3 becomes "3".
				intent.putExtra("mGongaoData", (Serializable)mGongaoData);
				intent.putExtra("position", position+"");
				mContext.startActivity(intent);
			}
		});
		
		viewHolder.tv_content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext,UIWebShow.class);
				intent.putExtra("title", "公告详情");
				intent.putExtra("mGongaoData", (Serializable)mGongaoData);
				intent.putExtra("position", position+"");
				A.i("click position"+position);
				A.i("click position data"+mGongaoData.get(position).title);
				mContext.startActivity(intent);
				
				
			}
		});
		
              viewHolder.rl_look_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,UIWebShow.class);
				intent.putExtra("title", "公告详情");
				intent.putExtra("mGongaoData", (Serializable)mGongaoData);
				intent.putExtra("position", position+"");
				mContext.startActivity(intent);
				
			}
		});
			
				// The detail area carries the record id in its tag. The click handler set above
				// does not read it.
				viewHolder.rl_look_detail.setTag(item.id);
				
			try{
				
				// Expects a value like "YYYY-MM-DD hh:mm:ss" and shows it as "MM月DD日 hh:mm".
				// Seconds are dropped. A null value or a missing part throws, is logged, and
				// clears the view.
				String dd = item.sendTime;
				A.i("gonggao format time" + dd);
				// Splitting on "-" gives the year, the month and the rest, so index 1 is the
				// month. Index 2, cut at its first space, is the day.
				String mouth = dd.split("-")[1];
				A.i("gonggao mouth" + mouth + "月");
				String day = dd.split("-")[2].split(" ")[0];
				A.i("gonggao day" + day + "日");
				// The text after the first space is the clock time, and only its hour and minute
				// fields are kept.
				String hm = dd.split(" ")[1];
				hm = hm.split(":")[0] + ":" + hm.split(":")[1];
				dd = mouth + "月" + day + "日 " + hm;
				viewHolder.tv_time.setText(dd);
			}catch(Exception e){
				A.e("process time format time exception"+e);
				viewHolder.tv_time.setText("");
			}
				viewHolder.tv_title.setText(item.title);
				// Null content clears the text. Otherwise the HTML markup in contentTxt is
				// rendered.
				if(item.contentTxt!=null){
				viewHolder.tv_content.setText(Html.fromHtml(item.contentTxt));
				}else{
				viewHolder.tv_content.setText("");
				}
				// A userRead of 0 shows the unread marker and the stronger colors. Any other value
				// hides the marker and greys all three texts. Both branches set every property
				// because a recycled row would otherwise keep the previous row's marker and
				// colors.
				if(item.userRead==0){
					
					viewHolder.youxuan_notice_read.setVisibility(View.VISIBLE);	
					viewHolder.tv_content.setTextColor(mContext.getResources().getColor(R.color.msg_center_dialog_text));
					viewHolder.tv_title.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
					viewHolder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
					
				}else{
					
					viewHolder.youxuan_notice_read.setVisibility(View.GONE);	
					viewHolder.tv_content.setTextColor(mContext.getResources().getColor(R.color.minor_text));
					viewHolder.tv_title.setTextColor(mContext.getResources().getColor(R.color.minor_text));
					viewHolder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.minor_text));
					
				}
				

		return convertView;
	}

	/**
	 * Holds the row's child views so that each bind skips the lookups by id.
	 */
	static class ViewHolder {
		public TextView tv_time;
		public TextView tv_title;
		public TextView tv_look_detail;
		public TextView tv_content;
		public RelativeLayout rl_look_detail;
		public ImageView youxuan_notice_read;
	}
}
