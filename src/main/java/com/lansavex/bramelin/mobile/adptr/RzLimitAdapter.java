/*
 * Backs an expandable list in which each group header shows an open or collapsed status and each
 * child row shows up to two bank card icons. The group count comes from ParentData. The child rows
 * are built from the first row of ChildData only, paired two per row, with MeTools.setBankType
 * setting each icon from its string. getGroupView and getChildView both inflate a new view on
 * every call instead of reusing convertView, and all ids are plain positions.
 */
package com.lansavex.bramelin.mobile.adptr;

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
import com.lansavex.bramelin.mobile.utils.MeTools;

/**
 * 认证结算卡额度适配器
 */
public class RzLimitAdapter extends BaseExpandableListAdapter {
    /*子节点数据*/
    private String ChildData[][];
    /*父节点数据*/
    private String ParentData[];
    /*界面*/
    private LayoutInflater inflater;
    /*上下文*/
    private Context mContext;

    public RzLimitAdapter(Context context, String parentData[], String childData[][]) {
        this.ChildData = childData;
        this.ParentData = parentData;
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reads the requested group's row, whereas getChildView and getChildrenCount read row 0
        // only.
        return ChildData[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is overwritten, so a fresh row is inflated on each call. Passing parent with
        // false gives the root the parent's layout params without attaching it.
        convertView = inflater.inflate(R.layout.me_rz_bank_child_item, parent, false);
        ImageView tv_bank1 = (ImageView) convertView.findViewById(R.id.iv_bank1);
        ImageView tv_bank2 = (ImageView) convertView.findViewById(R.id.iv_bank2);
        LinearLayout ll_child = (LinearLayout) convertView.findViewById(R.id.ll_child_item);
        // Every group shows the same cards, because rows read ChildData[0] whatever the
        // groupPosition. Each child row holds two cards, at indices childPosition*2 and
        // childPosition*2+1. With 5 cards, row 2 shows only index 4.
        final int childItem = this.ChildData[0].length;

        // 每行显示两张银行卡
        MeTools.setBankType(tv_bank1,this.ChildData[0][childPosition*2]);
        ll_child.setVisibility(View.VISIBLE);
        // Skips the second icon when the row holds the last card of an odd count, so tv_bank2
        // keeps whatever image the layout gives it.
        if (childPosition*2+1 < childItem) {
            MeTools.setBankType(tv_bank2,this.ChildData[0][childPosition*2+1]);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group reports half the length of the first row of ChildData, rounded up, so
        // ChildData must have at least one row.
        return (this.ChildData[0].length + 1) / 2;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the header label, which getGroupView does not place in any view.
        return ParentData[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return ParentData.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The expansion state picks the status text and the trailing icon.
        convertView = inflater.inflate(R.layout.me_rz_bank_group_item, parent, false);
        TextView tv_list_status = (TextView) convertView.findViewById(R.id.tv_list_status);
        View group_div = convertView.findViewById(R.id.group_div);
        Resources resources = mContext.getResources();
        if (isExpanded) {
            tv_list_status.setText(resources.getString(R.string.xinyong_card_list_status_open));
            Drawable myImage = resources.getDrawable(R.drawable.icon_open);
            // setBounds is needed because setCompoundDrawables, unlike its WithIntrinsicBounds
            // variant, draws nothing without bounds.
            myImage.setBounds(0, 0, myImage.getMinimumWidth(), myImage.getMinimumHeight());
            tv_list_status.setCompoundDrawables(null, null, myImage, null);
            // The divider below the header shows only while the group is expanded.
            group_div.setVisibility(View.VISIBLE);
        } else {
            tv_list_status.setText(mContext.getResources().getString(R.string.xinyong_card_list_status_down));
            Drawable myImage = resources.getDrawable(R.drawable.icon_down);
            myImage.setBounds(0, 0, myImage.getMinimumWidth(), myImage.getMinimumHeight());
            tv_list_status.setCompoundDrawables(null, null, myImage, null);
            // INVISIBLE hides the divider but keeps its space.
            group_div.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so the list is told they may change between data sets.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only display icons and cannot be selected.
        return false;
    }

}
