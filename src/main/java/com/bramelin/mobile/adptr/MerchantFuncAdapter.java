/*
 * Rows are recycled through a static ViewHolder kept in the view tag, so findViewById for
 * func_title_002 runs once per inflated row. getView then sets the title text and its left icon
 * from the MerchantFuncVO at that index. Any layout passed to the three-argument constructor must
 * also contain a TextView with that id.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.MerchantFuncVO;

import java.util.List;

/**
 * Lists MerchantFuncVO entries as a title with a left-hand icon, using the
 * sub_merchant_listitem layout unless the caller gives its own.
 */
public class MerchantFuncAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MerchantFuncVO> listItems;// 数据集合
    private int layoutId = R.layout.sub_merchant_listitem;

    public MerchantFuncAdapter(Context context, List<MerchantFuncVO> data) {
        this.inflater = LayoutInflater.from(context);
        this.listItems = data;
    }

    /**
     * Chains to the two-argument constructor first, then replaces the default layout.
     */
    public MerchantFuncAdapter(Context context, List<MerchantFuncVO> data, int layoutId) {
        this(context, data);
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int index) {
        return listItems == null ? null : listItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so layout_ size attributes on the row's root are not
            // applied against the list.
            view = inflater.inflate(layoutId, null);
            viewHolder.title = (TextView) view.findViewById(R.id.func_title_002);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        MerchantFuncVO vo = listItems.get(index);
        viewHolder.title.setText(vo.title);

        // 该类型使用自带的Drawable图标，其余使用资源id
        if (vo.busType == 39321){
        		viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(vo.iconDrawable, null, null, null);
        }else{
	        viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(vo.iconId, 0, 0, 0);
	        viewHolder.title.setCompoundDrawablePadding(30);
        }
        return view;
    }

    static class ViewHolder {
        public TextView title;
    }

}
