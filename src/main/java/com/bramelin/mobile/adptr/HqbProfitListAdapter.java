/*
 * Turns HqbProfitVO records into ListView rows that show an income date and amount. Rows are
 * inflated with the context from hqbProfitList.getActivity() and reused through a ViewHolder kept
 * as the view tag.
 */
package com.bramelin.mobile.adptr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbProfitVO;
import com.bramelin.mobile.ui.UIHqbProfitList;

import java.util.List;

public class HqbProfitListAdapter extends BaseAdapter {
    class ViewHolder {
        TextView createtime;
        TextView amount;
    }

    /**
     * Used in this class only to get the context for inflating rows.
     */
    private UIHqbProfitList hqbProfitList;
    private int itemViewResource;
    private List<HqbProfitVO> listItems;

    public HqbProfitListAdapter(UIHqbProfitList hqbProfitList, List<HqbProfitVO> data, int itemViewResourceId) {
        this.itemViewResource = itemViewResourceId;
        this.listItems = data;
        this.hqbProfitList = hqbProfitList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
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
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflation uses whatever context hqbProfitList.getActivity() returns at this moment,
            // with no parent.
            convertView = View.inflate(hqbProfitList.getActivity(), itemViewResource, null);
            viewHolder = new ViewHolder();
            viewHolder.createtime = (TextView) convertView.findViewById(R.id.hqb_hitory_createtime);
            viewHolder.amount = (TextView) convertView.findViewById(R.id.hqb_hitory_amount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HqbProfitVO hqbProfitVO = listItems.get(position);
        // The amount gets a leading "￥" and no other formatting, so "3.21" becomes "￥3.21".
        viewHolder.amount.setText("￥" + hqbProfitVO.incomeAmount);
        viewHolder.createtime.setText(hqbProfitVO.incomeDate);

        return convertView;
    }

}
