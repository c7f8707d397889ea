/*
 * Binds a list of TransOrderVO records to list rows. Each row shows a signature icon, a card or
 * wallet label, a colored status, a formatted amount and the create time. getView inflates a row
 * only when no recycled view is passed in, keeping its views in a ListItemView holder stored as
 * the row's tag. When an order has a signature picture, clicking the icon starts UISignPic with
 * the order's externalId. Status text comes from AppContext.msgCodeMap using the ORDER_STATUS code
 * type.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.TransOrderVO;
import com.bramelin.mobile.ui.UISignPic;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.List;

/**
 * 交易记录显示
 * 
 *
 */
public class TransOrdersAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int itemViewResource;
	private List<TransOrderVO> listItems;
	private Context context;
	
	/**
	 * Holds R.color.yellow; getView uses it for REPEAL, REVERSALED and INIT statuses.
	 */
	private int colorRed;
	private int colorGray;
	
	private String settleAmountNumText;

	public TransOrdersAdapter(Context context, List<TransOrderVO> data, int itemViewResourceId) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResourceId;
		this.listItems = data;
		this.context = context;
		
		this.colorRed = context.getResources().getColor(R.color.yellow);    
		
		this.colorGray = context.getResources().getColor(R.color.gray_text);
		
		// Template filled with the order amount in getView.
		this.settleAmountNumText = context.getString(R.string.sm_trans_today_amount_number);
	}

	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int index) {
		return listItems == null ? null : listItems.get(index);
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);
			
			listItemView = new ListItemView();
			listItemView.orderEntity = (LinearLayout) convertView.findViewById(R.id.order_entity);
			listItemView.signPic = (ImageView) convertView.findViewById(R.id.sign_pic_img);
			listItemView.cardNo = (TextView) convertView.findViewById(R.id.hide_cardno_001);
			listItemView.orderStatus = (TextView) convertView.findViewById(R.id.order_status_001);
			listItemView.amount = (TextView) convertView.findViewById(R.id.money_001);
			listItemView.time = (TextView) convertView.findViewById(R.id.time_301);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Declared final so the click listener below can capture this row's order.
		final TransOrderVO order = listItems.get(position);
		// Without a picture, the icon shows the failure image and is disabled, so clicks on it do
		// not start the viewer.
		if (order.haveSignPic == false) {
			listItemView.signPic.setImageResource(R.drawable.sign_pic_fail);
			listItemView.signPic.setEnabled(false);
		} else {
			listItemView.signPic.setEnabled(true);
			listItemView.signPic.setImageResource(R.drawable.sign_pic_succ);

			// A new listener is set on each bind, so a recycled row opens the picture for its
			// current order and not the previous one.
			listItemView.signPic.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//启动图片显示Activity
					Intent intent = new Intent(context, UISignPic.class);
					intent.putExtra("externalId", order.externalId);
					intent.putExtra("isElectronic", true);
					context.startActivity(intent);
				}
			});
		}
		// The bound order is stored on the row container, so any code reading that tag gets this
		// row's order.
		listItemView.orderEntity.setTag(order);
		
		// Issuer is compared ignoring case. WX and ZFB get fixed labels and colors, and any other
		// or null issuer shows the pan in gray. The color is set in every branch so recycled rows
		// do not keep another row's color.
		if ("WX".equalsIgnoreCase(order.issuer)) {
			listItemView.cardNo.setText("微    信");
			listItemView.cardNo.setTextColor(Color.GREEN);
		} else if ("ZFB".equalsIgnoreCase(order.issuer)){
			listItemView.cardNo.setText("支付宝");
			listItemView.cardNo.setTextColor(context.getResources().getColor(R.color.zfb_blue));
		}else {
			listItemView.cardNo.setText(order.pan);
			listItemView.cardNo.setTextColor(colorGray);
		}
		
		// These three statuses are highlighted with colorRed; all other statuses are shown in
		// gray.
		if("REPEAL".equals(order.status) || "REVERSALED".equals(order.status) || "INIT".equals(order.status)) {
			listItemView.orderStatus.setTextColor(colorRed);
		} else {
			listItemView.orderStatus.setTextColor(colorGray);
		}
		
		// The status code is translated into display text through the shared code map.
		listItemView.orderStatus.setText(AppContext.msgCodeMap.getByCode(order.status, CodeType.ORDER_STATUS));
		// The amount is filled into the template; createTime on the next line is shown as given.
		listItemView.amount.setText(String.format(settleAmountNumText, order.amount));
		listItemView.time.setText(order.createTime);
		return convertView;
	}
	
	static class ListItemView {
		public LinearLayout orderEntity; //整个组支付实体
		public ImageView signPic;   //签名图片
		public TextView cardNo;     //储蓄卡号
        public TextView orderStatus; //交易状态
        public TextView amount; //交易金额
        public TextView time; //交易时间
    }
}
