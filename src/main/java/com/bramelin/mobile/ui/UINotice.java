/*
 * Shows the bulletin list: onCreate sets up the views and loads once, and each pull-to-refresh
 * loads again. A load posts to the notice endpoint on a background thread with the login key. It
 * sends either the parsed NoticeResult or a WSError to the main-thread handler, which resets the
 * busy state and then replaces the list or reports the error. isSending is touched only on the
 * main thread and keeps two loads from overlapping.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.NoticeAdapter;
import com.bramelin.mobile.client.bean.lefut.NoticeResult;
import com.bramelin.mobile.client.bean.lefut.NoticeVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class UINotice extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout mSwipeLayout;
	private ListView lvNotice;
	/**
	 * This list is handed to NoticeAdapter, so results are copied into it in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<NoticeVO> noticeList = new ArrayList<NoticeVO>();
	private NoticeAdapter adapter;
	private boolean isSending = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every result, success or error, so the progress dialog, the refresh spinner
			// and isSending are reset before either case is handled.
			isSending = false;
			Tools.closeDialog();
			mSwipeLayout.setRefreshing(false);
			switch (msg.what) {
			case A.HANDLE_ERR: {
				WSError err = (WSError) msg.obj;
				// Code 776 goes to UIHelper.commErrProcess. Any other error is toasted only when
				// Tools.showCommonErr returns false.
				if (err.getErrCode() == 776) {
					UIHelper.commErrProcess(UINotice.this, err);
				} else if (!Tools.showCommonErr(UINotice.this, err)) {
					Tools.showToast(UINotice.this, err.getMessage());
				}
			}
				break;
			case A.NOTICE_SUCCESS:
				NoticeResult result = (NoticeResult) msg.obj;
				noticeList.clear();
				noticeList.addAll(result.noticeList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_main);

		initViews();
		loadData();
	}

	private void loadData() {
		// Without a network no request is made and isSending stays false, so a later refresh can
		// retry. The spinner is stopped because onRefresh may have started it.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.no_net_conn));
			mSwipeLayout.setRefreshing(false);
			return;
		}

		// This guard also covers the first load from onCreate, which does not pass through
		// onRefresh.
		if (isSending)
			return;
		Tools.showDialog(this);
		isSending = true;

		new Thread() {
			@Override
			public void run() {
				try {
					// No request parameters are sent, only the login key. A WSError keeps its own
					// code, while any other exception becomes a WSError built from A.FINAL_ERR.
					String rev = Caller.doPost1(null,
							AppContext.getLtLoginKey(),
							"https://api.shop.example/customerapp/notice/getbulletinlist");
					NoticeResult result = LefuTMsgParser.parseNoticeData(rev);
					UIHelper.sendMsgToHandler(handler,
							A.NOTICE_SUCCESS, result);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler,
							A.HANDLE_ERR, e);
				} catch (Exception e) {
					AppLog.e("final err,", e);
					UIHelper.sendMsgToHandler(handler,
							A.HANDLE_ERR, new WSError(
									A.FINAL_ERR));
				}
			}
		}.start();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.mg_notice_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_003);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);

		adapter = new NoticeAdapter(this, noticeList, R.layout.notice_listitem);

		lvNotice = (ListView) findViewById(R.id.notice_list_listview);
		lvNotice.setAdapter(adapter);
		lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				NoticeVO notice = noticeList.get(pos);
				// A null entry is skipped, so tapping its row does nothing.
				if (notice != null) {
					AppLog.i("notice id:" + notice.bulletinId);
					Intent intent = new Intent(UINotice.this, UIWebShow.class);
					intent.putExtra("type", "notice_detail");
					intent.putExtra("notice_id", notice.bulletinId);
					startActivity(intent);
				}
			}
		});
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
	public void onRefresh() {
		if (!isSending) {
			loadData();
		}
	}
}
