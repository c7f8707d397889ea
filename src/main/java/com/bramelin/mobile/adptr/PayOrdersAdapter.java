/*
 * Binds a list of PaymentVO records to list rows. getView inflates a row only when no recycled
 * view is passed in, and keeps the row's four TextViews in a ViewHolder stored as the row's tag.
 * Each call then rewrites status, time, amount and fee from the item at that position. SUSPEND and
 * FAIL payments show red "未汇出" text with the failure message in the fee slot; every other status
 * shows gray "已汇出" text with the settle fee.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.PaymentVO;

import java.util.List;

/**
 * 汇出列表显示
 * 
 *
 */
public class PayOrdersAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int itemViewResource;
	private List<PaymentVO> listItems;
	private Context context;
	
	/**
	 * Both colors are resolved once here, so getView does not look up resources for every row.
	 */
	private int colorRed;
	private int colorGray;
	
	private String payFeeText;
	private String transAmountNumText;
	private String paySettleText;

	public PayOrdersAdapter(Context context,
			List<PaymentVO> data, int itemViewResourceId) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResourceId;
		this.listItems = data;
		this.context = context;
		
		this.colorRed = context.getResources().getColor(R.color.red_text);    
		
		this.colorGray = context.getResources().getColor(R.color.gray_text);
		
		this.payFeeText = context.getString(R.string.py_fee_text);
		this.transAmountNumText = context.getString(R.string.sm_trans_today_amount_number);
		this.paySettleText = context.getString(R.string.py_settle_text);
	}

	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int index) {
		return listItems == null ? null : listItems.get(index);
	}

	public long getItemId(int index) {
		// The id is only the position, so an item's id changes whenever the list is reordered.
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// When a row is recycled, its cached holder is reused and the findViewById lookups are
		// skipped.
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);
			
			viewHolder = new ViewHolder();
			viewHolder.payStatus = (TextView) convertView.findViewById(R.id.pay_status_001);
			viewHolder.payTime = (TextView) convertView.findViewById(R.id.pay_time_001);
			viewHolder.settleAmount = (TextView) convertView.findViewById(R.id.settle_amount_001);
			viewHolder.settleFee = (TextView) convertView.findViewById(R.id.settle_fee_001);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PaymentVO pay = listItems.get(position);

		// The constant is compared first, so a null status does not throw and falls into the else
		// branch.
		if ("SUSPEND".equals(pay.status) || "FAIL".equals(pay.status)) {
			viewHolder.payStatus.setTextColor(colorRed);  
			viewHolder.payStatus.setText("未汇出  ");
			// Both branches set the color, the label and the fee slot, so a recycled row never
			// keeps the previous row's failure styling or message.
			viewHolder.settleFee.setText(pay.failMessage);
		} else {
			viewHolder.payStatus.setTextColor(colorGray);
			viewHolder.payStatus.setText("已汇出  ");
			viewHolder.settleFee.setText(pay.settleFee);
		}
		
		// Drops the first two and last three characters of settleDate. For example, "ABCDEFGHIJ"
		// (length 10) becomes subSequence(2, 7) = "CDEFG". A value shorter than five characters
		// throws.
		viewHolder.payTime.setText(pay.settleDate.subSequence(2, pay.settleDate.length() - 3));
		viewHolder.settleAmount.setText(pay.payAmount);
		return convertView;
	}

	static class ViewHolder {  
		public TextView payStatus; //汇出状态
        public TextView payTime; //汇出时间
        public TextView settleAmount; //到账金额
        public TextView settleFee; //手续费
    }  

}
