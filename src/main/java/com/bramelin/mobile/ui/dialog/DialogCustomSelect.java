/*
 * Shows a list of CustomBean items in a dialog styled with round_dialogs. The constructor stores
 * the forgot-password screen and the list, then init inflates the layout, binds an AdptCustom
 * adapter to its ListView and sets it as the dialog's content.
 */
package com.bramelin.mobile.ui.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.login.AdptCustom;
import com.bramelin.mobile.ui.login.UIForgotPassword2;
import com.bramelin.okhttp.responseBean.CustomBean;

import java.util.List;

public class DialogCustomSelect extends Dialog {

    private UIForgotPassword2 mContext;
    private List<CustomBean> mDataList;

    private ListView mLvData;

    private AdptCustom mAdapter;

    public DialogCustomSelect(UIForgotPassword2 context, List<CustomBean> dataList) {
        super(context, R.style.round_dialogs);
        mContext = context;
        mDataList = dataList;
        init();
    }

    private void init(){
        View view = View.inflate(mContext, R.layout.dialog_custom_select, null);
        mLvData = (ListView) view.findViewById(R.id.lv_list_view);
        // The adapter receives this dialog instance as well as the screen and the list it renders.
        mAdapter = new AdptCustom(this, mContext, mDataList);
        mLvData.setAdapter(mAdapter);
        setContentView(view);
    }

}
