/*
 * Lists settlement cards, one SettleCardVO per row, using a row layout chosen by the caller. The
 * three format strings are read once in the constructor. getView fills them with each card's
 * sequence, start amount and priority, and recycles rows through a ViewHolder kept in the view
 * tag.
 */
package com.lansavex.bramelin.mobile.adptr;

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

/***
 * @Desc 自定义结算卡列表适配类
 */
public class SettleCardAdapter extends BaseAdapter {
	private String sdCardSeqText; //序号
	private String settleMoneyText; // 结算金额
	private String priorityText;//优先级
	
	private List<SettleCardVO> listItems;// 数据集合
	private LayoutInflater inflater; //视图容器
	private int itemViewResource;//布局
	
	public SettleCardAdapter(Context context, List<SettleCardVO> data, int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		// Each of these strings is used as a String.format pattern that takes one argument from
		// getView.
		sdCardSeqText = context.getString(R.string.sd_card_seq);
		settleMoneyText = context.getString(R.string.sd_settle_money);
		priorityText = context.getString(R.string.sd_card_priroity);
	}

	@Override
	public int getCount() {
		// A null list yields no rows, and getItem returns null for it.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems == null ? null : listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the id, so ids follow list order.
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
	      listItemView.seq = (TextView) convertView.findViewById(R.id.stc_seq_001);
	      listItemView.priroity = (TextView) convertView.findViewById(R.id.stc_priroity_001);
	      listItemView.cardNo = (TextView) convertView.findViewById(R.id.stc_card_no_001);
	      listItemView.money = (TextView) convertView.findViewById(R.id.stc_amount_001);
	      listItemView.bank = (TextView) convertView.findViewById(R.id.stc_bank_001);
	      convertView.setTag(listItemView);
	    } else {
	      listItemView = (ViewHolder) convertView.getTag();
	    }
	    SettleCardVO stc = listItems.get(position);
	    listItemView.seq.setText(String.format(sdCardSeqText, stc.seq));
	    listItemView.bank.setText(stc.openBankName);
	    listItemView.cardNo.setText(stc.bankAccountNo);
	    // An empty or null start amount hides the amount view but keeps its space. The else branch
	    // has to set VISIBLE again because a recycled row may have been hidden.
	    if(TextUtils.isEmpty(stc.startSettleAmount)){
	    	listItemView.money.setVisibility(View.INVISIBLE);
	    }else{
		    listItemView.money.setVisibility(View.VISIBLE);
		    listItemView.money.setText(String.format(settleMoneyText,stc.startSettleAmount));
	    }
	    // Every text is set on each bind, so a recycled row never shows the previous card's
	    // values.
	    listItemView.priroity.setText(String.format(priorityText,stc.priority));
	    return convertView;
	}
	
	  /**
	   * 结算卡列表显示
	   */
	  static class ViewHolder {
        public TextView seq;
        public TextView priroity;
        public TextView cardNo;
        public TextView money;
        public TextView bank;
	  }
}
