/*
 * Feeds an expandable list in which each group header shows open or collapsed text, an arrow icon
 * and a divider, and child rows show bank icons two per row. Every child row reads from
 * ChildData[0], whatever group it is in, and the child count is that row's length halved and
 * rounded up. Child row i shows entries 2i and 2i+1, and the second icon is skipped when the count
 * is odd. Group and child views are inflated fresh on each call, and convertView is ignored.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;

public class RzLimitAdapter extends BaseExpandableListAdapter {
    //定义组ID和子ID是为了去取一维数组，一般来讲都是从0开始，当然自己定义也完全可以。

    private String[] ParentData;   //用于存放大组信息数据

    /**
     * getChildView and getChildrenCount only ever read row 0 of this array.
     */
    private String[][] ChildData;  //用于存小组的信息数组，一个一维数组代表一个组对应的子组的数组。

    private Context mContext;  //上下文环境
    
    private LayoutInflater inflater;

    public RzLimitAdapter(Context mContext, String[] generalsTypes,
            String[][] generals) {
        this.ChildData = generals;
        this.ParentData = generalsTypes;
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(this.mContext);
    }
    
    public Object getChild(int groupPosition, int childPosition) {   //返回一个小组的数据

        // Unlike getChildView, this indexes by groupPosition and returns the raw entry, not a pair
        // of entries.
        return ChildData[groupPosition][childPosition];

    }

    public long getChildId(int groupPosition, int childPosition) {     //返回一个小组的id

        // The id is the row position within the group, so it is not unique across groups.
        return childPosition;

    }

    public View getChildView(int groupPosition, int childPosition,    //获取小组信息

            boolean isLastChild, View convertView, ViewGroup parent) {
    	
    	// 每行显示两个银行图标
    	View view = inflater.inflate(R.layout.rz_bank_child_item, parent, false);
    	// The view is newly inflated, so a skipped second icon stays at the layout's default and
    	// never shows a leftover image from an earlier row.
    	ImageView tv_bank1 = (ImageView) view.findViewById(R.id.iv_bank1);
    	
    	ImageView tv_bank2 = (ImageView) view.findViewById(R.id.iv_bank2);
    	
    	LinearLayout  ll_child = (LinearLayout) view.findViewById(R.id.ll_child_item);
    	
    	// With 5 entries there are 3 rows. Row 2 gives p = 4: entry 4 fills the first icon, and
    	// the second is skipped because 5 < 5 is false.
    	int size = ChildData[0].length;
    	int p = childPosition * 2;
    	
    	Tools.setBankType(tv_bank1, ChildData[0][p]);
    	ll_child.setVisibility(View.VISIBLE);
    	
    	if(p+1 < size){
    		Tools.setBankType(tv_bank2, ChildData[0][p+1]);
    	}
    	
        return view;

    }

    public int getChildrenCount(int groupPosition) {    //获取一级标签内成员的个数  

        // The child count is half the number of entries in ChildData[0], rounded up (two banks
        // a row), whatever groupPosition is passed.
        return (ChildData[0].length + 1) / 2;

    }

    public Object getGroup(int groupPosition) {     //获取一级标签名

        return ParentData[groupPosition];

    }

    public int getGroupCount() {        //获取一级标签的个数

        return ParentData.length;

    }

    public long getGroupId(int groupPosition) {    //获取一级标签的ID

        return groupPosition;

    }

    public View getGroupView(int groupPosition, boolean isExpanded,

            View convertView, ViewGroup parent) {
    	
    	// A new group view is inflated each time, so text, icon and divider are set from scratch
    	// for the current expanded state.
    	View view =inflater.inflate(R.layout.rz_bank_group_item, parent, false);
    	TextView tv_list_status = (TextView) view.findViewById(R.id.tv_list_status);
    	View group_div = view.findViewById(R.id.group_div);
    	Resources resources = mContext.getResources();
    	// Expanded groups show the "open" text and icon with a visible divider. Collapsed groups
    	// use INVISIBLE, so the divider keeps its space and the header height does not change.
    	if(isExpanded){
    		tv_list_status.setText(resources.getString(R.string.xinyong_card_list_status_open));
			Drawable drawable = resources.getDrawable(R.drawable.icon_open);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
			tv_list_status.setCompoundDrawables(null, null, drawable, null);
			group_div.setVisibility(View.VISIBLE);
    	}else{
    		tv_list_status.setText(mContext.getResources().getString(R.string.xinyong_card_list_status_down));
    		Drawable drawable = resources.getDrawable(R.drawable.icon_down);
    		// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
			tv_list_status.setCompoundDrawables(null, null, drawable, null);
			
			group_div.setVisibility(View.INVISIBLE);
    	}
    	
        return view;

    }

    public boolean hasStableIds() {

        // False because ids are plain positions, not tied to the data.
        return false;

    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {   //当选择子节点的时候，调用该方法

        // Every child is reported as not selectable; rows only display icons.
        return false;

    }

}
