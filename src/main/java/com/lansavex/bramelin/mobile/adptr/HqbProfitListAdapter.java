/*
 * Lists profit entries as rows of date and amount, reusing rows through a tagged holder. New rows
 * are inflated with the context returned by the UIHqbProfitList's getActivity(). The list is held
 * by reference and read only in getCount, getItem and getView, so a null list shows no rows.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbProfitVO;
import com.lansavex.bramelin.mobile.ui.UIHqbProfitList;

import java.util.List;

public class HqbProfitListAdapter extends BaseAdapter {
	/** 存储所有信息 */
	private List<HqbProfitVO> listItems;
	/** 布局资源 ID */
	private int itemViewResource;
    private UIHqbProfitList hqbProfitList;

	public HqbProfitListAdapter(UIHqbProfitList hqbProfitList, List<HqbProfitVO> data, int itemViewResourceId) {
		this.itemViewResource = itemViewResourceId;
		this.listItems = data;
		this.hqbProfitList = hqbProfitList;
	}

	/*
	 * 取得元素列表数量
	 */
	@Override
	public int getCount() {
		return this.listItems == null ? 0 : this.listItems.size();
	}

	/*
	 * 取得第几行元素
	 */
	@Override
	public Object getItem(int position) {
		return this.listItems == null ? null : this.listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * 取得每行元素
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The context is fetched from hqbProfitList each time a new row is built, rather than
            // once in the constructor.
            convertView = View.inflate(this.hqbProfitList.getActivity(), this.itemViewResource, null);
            viewHolder = new ViewHolder();
            viewHolder.createtime = (TextView) convertView.findViewById(R.id.hqb_hitory_createtime);
            viewHolder.amount = (TextView) convertView.findViewById(R.id.hqb_hitory_amount);
            convertView.setTag(viewHolder);
        } else {
        	// 接收处理
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HqbProfitVO hqbProfitVO = this.listItems.get(position);
        // The amount is prefixed with a full-width yuan sign, so an incomeAmount of 1.50 shows as
        // ￥1.50.
        viewHolder.amount.setText("￥" + hqbProfitVO.incomeAmount);
        viewHolder.createtime.setText(hqbProfitVO.incomeDate);
		return convertView;
	}

	/*
	 * 每个列表元素
	 */
	class ViewHolder {
        /** 生成时间 */
        TextView createtime;

        /** 金额 */
        TextView amount;
    }
}
