package com.lansavex.bramelin.mobile.ui;

import android.widget.BaseAdapter;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.adptr.MsgGroupAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.MsgGroupData;

import java.util.List;

/**
 * 消息中心首页（商户版）：同主版本，用本版本的布局、未读数地址、分组界面和分组适配器。
 */
public class UIMsgCenterHome extends com.bramelin.mobile.ui.UIMsgCenterHome {

	public UIMsgCenterHome() {
		super(R.layout.me_msg_center_home, "http://v.payapp.example/customerapp/mc/countUnread", UIMsgCenterLeShou.class,
				UIMsgCenterLiCai.class, UIMsgCenterShangHu.class, UIMsgCenterGongGao.class);
	}

	@Override
	protected BaseAdapter newAdapter(List<MsgGroupData> groups) {
		return new MsgGroupAdapter(this, groups);
	}
}
