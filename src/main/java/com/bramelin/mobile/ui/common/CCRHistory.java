/*
 * Shows the repayment history of the card chosen on the list screen and offers a repay button.
 * onResume reads the card from AppContext.creditCardNoField48. It then either loads that
 * operator's cached list for the card or requests it on a worker thread. Both paths end in a
 * GET_HISTORY message, whose handler sets the adapter on the UI thread and rewrites the cache. The
 * repay button runs a blocking card-info lookup on its own thread and opens the amount screen for
 * result Y or YB. AppContext.needUpdatePayBackHistory and AppContext.whichCardNo decide when the
 * cache is bypassed.
 */
package com.bramelin.mobile.ui.common;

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

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.RepayHistoryAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.bramelin.mobile.client.bean.request.RequestCardInfoBean;
import com.bramelin.mobile.client.bean.request.RequestRpHistoryBean;
import com.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.bramelin.mobile.client.bean.response.ResponseRpHistoryBean;
import com.bramelin.mobile.client.business.BusinessCardInfoImpl;
import com.bramelin.mobile.client.business.BusinessRPHistoryImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.utils.Tools;

import java.util.List;

/**
 * 一个卡号对应的还款记录
 */
public class CCRHistory extends Activity{
	private TextView headerTitle;
	private Button repayBt;
	private ImageView backBtn;
	protected static final int GET_HISTORY = 0;
	private ListView ccpRecordLv;
	/**
	 * Filled from the server reply on a worker thread or from the cache in onResume, then read by
	 * the GET_HISTORY handler.
	 */
	private List<RepayHistoryBean> repayHistoryBeanList;
	/**
	 * The card whose history is shown, re-read from AppContext.creditCardNoField48 on each resume.
	 */
	private String creditNo;
	/**
	 * Name of the per-card cache file. It reads the operator code on each call, so each operator
	 * and card has its own history file.
	 */
	private static String cacheName(String cardNo) {
		// Operator OP1 and card 1234 give the name OP1ccpbhistory1234.
		return AppContext.getOperatorCode() + "ccpbhistory" + cardNo;
	}
	private RepayHistoryAdapter repayHistoryAdapter;
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case GET_HISTORY:
				// Clears the refresh flag only when the flagged card is the one shown, so a
				// pending refresh for another card stays set.
				if(AppContext.whichCardNo.equals(creditNo)){
					AppContext.needUpdatePayBackHistory = false;
				}
				// A new adapter is built on each message, replacing whatever list was shown
				// before.
				repayHistoryAdapter = new RepayHistoryAdapter(CCRHistory.this, repayHistoryBeanList,creditNo);
				ccpRecordLv.setAdapter(repayHistoryAdapter);
				// Caches the shown list under the current operator's name for this card so a later
				// resume can skip the request.
				Tools.writeFile(CCRHistory.this, cacheName(creditNo), repayHistoryBeanList);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccp_record_layout);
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
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
		ccpRecordLv = (ListView) findViewById(R.id.ccp_record_lv);
	}
	/**
	 * Shows a progress dialog and runs the blocking card-info call on a new thread; the finally
	 * block closes the dialog on every outcome.
	 */
	private void nowPayBack() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		Tools.showDialog(this);
		new Thread() {
			public void run() {
				RequestCardInfoBean requestCardInfoBean = new RequestCardInfoBean();
				requestCardInfoBean.field5 = AppContext.getDevUniqueID();
				requestCardInfoBean.loginKey = AppContext.getLoginKey();
				requestCardInfoBean.macKey = AppContext.getMacKey();
				requestCardInfoBean.operatorCode = AppContext
						.getOperatorCode();
				requestCardInfoBean.setData(AppContext.creditCardNoField48,
						0);

				BusinessCardInfoImpl businessCardInfoImpl = new BusinessCardInfoImpl();

				try {
					final ResponseCardInfoBean responseCardInfoBean = businessCardInfoImpl
							.send(requestCardInfoBean);
					AppLog.i(responseCardInfoBean.toString());
					// With code 00 the result decides: Y and YB open the amount screen with
					// isBigBankCCPB false or true, D asks for a swipe, and other results mean the
					// bank is unsupported. Codes 30 and 31 and any other code each show their own
					// toast. Every path that does not open the amount screen clears the shared
					// card and bank name.
					if ("00".equals(responseCardInfoBean.responseCode)) {
						if ("Y".equals(responseCardInfoBean.result)) {
							// 直接跳到金额输入
							AppContext.isBigBankCCPB = false;
							AppContext.bankName = responseCardInfoBean.bankName;
							startActivity(new Intent(CCRHistory.this,
									CCPBInputAmount.class));
						} else if ("YB".equals(responseCardInfoBean.result)) {
							// 直接跳到金额输入,大额度归属还款方式
							AppContext.isBigBankCCPB = true;
							AppContext.bankName = responseCardInfoBean.bankName;
							startActivity(new Intent(CCRHistory.this,
									CCPBInputAmount.class));
						} else if ("D".equals(responseCardInfoBean.result)) {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							Tools.showToast(
									CCRHistory.this,
									getString(R.string.please_swip_creditcard));
						} else {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							Tools.showToast(CCRHistory.this,
									getString(R.string.not_support_bank));
						}
					} else if ("30".equals(responseCardInfoBean.responseCode)) {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						Tools.showToast(CCRHistory.this,
								getString(R.string.regist_bank_card_rules));
					} else if ("31".equals(responseCardInfoBean.responseCode)) {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						Tools.showToast(CCRHistory.this,
								getString(R.string.error_final_server));
					} else {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						Tools.showToast(CCRHistory.this,
								getString(R.string.get_card_error));
					}
				} catch (final TimeOutException e) {
					AppContext.creditCardNoField48 = "";
					AppContext.bankName = "";
					Tools.toastNetTimeOut(CCRHistory.this);
				} catch (Exception e) {
					AppContext.creditCardNoField48 = "";
					AppContext.bankName = "";
					Tools.showToast(CCRHistory.this,
							getString(R.string.get_card_error) + "E1");
				} finally {
					Tools.closeDialog();
				}
			}
		}.start();
	}
	/**
	 * The list is stored on the worker thread and handed to the UI through GET_HISTORY. A non-00
	 * response or an exception shows a toast, and the old list stays shown.
	 */
	protected void sendQueryRPHistoryData(final String creditNo) {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		Tools.showDialog(this);
		new Thread() {
			public void run() {
				AppLog.i("cardno" + creditNo);
				// 组装请求数据
				RequestRpHistoryBean requestRpHistoryBean = new RequestRpHistoryBean();
				requestRpHistoryBean.field5 = AppContext.getDevUniqueID();
				requestRpHistoryBean.loginKey = AppContext.getLoginKey();
				requestRpHistoryBean.macKey = AppContext.getMacKey();
				requestRpHistoryBean.operatorCode = AppContext
						.getOperatorCode();
				// The request carries the terminal code and the card number passed in.
				requestRpHistoryBean.setData(
						AppContext.getTerminalCode(), creditNo);

				BusinessRPHistoryImpl businessRPHistoryImpl = new BusinessRPHistoryImpl();
				try {
					ResponseRpHistoryBean responseRpHistoryBean = businessRPHistoryImpl
							.send(requestRpHistoryBean);
					AppLog.i(responseRpHistoryBean.toString());
					if ("00".equals(responseRpHistoryBean.responseCode)) {
						// The list is stored before the message is sent, so the handler reads the
						// new reply.
						repayHistoryBeanList = responseRpHistoryBean.repayHistoryBeanList;
						handler.sendEmptyMessage(GET_HISTORY);
					} else {
						Tools.showToast(CCRHistory.this,
								getString(R.string.get_repayhistory_failed));
					}
				} catch (TimeOutException e) {
					Tools.toastNetTimeOut(CCRHistory.this);
				} catch (Exception e) {
					e.printStackTrace();
					Tools.showToast(CCRHistory.this,
							getString(R.string.get_repayhistory_failed));
				} finally {
					Tools.closeDialog();
				}
			};
		}.start();
	}
	@Override
	protected void onResume() {
		// The card is re-read on every resume, since the list screen may have chosen a different
		// one meanwhile.
		creditNo = AppContext.creditCardNoField48;
		AppLog.i("=="+AppContext.whichCardNo.equals(creditNo));
		// With the refresh flag set, the flagged card always goes to the server. Any other card,
		// and every card while the flag is clear, uses its cache file and is requested only when
		// no cache exists. Flag set and whichCardNo 1234: card 1234 is requested, while card 5678
		// with a cache file shows the cached list.
		if(AppContext.needUpdatePayBackHistory){
			if(AppContext.whichCardNo.equals(creditNo)){
				sendQueryRPHistoryData(creditNo);
			}else{
				// The cached object is cast to the list type, and null means no cache file for
				// this operator and card.
				repayHistoryBeanList = (List<RepayHistoryBean>) Tools.readFile(CCRHistory.this, cacheName(creditNo));
				if(repayHistoryBeanList != null){
					AppLog.i("update payback history size:"+repayHistoryBeanList.size());
					handler.sendEmptyMessage(GET_HISTORY);
				}else{
					sendQueryRPHistoryData(creditNo);
				}
			}
		}else{
			repayHistoryBeanList = (List<RepayHistoryBean>) Tools.readFile(CCRHistory.this, cacheName(creditNo));
			if(repayHistoryBeanList != null){
				AppLog.i("update payback history size:"+repayHistoryBeanList.size());
				handler.sendEmptyMessage(GET_HISTORY);
			}else{
				sendQueryRPHistoryData(creditNo);
			}
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Closes a progress dialog still open when the screen leaves the foreground.
		Tools.closeDialog();
		super.onPause();
	}

}
