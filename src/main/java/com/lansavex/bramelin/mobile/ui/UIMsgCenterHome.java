package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.MsgGroupAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.MsgGroupData;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterUnReadNumBean;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 消息中心首页：乐收小秘书、理财小秘书、交易提醒、优选活动四类消息，有未读消息的分组显示红点，点击进入该分组。
 */
public class UIMsgCenterHome extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** 消息分组，与消息中心接口的 msg_group 一致 */
	private static final String[] GROUPS = { "LS_XMS", "LC_XMS", "TRADE_CALL", "BROAD_CALL" };
	private static final int[] TITLES = { R.string.msg_center_lsxms, R.string.msg_center_lcxms, R.string.msg_center_shjytx, R.string.msg_center_yxhd };
	private static final Class<?>[] SCREENS = { UIMsgCenterLeShou.class, UIMsgCenterLiCai.class, UIMsgCenterShangHu.class, UIMsgCenterGongGao.class };

	private List<MsgGroupData> mGroupList = new ArrayList<MsgGroupData>();
	private MsgGroupAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_msg_center_home);
		((TextView) findViewById(R.id.main_head_title)).setText("消息中心");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		for (int i = 0; i < GROUPS.length; i++) {
			MsgGroupData group = new MsgGroupData();
			group.busType = i;
			group.title = getString(TITLES[i]);
			group.time = "";
			group.iconDrawable = getResources().getDrawable(R.drawable.icon_message);
			mGroupList.add(group);
		}
		mAdapter = new MsgGroupAdapter(this, mGroupList);
		ListView listView = (ListView) findViewById(R.id.lv_msg_group);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从分组返回时重新查询未读数
		for (int i = 0; i < GROUPS.length; i++) {
			queryUnread(mGroupList.get(i), GROUPS[i]);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[mGroupList.get(position).busType]));
	}

	/**
	 * 查询一个分组的未读消息数
	 */
	private void queryUnread(final MsgGroupData group, String msgGroup) {
		if (!MeTools.isNetAvail(this) || TextUtils.isEmpty(AppContext.getCustomerNo())) {
			return;
		}
		String url = "http://v.payapp.example/customerapp/mc/countUnread";
		OkHttpUtils.get()
				.url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT" + "&msg_group=" + msgGroup + "&loginKey=" + AppContext.getLoginKey())
				.build()
				.execute(new GenericsCallback<MsgCenterUnReadNumBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						MeA.e("msg center group unread num failed:" + e);
					}

					@Override
					public void onResponse(MsgCenterUnReadNumBean response, int id) {
						if (response != null && TextUtils.equals(response.code, "0000") && !TextUtils.isEmpty(response.content)) {
							try {
								group.iconReadDrawable = Long.valueOf(response.content) > 0 ? getResources().getDrawable(R.drawable.icon_message_new) : null;
								mAdapter.notifyDataSetChanged();
							} catch (NumberFormatException e) {
								MeA.e("msg center group unread num:" + response.content);
							}
						}
					}
				});
	}
}
