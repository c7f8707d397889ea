/*
 * Adapts a list of CustomBean entries into rows with a name checkbox and a state checkbox, and
 * enforces single selection. Tapping a row unchecks every bean in the list, checks the tapped one,
 * and passes that bean and its position to UIForgotPassword2 through setCheckedItem. The adapter
 * keeps the caller's list by reference, so the checked flag lives in the beans themselves and
 * survives each time a row is rebuilt.
 */
package com.bramelin.mobile.adptr.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.dialog.DialogCustomSelect;
import com.bramelin.mobile.ui.login.UIForgotPassword2;
import com.bramelin.okhttp.responseBean.CustomBean;

import java.util.List;

public class AdptCustom extends BaseAdapter
{
    private DialogCustomSelect mDialog;
    private UIForgotPassword2 mContext;
    private List<CustomBean> mDataList;

    public AdptCustom(DialogCustomSelect dialog, UIForgotPassword2 context,
                      List<CustomBean> list)
    {
        mDialog = dialog;
        mContext = context;
        mDataList = list;
    }

    @Override
    public int getCount()
    {
        return mDataList.size();
    }

    @Override
    public CustomBean getItem(int position)
    {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every position reports id 0, so item ids do not tell rows apart.
        return 0;
    }

    class ViewHolder
    {
        View vContainer;
        CheckBox cbName;
        CheckBox cbState;
        View vLine;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Each call inflates a new row and does not reuse convertView, so the holder stored as the
        // tag is only attached here, not read back.
        ViewHolder viewHolder = new ViewHolder();
        View root = View.inflate(mContext, R.layout.list_item_custom_select,
                null);
        viewHolder.vContainer = root.findViewById(R.id.rl_custom_container);
        viewHolder.cbName = root.findViewById(R.id.cb_custom_name);
        viewHolder.cbState = root.findViewById(R.id.cb_custom_state);
        viewHolder.vLine = root.findViewById(R.id.v_line_0);
        root.setTag(viewHolder);

        final CustomBean item = getItem(position);
        viewHolder.cbName.setText(item.getFullName());
        viewHolder.cbName.setChecked(item.isChecked());
        viewHolder.cbState.setChecked(item.isChecked());
        // The divider is hidden on row 0 only, so lines appear between rows but never above the
        // first one.
        if (position == 0)
        {
            viewHolder.vLine.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.vLine.setVisibility(View.VISIBLE);
        }

        // Single selection: clear all, then check the clicked item
        viewHolder.vContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing all beans first keeps at most one checked; other visible rows show
                // their new state only when they are rebound, since only this row's checkboxes are
                // set directly.
                for (CustomBean i : mDataList)
                {
                    i.setChecked(false);
                }
                item.setChecked(true);
                viewHolder.cbName.setChecked(true);
                viewHolder.cbState.setChecked(true);
                // Example: tapping position 2 leaves beans 0, 1 and 3 false, sets bean 2 true,
                // then calls setCheckedItem(bean2, 2).
                AdptCustom.this.mContext.setCheckedItem(item, position);
            }
        });

        return root;
    }

}
