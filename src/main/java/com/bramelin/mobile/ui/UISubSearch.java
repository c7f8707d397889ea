/*
 * Runs the transactions screen: a header with merchant name, number and balances filled from the
 * server, four tab icons over a ViewPager of fragments, a refresh button and a jump to the profit
 * page. loadData posts the customer number on a worker thread and is guarded by isSending.
 * handler, on the main thread, clears that flag, closes the dialog, and then either renders the
 * result or shows the error. Tapping an icon reads its Position tag to swap the icon images and
 * select the matching page. Selecting a page by swiping clicks the child at that index in hori_ll.
 */
package com.bramelin.mobile.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.TransFMAdapter;
import com.bramelin.mobile.client.bean.lefut.MainScreenResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询界面
 */
public class UISubSearch extends FragmentActivity implements View.OnClickListener {
	private static final int CHECK_UPDATE_LOG = 0;
	private TransFMAdapter adapter;
	private TextView customerShortName, merchantNo, accountBalance, hqbBalance,
			lingshouxu;
	private ViewPager viewPager = null;
	/**
	 * Set when a request starts and cleared by handler on every message, so a refresh tap while a
	 * request is in flight does nothing.
	 */
	private boolean isSending = false;
	private ImageView jyhz, jylb, xyk, fklb;
	private int startMid;
	private int endMid;
	private TextView lingshouxu_title;
	private LinearLayout lingshouxu_layout;
	private HorizontalScrollView hv;
	private LinearLayout linearLayout;
	private int offset;
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_trans);
		initViews();
		intiFragments();
		loadData();
	}

	private void initViews() {
		customerShortName = (TextView) findViewById(R.id.sub_trans_main_customerShortName);
		merchantNo = (TextView) findViewById(R.id.sub_trans_main_merchantNo);
		accountBalance = (TextView) findViewById(R.id.sub_trans_main_accountBalance);
		hqbBalance = (TextView) findViewById(R.id.sub_trans_main_hqbBalance);
		lingshouxu = (TextView) findViewById(R.id.sub_trans_lingshouxu);
		lingshouxu_layout = (LinearLayout) findViewById(R.id.sub_trans_lingshouxu_layout);
		lingshouxu_title = (TextView) findViewById(R.id.sub_trans_lingshouxu_title);
		findViewById(R.id.sub_trans_refresh).setOnClickListener(this);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_title)).setText("交易");
		jyhz = (ImageView) findViewById(R.id.sub_trans_item_jjhz);
		jylb = (ImageView) findViewById(R.id.sub_trans_item_jjlb);
		xyk = (ImageView) findViewById(R.id.sub_trans_item_xyk);
		fklb = (ImageView) findViewById(R.id.sub_trans_item_fklb);
		jyhz.setOnClickListener(this);
		jylb.setOnClickListener(this);
		xyk.setOnClickListener(this);
		fklb.setOnClickListener(this);
		// This replaces the listener set earlier on the same view, so refresh taps call loadData
		// and never reach onClick.
		findViewById(R.id.sub_trans_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData();
					}
				});
		findViewById(R.id.sub_trans_golxb).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Plug users are switched to tab index 2 of UINavi, and its application
						// entry is clicked. Other users open UIHQBProfit with "from" set to true.
						if (AppContext.getIsPlugUser()) {
							UINavi.mTabHost.setCurrentTab(2);
							UINavi.applicationLL.performClick();
						} else {
							Intent intent = new Intent(UISubSearch.this,
									UIHQBProfit.class);
							intent.putExtra("from", true);
							startActivity(intent);
						}
					}
				});
		// The tags give each icon its page index; fklb is page 2 and xyk is page 3. onClick casts
		// these tags, so every icon it serves must carry one.
		Position po1 = new Position();
		po1.position = 0;
		jyhz.setTag(po1);
		Position po2 = new Position();
		po2.position = 1;
		jylb.setTag(po2);
		Position po3 = new Position();
		po3.position = 2;
		fklb.setTag(po3);
		Position po4 = new Position();
		po4.position = 3;
		xyk.setTag(po4);

		// The task's onPostExecute runs later on the main thread and records jylb's half width,
		// centre and screen x into startMid, endMid and offset.
		new GetLinesAsyncTask(jylb).execute();
		linearLayout = (LinearLayout) findViewById(R.id.hori_ll);
		viewPager = (ViewPager) findViewById(R.id.sub_trans_vp);
	}

	private void intiFragments() {
		adapter = new TransFMAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// Keeps up to three pages on each side of the current one in memory.
		viewPager.setOffscreenPageLimit(3 - 0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg) {
				LefuLogger.error("arg-----------" + arg);
				// A page chosen by swiping clicks the child of hori_ll at the same index; the null
				// checks skip an index past its last child.
				if (linearLayout != null && linearLayout.getChildAt(arg) != null) {
					linearLayout.getChildAt(arg).performClick();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
	}

	private void loadData() {
		// Without a network the toast is shown and neither the dialog nor isSending is touched, so
		// nothing is left to clear.
		if (!Tools.isNetAvail(UISubSearch.this)) {
			Tools.showToast(UISubSearch.this, getString(R.string.no_net_conn));
			return;
		}
		if (isSending) {
			return;
		}
		Tools.showDialog(this);
		isSending = true;
		new Thread() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					LefuLogger.info(AppContext.getCustomerNo()
							+ "=customerNo_search");
					LefuLogger.error("AppContext.getJpushRegistionId()---------->"
							+ AppContext.getJpushRegistionId());
					params.put("customerNo", AppContext.getCustomerNo());
					params.put("osType", "ANDROID");
					// pushId is sent only when a push registration id exists; an empty or null id
					// leaves the key out.
					if (!TextUtils.isEmpty(AppContext.getJpushRegistionId())) {
						params.put("pushId", AppContext.getJpushRegistionId());
					}
					String rev = Caller.doPost1(params,
							AppContext.getLtLoginKey(),
							"https://v.merchant.example/customerapp/user/getindexinfo");
					LefuLogger.info("查询加载==" + rev);
					MainScreenResult result = LefuTMsgParser
							.parseMainScreenData(rev);
					// This is sent only on success. Any exception below sends a HANDLE_ERR
					// instead, so handler receives one message for each started request.
					UIHelper.sendMsgToHandler(handler, A.GET_MAIN_SCREEN_DATA_SUCCESS,
							result);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
				} catch (Exception e) { // 任何未定义错误
					LefuLogger.error("final err,", e);
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
							new WSError(A.FINAL_ERR));
				}
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the switch, so every reply, error or success, allows the next
			// loadData.
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				LefuLogger.info(err.getErrCode() + "----errcode");
				// Code 786 goes to the shared error routine. Other codes go to showCommonErr, and
				// when that returns false the message is toasted.
				if (err.getErrCode() == 786) {
					UIHelper.commErrProcess(UISubSearch.this, err);
				} else {
					if (!Tools.showCommonErr(UISubSearch.this, err)) {
						Tools.showToast(UISubSearch.this, err.getMessage());
					}
				}
				break;
			case A.GET_MAIN_SCREEN_DATA_SUCCESS:
				MainScreenResult result = (MainScreenResult) msg.obj;
				renderScreen(result);
				break;
			}
		}
	};

	// 渲染屏幕
	private void renderScreen(MainScreenResult result) {
		// totalAmount is shown in hqbBalance and unsettledAmount in accountBalance, each formatted
		// through the yuan string resource.
		hqbBalance.setText(getString(R.string.yuan, result.totalAmount));
		// A non-empty name from the server is stored in AppContext. When it is empty, the stored
		// name is shown and also copied into result.
		if (!TextUtils.isEmpty(result.customerShortName)) {
			AppContext.setMerchantName(UISubSearch.this, result.customerShortName);
			customerShortName.setText(result.customerShortName);
		} else {
			result.customerShortName = AppContext.getMerchantName();
			customerShortName.setText(AppContext.getMerchantName());
		}
		merchantNo.setText(result.customerNo);
		accountBalance.setText(getString(R.string.yuan, result.unsettledAmount));
		// An lsyFeeAmount equal to "N001" hides the row; any other value, including null, shows it
		// formatted as an amount.
		if (!"N001".equals(result.lsyFeeAmount)) {
			lingshouxu_layout.setVisibility(View.VISIBLE);
			lingshouxu.setText(getString(R.string.yuan, result.lsyFeeAmount));
		} else {
			lingshouxu_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Tag object that carries an icon's page index for onClick.
	 */
	class Position {

		int position;

	}

	@Override
	public void onClick(View v) {
		// Each branch sets all four icons, then the pager moves to the tag's index. For example,
		// tapping xyk reads tag 3, shows xinyongka_action and selects page 3.
		if (v instanceof ImageView) {
			LefuLogger.info(((Position) v.getTag()).position + "----");
			if (((Position) v.getTag()).position == 0) {
				jyhz.setImageResource(R.drawable.jiaoyihuizong_action);
				jylb.setImageResource(R.drawable.jiaoyiliebiao);
				fklb.setImageResource(R.drawable.jiesuanliebiao_action);
				xyk.setImageResource(R.drawable.xinyongka);
			} else if (((Position) v.getTag()).position == 1) {
				jyhz.setImageResource(R.drawable.jiaoyihuizong);
				jylb.setImageResource(R.drawable.jiaoyiliebiao_action);
				fklb.setImageResource(R.drawable.jiesuanliebiao_action);
				xyk.setImageResource(R.drawable.xinyongka);
			} else if (((Position) v.getTag()).position == 2) {
				jyhz.setImageResource(R.drawable.jiaoyihuizong);
				jylb.setImageResource(R.drawable.jiaoyiliebiao);
				fklb.setImageResource(R.drawable.jiesuanliebiao);
				xyk.setImageResource(R.drawable.xinyongka);
			} else if (((Position) v.getTag()).position == 3) {
				jyhz.setImageResource(R.drawable.jiaoyihuizong);
				jylb.setImageResource(R.drawable.jiaoyiliebiao);
				fklb.setImageResource(R.drawable.jiesuanliebiao_action);
				xyk.setImageResource(R.drawable.xinyongka_action);
			}
			viewPager.setCurrentItem(((Position) v.getTag()).position);
		}

	}

	private void transImage(ImageView tv) {
		endMid = tv.getLeft() + tv.getWidth() / 2;
		int[] location = new int[2];
		tv.getLocationOnScreen(location);
		if (location[0] - offset < 0) {
			hv.smoothScrollTo(tv.getLeft() - offset, 0);
		} else if (location[0] + tv.getWidth() > screenWidth) {
			hv.smoothScrollBy(location[0] + tv.getWidth() + offset - screenWidth, 0);
		} else {
			hv.smoothScrollTo(hv.getScrollX(), 0);
		}
		startMid = endMid;
	}

	class GetLinesAsyncTask extends AsyncTask<Void, Void, Void> {
		ImageView tv_content;

		public GetLinesAsyncTask(ImageView content_tv) {
			this.tv_content = content_tv;
		}

		/**
		 * Runs on the main thread after the empty background step and reads jylb's current width
		 * and on-screen position.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			int width = tv_content.getWidth();
			startMid = width / 2;
			endMid = tv_content.getLeft() + tv_content.getWidth() / 2;
			int[] heaDlocal = new int[2];
			tv_content.getLocationOnScreen(heaDlocal);
			offset = heaDlocal[0];
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

	}

}
