/*
 * Shows a rounded-style dialog that lists the CustomBean items passed in from the forgot-password
 * screen. The constructor stores the screen and the list and then calls init, which inflates the
 * layout and gives the dialog itself, the screen and the list to AdptCustom as the ListView's
 * adapter.
 */
package com.lansavex.bramelin.mobile.ui.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.adptr.login.AdptCustom;
import com.lansavex.bramelin.mobile.ui.login.UIForgotPassword2;
import com.bramelin.okhttp.responseBean.CustomBean;

import java.util.List;

public class DialogCustomSelect extends Dialog {
	private ListView mLvData;
	private UIForgotPassword2 mContext;
	private AdptCustom  mAdapter;
	private List<CustomBean> mDataList;
	
	public DialogCustomSelect(UIForgotPassword2 context, List<CustomBean> list) {
		super(context, R.style.round_dialogs);
		mContext = context;
		mDataList = list;
		init();
	}

	private void init() {
		View view = View.inflate(mContext, R.layout.me_dialog_custom_select, null);
		mLvData = (ListView) view.findViewById(R.id.lv_list_view);
		// The adapter receives this dialog and the owning screen, not just the data, so the rows
		// can reach both.
		mAdapter = new AdptCustom(this,mContext, mDataList);
		mLvData.setAdapter(mAdapter);
		setContentView(view);
	}

}
