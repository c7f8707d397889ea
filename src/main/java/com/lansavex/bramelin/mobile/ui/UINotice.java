/*
 * Shows a pull-to-refresh list of notices fetched from the server, and opens a notice in UIWebShow
 * when its row is tapped. loadData posts on a background thread and sends either the parsed
 * NoticeResult or a WSError to the handler, which runs on the main thread and updates the list.
 * isSending is set before the thread starts and cleared only in the handler, and both loadData and
 * onRefresh check it, so requests never overlap. The handler also closes the blocking dialog and
 * stops the spinner on success and on failure.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.NoticeAdapter;
import com.bramelin.mobile.client.bean.lefut.NoticeResult;
import com.bramelin.mobile.client.bean.lefut.NoticeVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class UINotice extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The same list object is passed to NoticeAdapter, and the handler refills it in place rather
	 * than replacing it.
	 */
	private List<NoticeVO> noticeList = new ArrayList<NoticeVO>();
	private ListView lvNotice;
	private NoticeAdapter adapter;
	private SwipeRefreshLayout mSwipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_notice_main);
		initViews();
		loadData();
	}

	/**
	 * Only read and written on the main thread; the background thread never touches it.
	 */
	private boolean isSending = false;

	private void loadData() {
		// With no network the request is skipped and only the spinner is stopped, since a pull
		// gesture may have started it.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			mSwipeLayout.setRefreshing(false);
		} else if (!isSending) {
			MeTools.showDialog(this);
			isSending = true;
			new Thread() {
				public void run() {
					try {
						// Posts with no parameters and the login key, and parses the response off
						// the main thread before handing it over as message 775.
						String rev = Caller.doPost1(null,
								AppContext.getLtLoginKey(), "https://v.pay.example/customerapp/notice/getbulletinlist");
						NoticeResult result= LefuTMsgParser
								.parseNoticeData(rev);
						UIHelper.sendMsgToHandler(handler, 775, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR, e);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A pull during a running request starts nothing; that request's reply stops the spinner
		// when it reaches the handler.
		if (!isSending) {
			loadData();
		}
	}

	/** 初始化组件 */
	private void initViews() {
		TextView main_head_title = (TextView) (findViewById(R.id.main_head_title));
		main_head_title.setText(R.string.mg_notice_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_003);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);

		adapter = new NoticeAdapter(this, noticeList, R.layout.me_notice_listitem);
		lvNotice = (ListView) findViewById(R.id.notice_list_listview);
		lvNotice.setAdapter(adapter);
		lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// A non-null row opens UIWebShow with type notice_detail and the row's bulletinId
				// as notice_id.
				NoticeVO notice = noticeList.get(pos);
				if(notice!=null){
					MeA.i("notice id:"+notice.bulletinId);
					Intent intent = new Intent(UINotice.this, UIWebShow.class);
					intent.putExtra("type", "notice_detail");
					intent.putExtra("notice_id", notice.bulletinId);
					startActivity(intent);
				}
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first, whatever the outcome, so the next refresh is allowed.
			isSending = false;
			MeTools.closeDialog();
			mSwipeLayout.setRefreshing(false);
			switch (msg.what) {
			case 775:
				NoticeResult result=(NoticeResult)msg.obj;
				// The contents are cleared before adding, so each load shows only the latest
				// server list.
				noticeList.clear();
				noticeList.addAll(result.noticeList);
				adapter.notifyDataSetChanged();
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error code 776 goes to UIHelper.commErrProcess. Other errors try showCommonErr
				// and fall back to a toast of the message when it returns false.
				if (err.getErrCode() == 776) {
					UIHelper.commErrProcess(UINotice.this, err);
				} else {
					if (!MeTools.showCommonErr(UINotice.this, err)) {
						MeTools.showToast(UINotice.this, err.getMessage());
					}
				}
				break;
			default:
				break;
			}
		}

	};
}
