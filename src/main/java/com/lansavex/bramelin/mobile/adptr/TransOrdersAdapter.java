/*
 * Binds transaction orders to list rows. Each row shows the card number or a fixed label, a status
 * colored by its code, the formatted amount, the creation time and a signature icon. Rows are
 * inflated once and then recycled through a ListItemView tag. When an order has a signature
 * picture, tapping the icon opens UISignPic with the order's externalId. The row's LinearLayout
 * also carries the order as its tag.
 */
package com.lansavex.bramelin.mobile.adptr;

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
import com.lansavex.bramelin.mobile.ui.UISignPic;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.List;

/***
 * @Desc 自定义交易单列表适配类
 */
public class TransOrdersAdapter extends BaseAdapter {
	private int colorRed; //色值
	private int colorGray; // 色值
	private String settleAmountNumText;//格式
	
	private List<TransOrderVO> listItems;// 数据集合
	private LayoutInflater inflater; //视图容器
	private int itemViewResource;//布局
	private Context context;
	
	public TransOrdersAdapter(Context context, List<TransOrderVO> data, int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		this.context = context;
		// colorRed is loaded from R.color.yellow, and getView uses it for the REPEAL, REVERSALED
		// and INIT statuses.
		colorRed = context.getResources().getColor(R.color.yellow);
		colorGray = context.getResources().getColor(R.color.gray_text);
		settleAmountNumText = context.getString(R.string.sm_trans_today_amount_number);
	}

	@Override
	public int getCount() {
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems == null ? null : listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // 自定义视图
	    ListItemView listItemView = null;
	    if (convertView == null) {
	      // 获取布局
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
	    final TransOrderVO order = listItems.get(position);
	    // An order without a signature shows the failed icon, and the view is disabled so it gets
	    // no clicks.
	    if(!order.haveSignPic){
	      listItemView.signPic.setImageResource(R.drawable.sign_pic_fail);
	      listItemView.signPic.setEnabled(false);
	    }else{
	      listItemView.signPic.setEnabled(true);
	      listItemView.signPic.setImageResource(R.drawable.sign_pic_succ);
	      // A new listener is made on each bind because it captures this row's order, and the
	      // final local lets the inner class read it.
	      listItemView.signPic.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	            Intent intent = new Intent(context, UISignPic.class);
	            intent.putExtra("externalId", order.externalId);
	            intent.putExtra("isElectronic", true);
	            context.startActivity(intent);
	          }
	      });
	    }
	    // Tagging the container with the order lets anything holding that view read its order
	    // through getTag.
	    listItemView.orderEntity.setTag(order);
	    // Any pan containing that digit run is shown as a fixed green label, and other pans are
	    // shown as given. pan must be non-null.
	    if(order.pan.contains("000111")){
	    	listItemView.cardNo.setText("微    信");
	    	listItemView.cardNo.setTextColor(Color.GREEN);
	    }else{
	    	listItemView.cardNo.setText(order.pan);
	    	listItemView.cardNo.setTextColor(colorGray);
	    }
	    // Only these three status codes get the highlight color. Any other code, null included, is
	    // gray.
	    if("REPEAL".equals(order.status) || "REVERSALED".equals(order.status) || "INIT".equals(order.status)){
	    	listItemView.orderStatus.setTextColor(colorRed);
	    }else{
	    	listItemView.orderStatus.setTextColor(colorGray);
	    }
	    // The status code is turned into display text through the app-wide code map, looked up by
	    // the ORDER_STATUS type.
	    listItemView.orderStatus.setText(AppContext.mEMsgCodeMap.getByCode(order.status,CodeType.ORDER_STATUS));
	    // amount is the single argument of the format string loaded in the constructor.
	    listItemView.amount.setText(String.format(settleAmountNumText, order.amount));
	    listItemView.time.setText(order.createTime);
	    return convertView;
	}
	
	  /**
	   * Vie显示,交易单列表
	   */
	  static class ListItemView {
        public LinearLayout orderEntity;
        public ImageView signPic;
        public TextView cardNo;
        public TextView orderStatus;
        public TextView amount;
        public TextView time;
	  }
}
