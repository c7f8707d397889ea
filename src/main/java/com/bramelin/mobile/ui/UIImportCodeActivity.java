/*
 * Collects a bank card number and asks the server for matching suggestions as the user types. On
 * confirmation it looks up the card's bank name, then opens UIMoneyActivity with the number, that
 * bank name and any names taken from a chosen suggestion. Both lookups run on background threads
 * and report through the single handler, which closes the progress dialog, clears isSending and
 * dispatches on the message code. Because the two lookups share isSending, one started while the
 * other is in flight is skipped. The opendata flag lets a suggestion fill the field without
 * starting a new search, and destroyed stops message handling after onDestroy.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.AutoCompletBean;
import com.bramelin.mobile.client.bean.lefut.AutoCompletList;
import com.bramelin.mobile.client.bean.lefut.Yhktype;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;

public class UIImportCodeActivity extends Activity implements View.OnClickListener {
	private ImageView main_head_back;
	private LinearLayout impart_next;
	private EditText et_code_num;
	private TextView main_head_title, main_head_right_text, impart_interduction;
	private FrameLayout fl_listview;
	private ListView lv_history;
	/**
	 * Message codes for the handler; A.HANDLE_ERR carries a WSError instead.
	 */
	protected static final int IMPOART_SUCCESS = 1;
	protected static final int IMPOART_FAIL = 2;
	protected static final int HISTORY_SUCCESS = 3;
	protected static final int KKCATETYPE_SUCCESS = 4;
	private boolean isSending = false;
	/**
	 * While true, each text change requests suggestions; DTItemClick clears it before writing a
	 * chosen card number into the field.
	 */
	private boolean opendata = true;
	private boolean destroyed = false;
	/**
	 * Set only by DTItemClick from the chosen suggestion and sent as the bname and jsname extras;
	 * both stay null if the user typed the number without choosing a suggestion.
	 */
	String BankName;
	String JSName;

	/**
	 * Latest suggestion response; DTItemClick indexes its autoCompletlist by the clicked position,
	 * so it must match what the adapter shows.
	 */
	private AutoCompletList result1;

	UIMoneyBean bean = new UIMoneyBean();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		initview();
	}

	private void getCateInfo() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
		} else {
			// The dialog is shown before the isSending check, so if a suggestion request is in
			// flight no lookup starts, and the dialog stays open until that request's message
			// closes it.
			Tools.showDialog(this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						super.run();
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("receiverBankCard", et_code_num.getText()
									.toString());
							String rev = Caller.doPost1(params,
									AppContext.getLtLoginKey(),
									"https://v.pay.example/customerapp/findBankName");
							LefuLogger.info("rev===" + rev);
							Yhktype result = LefuTMsgParser
									.parseResponseYhktype(rev);
							// An empty bank name, or the literal text "null", means the card was
							// not recognized; this branch sends no message, so it resets isSending
							// and closes the dialog itself.
							if (TextUtils.isEmpty(result.receiverBankName)
									|| result.receiverBankName.equals("null")) {
								LefuLogger.info("==为空进来了=="
										+ result.receiverBankName);
								isSending = false;
								Tools.closeDialog();
								Tools.showToast(UIImportCodeActivity.this,
										"您输入的银行卡号有误请重新输入");
							} else {
								LefuLogger.info("==不为空进来了=="
										+ result.receiverBankName);
								// Only a non-empty bank name reaches IMPOART_SUCCESS, so on this
								// path the handler's own emptiness check passes.
								UIHelper.sendMsgToHandler(handler, IMPOART_SUCCESS,
										result);
							}
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
						} catch (Exception e) {
							// IMPOART_FAIL closes the dialog, clears the busy flag and, with an
							// attached object, shows a failure toast.
							LefuLogger.error("findBankName failed: " + e);
							UIHelper.sendMsgToHandler(handler, IMPOART_FAIL, e);
						}
					}
				}.start();
			}
		}
	}

	private void initview() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		impart_next = (LinearLayout) findViewById(R.id.impart_next);
		et_code_num = (EditText) findViewById(R.id.et_code_num);
		lv_history = (ListView) findViewById(R.id.lv_history);
		fl_listview = (FrameLayout) findViewById(R.id.fl_listview);
		impart_interduction = (TextView) findViewById(R.id.impart_interduction);

		et_code_num.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// While opendata is set, every edit requests suggestions, but the request is
				// skipped if isSending is already set.
				if (opendata) {
					getAutoCompleteInfo();
				}
				// At exactly 14 characters opendata is switched back on, so suggestions resume
				// even after a pick; when the first call has already set isSending, this second
				// call does nothing.
				if (s.length() == 14) {
					opendata = true;
					getAutoCompleteInfo();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		main_head_title.setText("卡卡转账");
		main_head_back.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		impart_next.setOnClickListener(this);
		main_head_right_text.setOnClickListener(this);
		main_head_right_text.setText("历史");
		main_head_right_text.setVisibility(View.VISIBLE);
		impart_interduction.setOnClickListener(this);
	}

	private void getAutoCompleteInfo() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
		} else {
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						super.run();
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo",
									AppContext.getCustomerNo());
							params.put("receiverBankCard", et_code_num.getText()
									.toString());
							LefuLogger.error("AppContext.getCustomerNo()---------->"
									+ AppContext.getCustomerNo());
							String rev = Caller.doPost1(params,
									AppContext.getLtLoginKey(), "https://v.pay.example/mes/getListByStr");
							LefuLogger.info("rev===" + rev);
							AutoCompletList result = LefuTMsgParser
									.AutoComple(rev);
							UIHelper.sendMsgToHandler(handler, HISTORY_SUCCESS,
									result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
						} catch (Exception e) {
							// No object is attached, so the handler clears the busy state but
							// shows no toast for a failed suggestion fetch.
							UIHelper.sendMsgToHandler(handler, IMPOART_FAIL);
						}
					}
				}.start();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.impart_next:
			// Only emptiness is checked here; whether the card is valid is decided by the server
			// lookup in getCateInfo.
			if (TextUtils.isEmpty(et_code_num.getText())) {
				Tools.showToast(this, "卡号不能为空");
			} else {
				getCateInfo();
			}
			break;
		case R.id.impart_interduction:
			Intent inter_intent = new Intent(UIImportCodeActivity.this,
					UITurnActivity.class);
			startActivity(inter_intent);
			finish();
			break;
		case R.id.main_head_back:
			Intent intent = new Intent(UIImportCodeActivity.this, UINavi.class);
			startActivity(intent);
			finish();
			break;
		case R.id.main_head_right_text:
			Intent history_intent = new Intent(this, UIHistoryActivity.class);
			startActivity(history_intent);
			finish();
			break;
		}
	}

	/**
	 * Back opens UINavi and finishes this activity, and the key is still passed on to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(UIImportCodeActivity.this, UINavi.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// After onDestroy, late messages from worker threads are ignored instead of touching
			// views.
			if (destroyed) {
				return;
			}
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case IMPOART_SUCCESS:
				Yhktype result = (Yhktype) msg.obj;
				if (!TextUtils.isEmpty(result.receiverBankName)) {
					Intent intent = new Intent(UIImportCodeActivity.this,
							UIMoneyActivity.class);
					String code_num = et_code_num.getText().toString();
					intent.putExtra("code_num", code_num);
					intent.putExtra("receiverBankName", result.receiverBankName);
					intent.putExtra("bname", BankName);
					intent.putExtra("jsname", JSName);
					startActivity(intent);
					finish();
				} else {
					Tools.showToast(UIImportCodeActivity.this, "获取银行信息失败");
				}
				break;
			case IMPOART_FAIL:
				if (msg.obj != null) {
					Tools.showToast(UIImportCodeActivity.this, "获取银行信息失败");
				}
				break;
			case HISTORY_SUCCESS:
				result1 = (AutoCompletList) msg.obj;
				String totalNum = result1.getTotalNum();
				// A missing or "0" totalNum hides the suggestion panel and its frame.
				if (totalNum == null || "0".equals(totalNum)) {
					lv_history.setVisibility(View.GONE);
					fl_listview.setVisibility(View.GONE);
				} else {
					if (et_code_num == null) {
						lv_history.setVisibility(View.INVISIBLE);
						fl_listview.setVisibility(View.INVISIBLE);
					} else {
						fl_listview.setVisibility(View.VISIBLE);
						lv_history.setVisibility(View.VISIBLE);
						NewDThistoryAdapter newDThistoryAdapter = new NewDThistoryAdapter(
								UIImportCodeActivity.this, result1.autoCompletlist);
						lv_history.setAdapter(newDThistoryAdapter);
						lv_history
								.setOnItemClickListener(new DTItemClick());
					}
				}
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err != null) {
					 // Error code 1097 goes to UIHelper.commErrProcess; other errors go to
					 // Tools.showCommonErr, with a toast of the message when that returns false.
					 if(err.getErrCode() == 1097){
						 UIHelper.commErrProcess(UIImportCodeActivity.this, err);
					 }else if(!Tools.showCommonErr(UIImportCodeActivity.this, err)){
						 Tools.showToast(UIImportCodeActivity.this, err.getMessage());
					 }
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		Tools.closeDialog();
		destroyed = true;
		// Drops messages already queued, while the destroyed flag covers any posted after this
		// point.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class DTItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Cleared before setText so that the text change it fires requests no suggestions,
			// unless the chosen number is 14 characters long, which turns the flag back on.
			opendata = false;
			AutoCompletBean autoCompletBean = result1.autoCompletlist
					.get(position);
			BankName = autoCompletBean.getReceiverBankName();
			JSName = autoCompletBean.getReceiverName();
			TextView text = (TextView) view.findViewById(R.id.tvData);
			// The field gets the row's displayed text, not a value read from autoCompletBean.
			String str = (String) text.getText();
			et_code_num.setText(str);
			lv_history.setVisibility(View.INVISIBLE);
			fl_listview.setVisibility(View.INVISIBLE);
		}

	}

}
