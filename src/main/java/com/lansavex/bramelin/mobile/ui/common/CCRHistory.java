/*
 * Shows the repayment history for the card chosen on the card list, taken from
 * AppContext.creditCardNoField48. The history comes from a cache file per operator and card, or
 * from the server. onResume picks the source: when AppContext.needUpdatePayBackHistory is set and
 * the card equals AppContext.whichCardNo it queries the server; otherwise it reads the cache and
 * queries only if nothing is cached. Both paths end in a GET_HISTORY message, whose handler shows
 * the list, clears the update flag for that card and writes the list back to the cache. Server
 * calls run on a new thread with a wait dialog that closes in a finally block; the repay button
 * repeats the card-info check with the same result handling as the card list.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.mobile.adptr.ishua.RepayHistoryAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestCardInfoBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestRpHistoryBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseRpHistoryBean;
import com.lansavex.bramelin.mobile.client.business.BusinessCardInfoImpl;
import com.lansavex.bramelin.mobile.client.business.BusinessRPHistoryImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.util.List;

//还款历史页面
public class CCRHistory extends Activity {

	/**
	 * Message code that tells the handler repayHistoryBeanList is ready to show.
	 */
	protected static final int GET_HISTORY = 0;
	private ListView ccpRecordLv;
	private TextView headerTitle;
	private RepayHistoryAdapter repayHistoryAdapter;
	private List<RepayHistoryBean> repayHistoryBeanList;
	private Button repayBt;
	private ImageView backBtn;
	/**
	 * Set in onResume from the shared selection; the handler and the cache name both use this
	 * value.
	 */
	private String creditNo;

	/**
	 * Name of the per-card cache file. It reads the operator code on each call, so each operator
	 * and card has its own history file. For example, operator "OP1" and card "1234" give
	 * "OP1ccpbhistory1234".
	 */
	private static String cacheName(String cardNo) {
		return AppContext.getOperatorCode() + "ccpbhistory" + cardNo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccp_record_layout);
		headerTitle = (TextView) findViewById(R.id.main_head_title);
		repayBt = (Button) findViewById(R.id.repay_bt);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backBtn = (ImageView) findViewById(R.id.main_head_back);
		((TextView) findViewById(R.id.bankname_tv)).setText(AppContext.bankName);
		headerTitle.setText(getString(R.string.repay_record));
		repayBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nowPayBack();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ccpRecordLv = (ListView) findViewById(R.id.ccp_record_lv);
	}

	// 刷卡还款事件
	private void nowPayBack() {
		if (MeTools.isNetAvail(CCRHistory.this)) {
			MeTools.showDialog(CCRHistory.this);
			// Each tap starts a new worker thread, so the blocking send below stays off the main
			// thread.
			Thread workThread = new Thread() {
				@Override
				public void run() {

					RequestCardInfoBean requestCardInfoBean = new RequestCardInfoBean();
					requestCardInfoBean.field5 = AppContext
							.getDevUniqueID();
					requestCardInfoBean.loginKey = AppContext.getLoginKey();
					requestCardInfoBean.macKey = AppContext.getMacKey();
					requestCardInfoBean.operatorCode = AppContext
							.getOperatorCode();

					// Sends the selected card number with type 0.
					requestCardInfoBean.setData(
							AppContext.creditCardNoField48,
							0);

					BusinessCardInfoImpl businessCardInfoImpl = new BusinessCardInfoImpl();

					ResponseCardInfoBean responseCardInfoBean = null;
					try {
						responseCardInfoBean = businessCardInfoImpl.send(
								requestCardInfoBean);
						AppResultCodes.i(responseCardInfoBean.toString());

						// Only response code "00" reaches the bank result check; inside it, "Y"
						// and "YB" open the amount screen (YB sets the big-bank flag), "D" asks
						// for a credit card swipe, and anything else reports the bank as
						// unsupported.
						if ("00".equals(responseCardInfoBean.responseCode)) {
							if ("Y".equals(responseCardInfoBean.result)) {
								AppContext.isBigBankCCPB = false;
								AppContext.bankName = responseCardInfoBean.bankName;
								startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));
							} else if ("YB".equals(responseCardInfoBean.result)) {//YB：大小额银行卡
								AppContext.isBigBankCCPB = true;
								AppContext.bankName = responseCardInfoBean.bankName;
								startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));
							} else if ("D".equals(responseCardInfoBean.result)) {
								AppContext.creditCardNoField48 = "";
								AppContext.bankName = "";
								MeTools.showToast(CCRHistory.this, getString(R.string.please_swip_creditcard));
							} else {
								AppContext.creditCardNoField48 = "";
								AppContext.bankName = "";
								MeTools.showToast(CCRHistory.this, getString(R.string.not_support_bank));
							}
						} else if ("30".equals(responseCardInfoBean.responseCode)) {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCRHistory.this, getString(R.string.regist_bank_card_rules));
						} else if ("31".equals(responseCardInfoBean.responseCode)) {//最终服务器异常
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCRHistory.this, getString(R.string.error_final_server));
						} else {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCRHistory.this, getString(R.string.get_card_error));
						}
					} catch (TimeOutException e) {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						MeTools.toastNetTimeOut(CCRHistory.this);
					} catch (Exception e) {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						MeTools.showToast(CCRHistory.this, getString(R.string.get_card_error) + "E1");
					} finally {
						MeTools.closeDialog();
					}
				}
			};
			workThread.start();
		} else {
			MeTools.showToast(CCRHistory.this, getString(R.string.network_not_connected));
		}
	}

	// 查询信用卡还款历史
	protected void sendQueryRPHistoryData( final String creditNo) {
		if (MeTools.isNetAvail(CCRHistory.this)) {
			MeTools.showDialog(CCRHistory.this);
			Thread workThread = new Thread() {
				@Override
				public void run() {

					AppResultCodes.i("cardno"+ creditNo);

					RequestRpHistoryBean requestRpHistoryBean = new RequestRpHistoryBean();
					requestRpHistoryBean.field5 = AppContext
							.getDevUniqueID();
					requestRpHistoryBean.loginKey = AppContext.getLoginKey();
					requestRpHistoryBean.macKey = AppContext.getMacKey();
					requestRpHistoryBean.operatorCode = AppContext
							.getOperatorCode();
					// The history request is keyed by the terminal code and the card number passed
					// in.
					requestRpHistoryBean.setData(
							AppContext.getTerminalCode(),
							creditNo);

					BusinessRPHistoryImpl businessRPHistoryImpl = new BusinessRPHistoryImpl();

					ResponseRpHistoryBean responseRpHistoryBean = null;
					try {
						responseRpHistoryBean = businessRPHistoryImpl.send(
								requestRpHistoryBean);
						AppResultCodes.i(responseRpHistoryBean.toString());

						if ("00".equals(responseRpHistoryBean.responseCode)) {
							// The list is stored in the field and shown through the handler on the
							// main thread, not from this worker thread.
							repayHistoryBeanList = responseRpHistoryBean.repayHistoryBeanList;
							handler.sendEmptyMessage(GET_HISTORY);
						} else {
							// A code other than "00" or an exception shows a failure toast, and
							// the list stays as it was.
							MeTools.showToast(CCRHistory.this, getString(R.string.get_repayhistory_failed));
						}
					} catch (TimeOutException e) {
						MeTools.toastNetTimeOut(CCRHistory.this);
					} catch (Exception e) {
						e.printStackTrace();
						MeTools.showToast(CCRHistory.this, getString(R.string.get_repayhistory_failed));
					} finally {
						MeTools.closeDialog();
					}
				}
			};
			workThread.start();
		} else {
			MeTools.showToast(CCRHistory.this, getString(R.string.network_not_connected));
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			case GET_HISTORY:
				// The pending update counts as done only when the list shown belongs to
				// whichCardNo; a list shown for another card leaves the flag set.
				if (AppContext.whichCardNo.equals(creditNo)) {
					AppContext.needUpdatePayBackHistory = false;
				}
				// A new adapter is built on every message, replacing the previous list.
				repayHistoryAdapter = new RepayHistoryAdapter(CCRHistory.this, repayHistoryBeanList,creditNo);//还款记录历史
				ccpRecordLv.setAdapter(repayHistoryAdapter);
				// The list is written back even when it was just read from the cache, so the cache
				// always holds the last list shown.
				MeTools.writeFile(CCRHistory.this, cacheName(creditNo),
						repayHistoryBeanList);
				break;
			}
		};
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onResume() {
		// Read again on each resume, so returning after another card was selected shows that
		// card's history.
		creditNo = AppContext.creditCardNoField48;
		AppResultCodes.i("=="+ (AppContext.whichCardNo.equals(creditNo)));
		// E.g. with the flag set and whichCardNo "1234": card "1234" is fetched from the server,
		// while card "5678" uses its cache and is fetched only if no cache exists; with the flag
		// clear, every card uses its cache first.
		if (AppContext.needUpdatePayBackHistory) {
			if (AppContext.whichCardNo.equals(creditNo)) {
				sendQueryRPHistoryData( creditNo);
			} else {
				repayHistoryBeanList = (List<RepayHistoryBean>) MeTools
						.readFile(CCRHistory.this, cacheName(creditNo));
				if (repayHistoryBeanList != null) {
					AppResultCodes.i("update payback history size:"
							+ repayHistoryBeanList.size());
					handler.sendEmptyMessage(GET_HISTORY);
				} else {
					sendQueryRPHistoryData( creditNo);
				}
			}
		} else {
			repayHistoryBeanList = (List<RepayHistoryBean>) MeTools.readFile(
					CCRHistory.this, cacheName(creditNo));//拿历史 记录
			if (repayHistoryBeanList != null) {
				AppResultCodes.i("update payback history size:"
						+ repayHistoryBeanList.size());
				handler.sendEmptyMessage(GET_HISTORY);
			} else {
				sendQueryRPHistoryData( creditNo);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Closes the wait dialog if a query is still running when the screen leaves the
		// foreground.
		MeTools.closeDialog();
		super.onPause();
	}

}
