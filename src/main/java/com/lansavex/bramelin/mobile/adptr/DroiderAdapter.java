/*
 * Shows a list of question and answer entries, rendering both texts from HTML, and shows a
 * call-service strip only under the last row. A single ToTelClickListener, built in the
 * constructor with a phone number read from resources, is shared by all rows and places a direct
 * call when the strip is tapped.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.QuestionVO;

import java.util.List;

public class DroiderAdapter extends BaseAdapter {
	
	private List<QuestionVO> listItems;//信息的集合
	private LayoutInflater inflater;
	private int itemViewResource = 0;
	private ToTelClickListener telClickListener;
	
	public DroiderAdapter(Context context, List<QuestionVO> data, int itemViewResouce) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResouce;
		this.listItems = data;
		// One listener serves every row, since the number is the same for all of them.
		this.telClickListener = new ToTelClickListener(context, context.getString(R.string.os_droid_tel));
	}

	/*
	 * 取得常见问题对象集合数量
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return listItems == null ? 0 : listItems.size();
	}
	
	/*
	 * 取得第几行常见问题对象
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int index) {
		return listItems == null ? null : listItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	/*
	 * 取得每行常见问题对象
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
		ListItemView listItemView = null;
        if (convertView == null) {
        	// With a null parent, the inflater drops the layout_width and layout_height of the
        	// row's root view.
        	convertView = inflater.inflate(itemViewResource, null);
 
        	listItemView = new ListItemView();
        	// 获取页面对象
        	listItemView.question = (TextView) convertView.findViewById(R.id.d_question_001);
        	listItemView.answer = (TextView) convertView.findViewById(R.id.d_answer_001);
        	listItemView.servToTel = (LinearLayout) convertView.findViewById(R.id.serv_to_tel);
            convertView.setTag(listItemView);
        } else {
        	// 接收处理
        	listItemView = (ListItemView) convertView.getTag();
        }
        
		//获取常见问题对象
		QuestionVO qstn = listItems.get(position);
		// 显示效果
		listItemView.question.setText(Html.fromHtml(qstn.question));
		// Html.fromHtml turns tags in the stored strings into styled text, so both fields may
		// carry markup.
		listItemView.answer.setText(Html.fromHtml(qstn.answer));
		//最后一行显示电话
		if (position == listItems.size() - 1) {
			// Only the final position shows the strip: with 5 entries, position 4 shows it and
			// positions 0 to 3 hide it.
			listItemView.servToTel.setVisibility(View.VISIBLE);
			listItemView.servToTel.setOnClickListener(this.telClickListener);
		} else {
			listItemView.servToTel.setVisibility(View.GONE);
			// Clearing the listener stops a recycled row that moves away from the end from still
			// placing calls.
			listItemView.servToTel.setOnClickListener(null);
		}
		
		return convertView;
	}
 
	/*
	 * 每列常见问题对象
	 */
	static class ListItemView {
		/** 问题 */
		public TextView question;
		/** 答案 */
		public TextView answer;
		/** 拨打电话 */
		public LinearLayout servToTel;
	}
	
    /**
     * 拨打电话响应对象
     */
    class ToTelClickListener implements View.OnClickListener {
    	private Context cxt;
    	private String tel;
    	ToTelClickListener(Context cxt, String tel) {
    		this.tel = tel;
    		this.cxt = cxt;
		}
    	
    	/**
    	 * ACTION_CALL places the call at once rather than opening the dialer, which needs the
    	 * CALL_PHONE permission.
    	 */
    	@Override
    	public void onClick(View v) {
    		//构造电话号码
	        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ this.tel));
	        //启动拨号组件
	        cxt.startActivity(intent);
		}
	}
}
