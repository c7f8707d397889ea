/*
 * Renders cash withdrawal records as rows showing amount, fee, time and a Chinese status label,
 * recycling rows through a tagged holder. Each fee without a decimal point gets .00 appended, and
 * each time is cut to its first 16 characters. Seven in-progress statuses share one waiting label,
 * COMPLETE and REPEAL each have their own, and any other status shows blank.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.okhttp.responseBean.CashRecordItemBean;

import java.util.List;

/**
 * List adapter for cash records showing amount, fee, date and state.
 */
public class CashDetailAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<CashRecordItemBean> cashRecord;
	private Context mContext;
	private String amountFormat;

	public CashDetailAdapter(Context context,
			List<CashRecordItemBean> msgCenterListPage) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.cashRecord = msgCenterListPage;
		this.amountFormat = context.getString(R.string.rmb2);
	}

	@Override
	public int getCount() {
		return cashRecord == null ? 0 : cashRecord.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Always returns null, so getItemAtPosition on the hosting list gives no record; rows are
		// read from cashRecord inside getView only.
		return null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
        	// Passing the parent with false applies the parent's layout params to the row root
        	// without attaching it.
        	convertView = inflater.inflate(R.layout.me_cash_detail_listitem, parent, false);
        	holder = new ViewHolder();
        	holder.tv_cash_amount = (TextView) convertView.findViewById(R.id.tv_cash_amount);
        	holder.tv_cash_fee = (TextView) convertView.findViewById(R.id.tv_cash_fee);
        	holder.tv_cash_date = (TextView) convertView.findViewById(R.id.tv_cash_date);
        	holder.tv_cash_state = (TextView) convertView.findViewById(R.id.tv_cash_state);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

        CashRecordItemBean ccpb = cashRecord.get(position);
		holder.tv_cash_amount.setText(ccpb.trans_amount);
        // For example, a fee of 12 shows as 费用：12.00, while 12.5 is shown unchanged because it
        // already contains a point.
        if(ccpb.product_fee.contains(".")){
            holder.tv_cash_fee.setText("费用："+ccpb.product_fee);
        }else{
            holder.tv_cash_fee.setText("费用："+ccpb.product_fee+".00");
        }
		// Keeps the first 16 characters; a time string shorter than 16 throws
		// StringIndexOutOfBoundsException.
		holder.tv_cash_date.setText(ccpb.trans_time.substring(0,16));
		// These seven statuses all count as waiting for payment.
		if("INIT".equals(ccpb.status)||
			"SETTLEABLE".equals(ccpb.status)||
			"CALCULATE".equals(ccpb.status)||
			"DEBIT".equals(ccpb.status)||
			"SETTLED".equals(ccpb.status)||
			"REMIT_SEND_REQ".equals(ccpb.status)||
			"REMIT_SUCCESS".equals(ccpb.status)){
			//等待付款
			holder.tv_cash_state.setText("等待付款");
		}else if("COMPLETE".equals(ccpb.status)){
			//完成
			holder.tv_cash_state.setText("完成");
		}else if("REPEAL".equals(ccpb.status)){
			//作废
			holder.tv_cash_state.setText("作废");
		}else{
			// An unknown status clears the text so a recycled row does not keep the previous
			// label.
			holder.tv_cash_state.setText("");
		}

		return convertView;
	}

	static class ViewHolder {
        /**订单创建时间*/
        public TextView tv_cash_date;
        /**订单创建金额*/
        public TextView tv_cash_amount;
        /**费用*/
        public TextView tv_cash_fee;
        /**状态*/
        public TextView tv_cash_state;
    }
}
