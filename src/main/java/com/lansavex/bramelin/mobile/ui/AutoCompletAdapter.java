/*
 * Backs an autocomplete drop-down with AutoCompletBean items. The framework gets one shared
 * ArrayFilter from getFilter. Its performFiltering builds a match list from mOriginalValues, and
 * its publishResults swaps that list into mObjects and notifies the view. getCount, getItem and
 * getView then read only mObjects, and each row shows the bean's receiver bank card. getAllItems
 * returns the unfiltered source list.
 */
package com.lansavex.bramelin.mobile.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.AutoCompletBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动补全下拉适配器，按包含关系过滤 AutoCompletBean，最多返回 maxMatch 条
 */
public class AutoCompletAdapter extends BaseAdapter implements Filterable {
    private ArrayList<AutoCompletBean> mOriginalValues; //原始的数据

    /**
     * Assigned only by publishResults, so it stays null until a filter pass has published its
     * results.
     */
    private List<AutoCompletBean> mObjects; //保存相同字符的数据源

    private final Object mLock = new Object();

    private ArrayFilter mFilter; //过滤规则

    private Context context;

    /**
     * A value of zero or less removes the cap for non-empty queries.
     */
    private int maxMatch = 10; //最多显示几条数据 默认是10条

    public AutoCompletAdapter(Context context,ArrayList<AutoCompletBean> arrayList,int maxMatch){
         this.context = context;
         mOriginalValues = arrayList;
         this.maxMatch = maxMatch;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every query goes through the same filter instance.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder; // 适配器的控件集合
        // The row is inflated only when no recycled view is passed in. Recycled rows carry their
        // ViewHolder as the tag, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            // 根据自定义的Item布局加载布局
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.me_activity_auto_item, null);
            holder.tv_auto_text = (TextView) convertView.findViewById(R.id.tv_auto_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AutoCompletBean completBean = mObjects.get(position);
        holder.tv_auto_text.setText(completBean.getReceiverBankCard());
        return convertView;
    }

    class ViewHolder {
        TextView tv_auto_text;
    }

    class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            Filter.FilterResults results = new FilterResults();
            // 如果前缀为空或空字符串
            if (prefix == null || prefix.length() == 0) {
                // An empty query returns a new list holding every source item, with no maxMatch
                // cap. Later changes to the published list therefore leave mOriginalValues
                // untouched.
                synchronized (mLock) {
                    Log.i("tag", "mOriginalValues.size=" + mOriginalValues.size());
                    final ArrayList<AutoCompletBean> list = new ArrayList<AutoCompletBean>(
                            mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Only the query is lowercased; valueText from each bean's toString is compared as
                // it is.
                String prefixString = prefix.toString().toLowerCase();

                final int count = mOriginalValues.size(); // 记录原始数据中的总个数
                final ArrayList<AutoCompletBean> newValues = new ArrayList<AutoCompletBean>(
                        count);
                for (int i = 0; i < count; i++) {
                    final AutoCompletBean value = mOriginalValues.get(i); // 数据与前缀进行匹配
                    final String valueText = value.toString();
                    if(valueText.contains(prefixString)){
                        newValues.add(value);
                    }
                    // Stops once the list holds maxMatch items: with maxMatch 10 the loop breaks
                    // right after the tenth match, because size 10 exceeds 9.
                    if(maxMatch > 0 && newValues.size() > (maxMatch-1)){
                        break;
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // 保存过滤后的数据
            mObjects = (List<AutoCompletBean>) results.values;
            // 根据数据判断是否需要更新视图
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public ArrayList<AutoCompletBean> getAllItems(){
        return mOriginalValues;
    }
}
