/*
 * Shows CustomBean entries as a single-choice list, inflating a fresh row for each position. The
 * checked state lives in the beans themselves: each row reads isChecked to set both check boxes. A
 * tap on a row clears the flag on every bean in the shared list and sets it on the tapped one. It
 * then checks that row's boxes and reports the bean and its position to the UIForgotPassword2
 * screen through setCheckedItem.
 */
package com.lansavex.bramelin.mobile.adptr.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.dialog.DialogCustomSelect;
import com.lansavex.bramelin.mobile.ui.login.UIForgotPassword2;
import com.bramelin.okhttp.responseBean.CustomBean;

import java.util.List;

public class AdptCustom extends BaseAdapter {
    private DialogCustomSelect mDialog;
    private UIForgotPassword2 mContext;

    /**
     * Held by reference, so flag changes made by the click handler are visible to whoever owns the
     * list; it must be non-null because getCount reads its size.
     */
    private List<CustomBean> mDataList;
    public AdptCustom(DialogCustomSelect dialog, UIForgotPassword2 context, List<CustomBean> lst) {
        this.mDialog = dialog;
        this.mContext = context;
        this.mDataList = lst;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public CustomBean getItem(int i) {
        return mDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated and a new holder attached on every call, so the holder only saves
        // lookups for the click listener below.
        ViewHolder viewHolder = new ViewHolder();
        View v = View.inflate(mContext, R.layout.me_list_item_custom_select, null);
        viewHolder.vContainer = v.findViewById(R.id.rl_custom_container);
        viewHolder.cbName = (CheckBox) v.findViewById(R.id.cb_custom_name);
        viewHolder.cbState = (CheckBox) v.findViewById(R.id.cb_custom_state);
        viewHolder.vLine = v.findViewById(R.id.v_line_0);
        v.setTag(viewHolder);

        final CustomBean item = getItem(position);

        viewHolder.cbName.setText(item.getFullName());
        viewHolder.cbName.setChecked(item.isChecked());
        viewHolder.cbState.setChecked(item.isChecked());

        // The divider is hidden on the first row only, so separators appear between rows and not
        // above the first one.
        if (position == 0) {
            viewHolder.vLine.setVisibility(View.GONE);
        } else {
            viewHolder.vLine.setVisibility(View.VISIBLE);
        }

        viewHolder.vContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing every bean before setting the tapped one leaves exactly one checked
                // bean after any click.
                for (CustomBean bean : mDataList) {
                    bean.setChecked(false);
                }

                item.setChecked(true);

                // Only the tapped row's boxes are set here; other rows show their cleared flags
                // when getView next draws them.
                viewHolder.cbName.setChecked(true);
                viewHolder.cbState.setChecked(true);

                mContext.setCheckedItem(item, position);
            }
        });

        return v;
    }

    class ViewHolder {
        CheckBox cbName;
        CheckBox cbState;
        View vContainer;
        View vLine;

    }
}
