/*
 * Binds a list of repayment order records to rows built from a layout chosen by the caller,
 * reusing each row's child views through a holder stored as the view's tag. Colours and status
 * texts are read from resources once in the constructor, and getView chooses among them for each
 * row. INIT and FAILED get the error icon with the failure text in orange; any other status gets
 * the success icon, the success text and the second colour.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;

import java.util.List;

/**
 * 此类用于作元素列表的Adapter类
 */
public class CCPBAdapter extends BaseAdapter {
	/** 存储所有元素信息 */
	private List<CCPBVO> listItems;
	/** 布 局 管 理 器 */
	private LayoutInflater inflater;
	/** 资 源 ID */
	private int itemViewResource;
	/** 橙色 */
	private int colorOrange;
	/** 订单状态FAIL */
	private String failText;
	/** 成功状态文字颜色 */
	private int colorGreen;
	/** 订单状态%SUCCESS*/
	private String succText;

	/**
	 * The list is kept by reference, so the caller's later changes appear after
	 * notifyDataSetChanged. A null list yields an empty adapter.
	 */
	public CCPBAdapter(Context context, 
			List<CCPBVO> data,
			int itemViewResouce) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResouce;
		this.listItems = data;

		// 获取颜色
		this.colorOrange = context.getResources().getColor(R.color.orange);
		this.failText = context.getString(R.string.cp_fail_text);
		this.colorGreen = context.getResources().getColor(R.color.yellow);
		this.succText = context.getString(R.string.cp_succ_text);
	}

	/*
	 * 取得元素列表数量
	 */
	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is not asked for positions and never touches
		// the null list.
		return this.listItems == null ? 0 : this.listItems.size();
	}

	/*
	 * 取得第几行元素
	 */
	@Override
	public Object getItem(int index) {
		return this.listItems == null ? null : this.listItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Row ids are just positions, so they are not stable when the list changes.
		return index;
	}

	/*
	 * 取得每行元素
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
        	// With a null parent, the inflater drops the layout_width and layout_height of the
        	// row's root view.
        	convertView = inflater.inflate(itemViewResource, null);
 
        	holder = new ViewHolder();
        	holder.ccpbStatus = (ImageView) convertView.findViewById(R.id.ccpb_status_001);
        	holder.ccpbCardNo = (TextView) convertView.findViewById(R.id.ccpb_cardno_001);
        	holder.ccpbTime = (TextView) convertView.findViewById(R.id.ccpb_time_001);
        	holder.ccpbAmount = (TextView) convertView.findViewById(R.id.ccpb_amount_001);
        	holder.ccpbStatusText = (TextView) convertView.findViewById(R.id.ccpb_status_007);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
        	// 接收处理
        	holder = (ViewHolder) convertView.getTag();
        }
 
		CCPBVO ccpb = listItems.get(position);//画面列表数据
        // Every branch sets the icon, the colour and the text, so a recycled row keeps none of the
        // previous row's status.
        if ("INIT".equals(ccpb.status)) {
			holder.ccpbStatus.setImageResource(R.drawable.icon_error);
			holder.ccpbStatusText.setTextColor(this.colorOrange);
			holder.ccpbStatusText.setText(this.failText);
		} else if ("FAILED".equals(ccpb.status)) {
			holder.ccpbStatus.setImageResource(R.drawable.icon_error);
			holder.ccpbStatusText.setTextColor(this.colorOrange);
			holder.ccpbStatusText.setText(this.failText);
		} else {
			holder.ccpbStatus.setImageResource(R.drawable.icon_success);
			holder.ccpbStatusText.setTextColor(this.colorGreen);
			holder.ccpbStatusText.setText(this.succText);
		}
        //订单状态图片右侧信用卡卡号
		holder.ccpbCardNo.setText(ccpb.creditCardNo);
		//订单创建时间
		holder.ccpbTime.setText(ccpb.createTime);
		//信用卡还款金额
		holder.ccpbAmount.setText("¥" + ccpb.paybackAmount);
		// 返回View
		return convertView;
	}

	/*
	 * 每个列表元素
	 */
	static class ViewHolder {
		/**订单状态图片*/
		public ImageView ccpbStatus;
		/**信用卡还款金额*/
		public TextView ccpbAmount;
		/**订单状态图片右侧信用卡卡号*/
		public TextView ccpbCardNo;
		/**订单创建时间*/
		public TextView ccpbTime;
		/**订单状态》INIT/FAILED为订单处理失败；其余为成功*/
		public TextView ccpbStatusText;
	}
}
