/*
 * Binds a list of SettleCardVO records to list rows. Three format templates are read from
 * resources once in the constructor, and each getView fills them with the card's sequence number,
 * starting settle amount and priority. getView inflates a row only when no recycled view is passed
 * in, keeping its five TextViews in a ViewHolder stored as the row's tag. Bank name and account
 * number are shown as given, and the amount line is hidden when no starting amount is set.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.SettleCardVO;

import java.util.List;

/**
 * 结算卡显示
 * 
 *
 */
public class SettleCardAdapter extends BaseAdapter {  
	
	private LayoutInflater inflater;
	
	private int itemViewResource;
	
	private List<SettleCardVO> listItems;
	
	/**
	 * Format templates; each is filled by String.format in getView with one value from the row's
	 * card.
	 */
	private String sdCardSeqText;
	
	private String settleMoneyText;
	
	private String priorityText;
	
	public SettleCardAdapter(Context context, List<SettleCardVO> data, int itemViewResourceId) {  
	  inflater= LayoutInflater.from(context);
	  this.itemViewResource= itemViewResourceId;
      listItems = data;
      
      this.sdCardSeqText = context.getString(R.string.sd_card_seq);
      this.settleMoneyText = context.getString(R.string.sd_settle_money);
      this.priorityText = context.getString(R.string.sd_card_priroity);
    }  
	
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int index) {
		return listItems == null ? null : listItems.get(index);
	}

	public long getItemId(int index) {
		// The id is only the position.
		return index;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);

			viewHolder = new ViewHolder();
			
			viewHolder.seq = (TextView) convertView.findViewById(R.id.stc_seq_001);
			viewHolder.priroity = (TextView) convertView.findViewById(R.id.stc_priroity_001);
			viewHolder.cardNo = (TextView) convertView.findViewById(R.id.stc_card_no_001);
			viewHolder.money = (TextView) convertView.findViewById(R.id.stc_amount_001);
			viewHolder.bank = (TextView) convertView.findViewById(R.id.stc_bank_001);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field below is set on each call, so values from a recycled row are always
		// replaced.
		SettleCardVO settle = listItems.get(position);
		
		viewHolder.seq.setText(String.format(sdCardSeqText, settle.seq));
		viewHolder.bank.setText(settle.openBankName);
		viewHolder.cardNo.setText(settle.bankAccountNo);
		
		// isEmpty is true for null or "". INVISIBLE keeps the line's space so rows stay the same
		// height.
		if (TextUtils.isEmpty(settle.startSettleAmount)) {
			viewHolder.money.setVisibility(View.INVISIBLE);
		} else {
			// Visibility is set back explicitly because a recycled view may have been hidden by an
			// earlier row with no amount.
			viewHolder.money.setVisibility(View.VISIBLE);
			viewHolder.money.setText(String.format(settleMoneyText, settle.startSettleAmount));
		}
		
		viewHolder.priroity.setText(String.format(priorityText, settle.priority));
		return convertView;
	}
	
	static class ViewHolder {
		public TextView seq;       //序列号
        public TextView priroity;  //优先级
        public TextView cardNo;     //储蓄卡号
        public TextView money;     //单笔结算金额
        public TextView bank;
    }
}
