/*
 * Shows a list of HqbRollinVO records, each row with amount, time, a status label and a revoke
 * button, and reports revoke taps to the Handler passed in. getView reuses inflated rows through a
 * ViewHolder stored in the row's tag, so the item layout must contain all four ids looked up at
 * inflation. A tap builds a Message whose what is CLICK_INDEX_COUNTRY and whose Bundle holds the
 * tapped record as a Serializable under BUNDLE_KEY_LIDATA. The receiving Handler reads the record
 * back with those two constants.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbRollinVO;

import java.util.List;

public class HqbRollinListAdapter extends BaseAdapter {

	/**定义的上下文*/
	private Context context;
	/**定义的数据源*/
    private List<HqbRollinVO> listItems;
    /**定义的item布局*/
    private int itemViewResource;
    /**
     * Receives the revoke Message. It is not checked for null, so the adapter needs a non-null
     * Handler before any revoke button is tapped.
     */
    private Handler mHandle;
    
    /**传递的标签*/
    public static final String BUNDLE_KEY_LIDATA = "lidata";
    /**传递点击的标识*/
    public static final int CLICK_INDEX_COUNTRY = 1;
    
    static class ViewHolder
    {
        TextView ordermoney;
        TextView ordertime;
        TextView orderstatus;
        Button revoke;
    }
    
	public HqbRollinListAdapter(Context context, List<HqbRollinVO> data, int itemViewResource, Handler mHandle) {
		
		this.itemViewResource = itemViewResource;
        this.listItems = data;
        this.context = context;
        this.mHandle = mHandle;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the ListView shows nothing instead of failing.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems == null ? null : listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow positions and change when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row looks up its views; a recycled row takes its holder from the
		// tag set below.
		if (convertView == null) {
			convertView = View.inflate(context, itemViewResource, null);
            holder = new ViewHolder();
            /**初始化界面控件*/
            holder.ordermoney = (TextView) convertView.findViewById(R.id.hqb_deposit_money_001);
            holder.orderstatus=(TextView) convertView.findViewById(R.id.hqb_deposit_status_001);
			holder.ordertime = (TextView) convertView.findViewById(R.id.hqb_deposit_time_001);
			holder.revoke = (Button)convertView.findViewById(R.id.hqb_deposit_pic_img);
	            
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/**绑定数据*/
		final HqbRollinVO depositVO = listItems.get(position);
		holder.ordermoney.setText("￥" + depositVO.amount);
		// Any orderStatus other than SUCCESS or REVOKED, null included, shows the failure string.
		if("SUCCESS".equals(depositVO.orderStatus)){
			holder.orderstatus.setText(R.string.settle_type_map_success);
		}else if("REVOKED".equals(depositVO.orderStatus)){
			holder.orderstatus.setText(R.string.hqb_rollin_revoked);
		}else{
			holder.orderstatus.setText(R.string.settle_type_map_fail);
		}
		holder.ordertime.setText(depositVO.createTime);	
		/**允许撤销时显示撤销按钮，否则隐藏*/
		if("Y".equals(depositVO.allowCancel)){
			holder.revoke.setVisibility(View.VISIBLE);
			holder.revoke.setFocusable(true);
			// A new listener replaces the one left by the row's previous record, so a recycled
			// button sends the record it now shows.
			holder.revoke.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = CLICK_INDEX_COUNTRY;
					Bundle data = new Bundle();
					data.putSerializable(BUNDLE_KEY_LIDATA, depositVO);
					msg.setData(data);
					mHandle.sendMessage(msg);
				}
			});
		}else{
			// A hidden button keeps its old listener, but GONE takes it off screen so it receives
			// no taps.
			holder.revoke.setVisibility(View.GONE);
		}
		// The record is set as the button's tag on every bind, whether the button is shown or
		// hidden.
		holder.revoke.setTag(depositVO);
		return convertView;
	}
}
