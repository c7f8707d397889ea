/*
 * Shows a list of entries, each a title with an icon drawn to its left, taken from SearchFuncVO
 * items. Rows are inflated once and then recycled, with the single TextView cached in a
 * FuncItemView tag.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.SearchFuncVO;

import java.util.List;

/***
 * @Desc 自定义交易单条目选择适配类
 */
public class TransFuncAdapter extends BaseAdapter {

	private List<SearchFuncVO> listItems;// 数据集合
	private LayoutInflater inflater; //视图容器

	private int itemViewResource;//布局
	
	public TransFuncAdapter(Context context, List<SearchFuncVO> data, int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		// A null list shows no entries, and getItem returns null for it.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems == null ? null : listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    FuncItemView listItemView = null;
	    if (convertView == null) {
	      // 获取布局
	      convertView = inflater.inflate(itemViewResource, null);
	      listItemView = new FuncItemView();
	      listItemView.title = (TextView) convertView.findViewById(R.id.func_title_001);
	      convertView.setTag(listItemView);
	    } else {
	      listItemView = (FuncItemView) convertView.getTag();
	    }
	    SearchFuncVO order = listItems.get(position);
	    listItemView.title.setText(order.title);
	    // iconId is a drawable resource placed on the left, and the 0 in each other slot clears
	    // it. An iconId of 0 shows no icon.
	    listItemView.title.setCompoundDrawablesWithIntrinsicBounds(order.iconId, 0, 0, 0);
	    return convertView;
	}
	
	  /**
	   * Vie显示
	   */
	  static class FuncItemView {
        public TextView title;
	  }
}
