package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.MsgGroupAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.MsgCenterUnReadNumBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.MsgGroupData;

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

	private final int layout;
	private final String unreadUrl;
	/** 各分组的消息界面，顺序同 GROUPS */
	private final Class<?>[] screens;

	private List<MsgGroupData> mGroupList = new ArrayList<MsgGroupData>();
	private BaseAdapter mAdapter;

	public UIMsgCenterHome() {
		this(R.layout.msg_center_home, "http://v.pay.example/customerapp/mc/countUnread", UIMsgCenterLeShou.class,
				UIMsgCenterLiCai.class, UIMsgCenterShangHu.class, UIMsgCenterGongGao.class);
	}

	/**
	 * 商户版用它自己的布局、未读数地址和分组界面
	 */
	protected UIMsgCenterHome(int layout, String unreadUrl, Class<?>... screens) {
		this.layout = layout;
		this.unreadUrl = unreadUrl;
		this.screens = screens;
	}

	/**
	 * 分组列表的适配器
	 */
	protected BaseAdapter newAdapter(List<MsgGroupData> groups) {
		return new MsgGroupAdapter(this, groups);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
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
		mAdapter = newAdapter(mGroupList);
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
		startActivity(new Intent(this, screens[mGroupList.get(position).busType]));
	}

	/**
	 * 查询一个分组的未读消息数
	 */
	private void queryUnread(final MsgGroupData group, String msgGroup) {
		if (!Tools.isNetAvail(this) || TextUtils.isEmpty(AppContext.getCustomerNo())) {
			return;
		}
		OkHttpUtils.get()
				.url(unreadUrl + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT" + "&msg_group=" + msgGroup + "&loginKey=" + AppContext.getLoginKey())
				.build()
				.execute(new GenericsCallback<MsgCenterUnReadNumBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						A.e("msg center group unread num failed:" + e);
					}

					@Override
					public void onResponse(MsgCenterUnReadNumBean response, int id) {
						if (response != null && TextUtils.equals(response.code, "0000") && !TextUtils.isEmpty(response.content)) {
							try {
								group.iconReadDrawable = Long.valueOf(response.content) > 0 ? getResources().getDrawable(R.drawable.icon_message_new) : null;
								mAdapter.notifyDataSetChanged();
							} catch (NumberFormatException e) {
								A.e("msg center group unread num:" + response.content);
							}
						}
					}
				});
	}
}
