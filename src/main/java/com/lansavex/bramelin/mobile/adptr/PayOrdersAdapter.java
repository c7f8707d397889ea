/*
 * Fills a list with remittance rows, one PaymentVO per row, using a row layout chosen by the
 * caller. The constructor reads the colors and strings from the context once. getView inflates a
 * row only when there is no view to recycle, and keeps its four TextViews in a ViewHolder stored
 * as the view's tag. Each bind sets the status color and text, fee, time and amount again, so a
 * recycled row shows nothing left over from the item it held before.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.PaymentVO;

import java.util.List;

/***
 * @Desc 自定义汇款列表适配类
 */
public class PayOrdersAdapter extends BaseAdapter {
	private int colorRed; //色值
	private int colorGray; // 色值
	private String payFeeText;
	private String paySettleText;
	private String transAmountNumText;//格式
	
	private List<PaymentVO> listItems;// 数据集合
	private LayoutInflater inflater; //视图容器
	private int itemViewResource;//布局
	private Context context;
	
	public PayOrdersAdapter(Context context, List<PaymentVO> data, int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		this.context = context;
		// Both colors are resolved once here, so getView only assigns the stored ints.
		colorRed = context.getResources().getColor(R.color.red_text);
		colorGray = context.getResources().getColor(R.color.gray_text);
		payFeeText = context.getString(R.string.py_fee_text);
		transAmountNumText = context.getString(R.string.sm_trans_today_amount_number);
		paySettleText = context.getString(R.string.py_settle_text);
	}

	
	@Override
	public int getCount() {
		// A null list shows as empty instead of failing, and getItem returns null for it.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems == null ? null : listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the id, so ids shift whenever the list contents change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // 自定义视图
	    ViewHolder listItemView = null;
	    if (convertView == null) {
	      // 获取布局
	      convertView = inflater.inflate(itemViewResource, null);
	      listItemView = new ViewHolder();
	      listItemView.payStatus = (TextView) convertView.findViewById(R.id.pay_status_001);
	      listItemView.payTime = (TextView) convertView.findViewById(R.id.pay_time_001);
	      listItemView.settleAmount = (TextView) convertView.findViewById(R.id.settle_amount_001);
	      listItemView.settleFee = (TextView) convertView.findViewById(R.id.settle_fee_001);
	      convertView.setTag(listItemView);
	    } else {
	      listItemView = (ViewHolder) convertView.getTag();
	    }
	    PaymentVO order = listItems.get(position);
	    // SUSPEND and FAIL both show the red not-sent label and put the failure message in the fee
	    // slot. Any other status, null included, takes the gray sent branch and shows the fee.
	    if("SUSPEND".equals(order.status) || "FAIL".equals(order.status)){
	    	listItemView.payStatus.setTextColor(colorRed);
	    	listItemView.payStatus.setText("未汇出  ");
	    	listItemView.settleFee.setText(order.failMessage);
	    }else{
	    	listItemView.payStatus.setTextColor(colorGray);
	    	listItemView.payStatus.setText("已汇出  ");
	        listItemView.settleFee.setText(order.settleFee);
	    }
	    // Drops the first two and last three characters of settleDate, so a 19-character value
	    // shows characters 2 through 15. settleDate must be non-null and at least 5 characters
	    // long, or subSequence throws.
	    listItemView.payTime.setText(order.settleDate.subSequence(2, order.settleDate.length() - 3));
	    listItemView.settleAmount.setText(order.payAmount);
	    return convertView;
	}
	
	  /**
	   * Vie显示
	   */
	  static class ViewHolder {
        public TextView payStatus;
        public TextView payTime;
        public TextView settleAmount;
        public TextView settleFee;
	  }
}
