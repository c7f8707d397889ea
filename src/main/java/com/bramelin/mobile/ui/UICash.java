/*
 * Lets a user apply for a cash withdrawal. Typing into the amount field is debounced and then sent
 * to a fee endpoint, and the fee and net amount are shown. The next button checks the amount
 * against the last known available balance and a 1000–50000 range before posting the withdrawal.
 * Each request's OkHttp callback posts its result through UIHelper.sendMsgToHandler to the
 * handler, which updates views on the UI thread. The available balance is fetched on every
 * onResume and again 500 ms after a successful withdrawal, then stored in cashAvailable and
 * AppContext and shown as the field's hint.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.CashBalanceBean;
import com.bramelin.okhttp.responseBean.CashFeeBean;
import com.bramelin.okhttp.responseBean.CheckCustomerBean;

import java.math.BigDecimal;

import okhttp3.Call;

public class UICash extends Activity implements View.OnClickListener {

	private EditText et_cash_money;
	private TextView cash_detail;
	private TextView tv_cash_fee;
	private LinearLayout cash_next;
	private String amount = "0";
	/**
	 * Message codes for the handler's switch: one success/failure pair for each of the four
	 * requests (fee, withdrawal, balance detail, balance recheck).
	 */
	protected static final int GET_CASH_FEE_SUCCESS = 100;
	protected static final int GET_CASH_FEE_FAILED = 200;
	protected static final int CASH_APPLY_SUCCESS = 300;
	protected static final int CASH_APPLY_FAILED = 400;
	protected static final int GET_BALANCE_DETAIL_SUCCESS = 500;
	protected static final int GET_BALANCE_DETAIL_FAILED = 600;
	protected static final int CHECK_BALANCE_SUCCESS = 700;
	protected static final int CHECK_BALANCE_FAILED = 800;
	/**
	 * Created on the UI thread, so all reply handling runs there. Every message first closes the
	 * progress dialog and clears isSending, so any reply that reaches here frees the
	 * single-request gate; after a successful apply it is held again until the delayed balance
	 * recheck starts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending = false; // 接口返回，无论成功失败都需要重新设置为false
			switch (msg.what) {
			case GET_CASH_FEE_SUCCESS:
				String cashFee = (String) msg.obj;
				// cashAmount is the trimmed field text that getCasshFee stored when the request
				// went out. The result is shown through String.valueOf, so an amount of 1000 with
				// a fee of "3" displays as 997.0.
				double actualAmount = Double.parseDouble(cashAmount)
						- Double.parseDouble(cashFee);
				tv_cash_fee.setText(cashFee);
				tv_actual_amount.setText(String.valueOf(actualAmount));
				break;
			case GET_CASH_FEE_FAILED:
				String feeFailedReason = (String) msg.obj;
				Tools.showNotify(UICash.this, feeFailedReason);
				break;
			case CASH_APPLY_SUCCESS:
				Tools.showNotify(UICash.this,getString(R.string.cash_apply_success_more));
				// Takes the gate again right after the handler released it, so no other request
				// can start before the balance recheck. mCheckBalanceTask releases it just before
				// calling checkBalance.
				isSending = true;
				handler.postDelayed(mCheckBalanceTask, 500);
				break;
			case CASH_APPLY_FAILED:
				String reason = (String) msg.obj;
				Tools.showNotify(UICash.this, reason);
				break;
			case GET_BALANCE_DETAIL_SUCCESS:
				CashBalanceBean responseBean = (CashBalanceBean) msg.obj;
				showQuestiondialog(responseBean);
				break;
			case GET_BALANCE_DETAIL_FAILED:
				String failereason = (String) msg.obj;
				Tools.showNotify(UICash.this, failereason);
				break;
			case CHECK_BALANCE_SUCCESS:
				// The new balance replaces the value that onClick compares against, and is also
				// saved in AppContext.
				cashAvailable=(String) msg.obj;
				LefuLogger.i("cashAvailable-----------"+cashAvailable);
				AppContext.setCashAbleAmount(UICash.this, cashAvailable);
				// Clearing the text fires onTextChanged with empty input, which cancels any
				// pending fee query and resets both labels to "0". afterTextChanged then schedules
				// nothing.
				et_cash_money.setText("");
				SpannableString ss = new SpannableString("可提现余额:" + cashAvailable + "元");
				// The size is 16 in dip units (second argument true) and is applied to the whole
				// hint string.
				AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16,true);
				ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				LefuLogger.i("setHint-----------setHint"+ss);
				et_cash_money.setHint(new SpannedString(ss));
				break;
			case CHECK_BALANCE_FAILED:
				String recheckreason = (String) msg.obj;
				Tools.showNotify(UICash.this, recheckreason);
				SpannableString ss1 = new SpannableString("可提现余额:0.00" + "元");
				AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(16,true);
				ss1.setSpan(ass1, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				LefuLogger.i("setHint-----------setHint"+ss1);
				et_cash_money.setHint(new SpannedString(ss1));
				// With the balance reset to "0", onClick rejects any positive amount until a later
				// check succeeds.
				cashAvailable="0";
				break;
			}
		};
	};

	/**
	 * Gate shared by all four network calls. While one request is in flight, queryCashRule and
	 * checkBalance return without sending, getCasshFee tries again 500 ms later, and sendCashData
	 * reports the earlier request instead.
	 */
	private boolean isSending;
	/**
	 * The latest raw text of the amount field, read by mTask when it fires.
	 */
	private String enterAmount;
	Double money_num;
	private String cashAvailable = "0";
	private TextView cash_amount_question;
	private TextView cash_rule_instruction;
	private TextView tv_actual_amount;
	/**
	 * The trimmed amount, written by getCasshFee and onClick and read when the fee reply arrives
	 * to compute the net amount.
	 */
	private String cashAmount;
	private TextView main_head_title;
	private ImageView main_head_back;
	

	/**
	 * Debounced fee lookup: it sends enterAmount as it stood when the task ran, not when it was
	 * posted.
	 */
	private Runnable mTask = new Runnable() {

		public void run() {
			getCasshFee(enterAmount);
		}
	};

	/**
	 * Must clear isSending first, because CASH_APPLY_SUCCESS left it set. Without that,
	 * checkBalance would see the gate held and return without sending.
	 */
	private Runnable mCheckBalanceTask = new Runnable() {

		public void run() {
			isSending = false;
			checkBalance();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash);
		initview();
	}
	
	 /**
	  * Runs on first start (after onCreate) and on every return to the foreground, so the balance
	  * shown never comes only from an earlier visit.
	  */
	 protected void onResume() {
	    	super.onResume();
	    	//每次进入都重新获取可提现金额
		 checkBalance();
	 }

	private void initview() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back =  (ImageView) findViewById(R.id.main_head_back);
		cash_detail = (TextView) findViewById(R.id.main_head_right_text);
		cash_detail.setVisibility(View.INVISIBLE);
		cash_next = (LinearLayout) findViewById(R.id.cash_next);

		et_cash_money = (EditText) findViewById(R.id.et_cash_money);
		tv_cash_fee = (TextView) findViewById(R.id.tv_cash_fee);
		tv_actual_amount = (TextView) findViewById(R.id.tv_actual_amount);
		cash_amount_question = (TextView) findViewById(R.id.cash_amount_question);
		cash_amount_question.setOnClickListener(this);
		cash_rule_instruction = (TextView) findViewById(R.id.cash_rule_instruction);
		cash_rule_instruction.setOnClickListener(this);

		Tools.setPricePoint(et_cash_money);

		et_cash_money.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int arg1,
					int arg2, int arg3) {
				// Each edit cancels the pending lookup. Typing "1", "10", "100" within 500 ms
				// therefore produces a single fee query, for "100".
				enterAmount = charSequence.toString();

				if (mTask != null)
					handler.removeCallbacks(mTask);
				// Empty input clears the labels here, and afterTextChanged posts no new lookup for
				// it.
				if (TextUtils.isEmpty(charSequence.toString())) {
					tv_cash_fee.setText("0");
					tv_actual_amount.setText("0");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s.toString())) {
					// Restarts the 500 ms delay. onTextChanged has already removed the previous
					// post, so at most one mTask is queued.
					handler.postDelayed(mTask, 500);
				}
			}

			public void handler_money() {
				double parseDouble = Double.parseDouble(et_cash_money.getText()
						.toString());
				money_num = 0.002 * parseDouble;
				if (money_num >= 10)
					money_num = (double) 10;
				if (money_num <= 2)
					money_num = (double) 2;
				BigDecimal bg = new BigDecimal(money_num).setScale(2,
						BigDecimal.ROUND_HALF_UP);
				tv_cash_fee.setText(bg.toString() + "元");
				tv_actual_amount.setText(bg.toString() + "元");
			}
		});
		
		main_head_title.setText("自助提现");
		main_head_back.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		cash_next.setOnClickListener(this);
	}

	protected void getCasshFee(String amount) {
		if (!Tools.isNetAvail(UICash.this)) {
			Tools.toastNoNetWork(UICash.this);
		} else {
			// If a request is in flight, the lookup is postponed rather than dropped. The fee for
			// the latest text is fetched once the gate frees, and removing first keeps only one
			// copy queued.
			if (isSending) {
				// 上一次请求未完成，稍后再查询费用
				handler.removeCallbacks(mTask);
				handler.postDelayed(mTask, 500);
				return;
			} else {
				isSending = true;
			}
			// The request sends the untrimmed amount parameter, while the reply handler subtracts
			// the fee from this trimmed copy.
			cashAmount = et_cash_money.getText().toString().trim();

			// No customer number means no request is sent, so the gate is released here at once.
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showNotify(this, "用户编号为空");
				isSending = false;
			} else {
				try {
					String url = "https://api.example/customerapp//zztx/queryProductAmount";
					LefuLogger.i("获取产品费用");
					OkHttpUtils
							.post()
							.url(url)
							.addParams("loginKey", AppContext.getLoginKey())
							.addParams("customerNo",
									AppContext.getCustomerNo())
							.addParams("amount", amount).build()
							.execute(
									new GenericsCallback<CashFeeBean>(
											new JsonGenericsSerializator()) {
										@Override
										public void onError(Call call,
												Exception e, int id) {
											// Network failure releases the gate directly instead
											// of through the handler. This request opens no
											// progress dialog.
											isSending = false;
											if (!TextUtils.isEmpty(e
													.toString()))
												Tools.showNotify(
														UICash.this,
														e.toString());
										}

										@Override
										public void onResponse(
												CashFeeBean response, int id) {
											// A reply whose success field is empty is handled here
											// rather than by the handler: the gate is released and
											// a generic failure notice is shown.
											if (!TextUtils
													.isEmpty(response.success)) {
												if (response.success
														.equals("true")) {
													UIHelper.sendMsgToHandler(
															handler,
															GET_CASH_FEE_SUCCESS,
															response.productFee);
												} else {
													UIHelper.sendMsgToHandler(
															handler,
															GET_CASH_FEE_FAILED,
															response.reason);
												}
											} else {
												isSending = false;
												Tools.showNotify(UICash.this,
														"获取产品费用失败");
											}
										}
									});
				} catch (Exception e) {
					LefuLogger.e("msg center register Jpush exception" + e);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.cash_next:
			// The amount is compared with the last fetched balance, and equal values pass. For
			// example, with an available balance of "2000.00", 2500 is rejected and 2000 goes on
			// to sendCashData's range check.
			cashAmount = et_cash_money.getText().toString().trim();
			if (TextUtils.isEmpty(cashAmount)) {
				Tools.showNotify(this, getString(R.string.cash_available_empty));
			} else {
				double cashmoney = Double.parseDouble(cashAmount);
				double cashabiamount = Double.parseDouble(cashAvailable);
				if (cashmoney > cashabiamount) {
					Tools.showNotify(this, getString(R.string.cash_available_more));
				} else {
					sendCashData(cashAmount);
				}
			}
			break;
		case R.id.cash_amount_question:
			queryCashRule();
			break;
		case R.id.cash_rule_instruction:
			showInstructiondialog();
			break;

		default:
			break;
		}
	}
	
	private void sendCashData(String cashAmount) {
		if (!Tools.isNetAvail(UICash.this)) {
			Tools.toastNoNetWork(UICash.this);
		} else {
			// A busy gate rejects this tap with a notice. Nothing is retried, so the user must tap
			// again.
			if (isSending) {
				Tools.closeDialog();
				Tools.showNotify(this, "正在处理上一次请求");
				return;
			} else {
				isSending = true;
			}
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showNotify(this, "用户编号为空");
				isSending = false;
			} else {
				// Both bounds are inclusive: 1000 and 50000 are accepted, 999.99 and 50000.01 are
				// rejected.
				if (Double.parseDouble(cashAmount) < 1000
						|| Double.parseDouble(cashAmount) > 50000) {
					Tools.showNotify(this, "提现金额应在1000-50000之间");
					isSending = false;
				} else {
					try {
						// The progress dialog opens only after every local check has passed. The
						// handler or the error branches below close it.
						Tools.showDialog(UICash.this);
						String url = "https://api.example/customerapp//zztx/selfHelpMoney";
						LefuLogger.i("获取产品费用");
						OkHttpUtils
								.post()
								.url(url)
								.addParams("loginKey",
										AppContext.getLoginKey())
								.addParams("customerNo",
										AppContext.getCustomerNo())
								.addParams("amount", cashAmount).build()
								.execute(
										new GenericsCallback<CheckCustomerBean>(
												new JsonGenericsSerializator()) {
											@Override
											public void onError(Call call,
													Exception e, int id) {
												Tools.closeDialog();
												isSending = false;
												if (!TextUtils.isEmpty(e
														.toString()))
													Tools.showNotify(
															UICash.this,
															e.toString());
											}

											@Override
											public void onResponse(
													CheckCustomerBean response,
													int id) {
												if (!TextUtils
														.isEmpty(response.success)) {
													if (response.success
															.equals("true")) {
														// Success carries no payload. The handler instead
														// schedules a balance recheck to refresh the
														// available amount.
														UIHelper.sendMsgToHandler(
																handler,
																CASH_APPLY_SUCCESS);
													} else {
														UIHelper.sendMsgToHandler(
																handler,
																CASH_APPLY_FAILED,
																response.reason);
													}
												} else {
													Tools.closeDialog();
													isSending = false;
													Tools.showNotify(UICash.this, "申请提现失败");
												}
											}
										});
					} catch (Exception e) {
						LefuLogger.e("msg center register Jpush exception"
								+ e);
					}
				}
			}
		}
	}

	protected void queryCashRule() {
		if (!Tools.isNetAvail(UICash.this)) {
			Tools.toastNoNetWork(UICash.this);
		} else {
			// The dialog is shown before the gate check. When a request is already in flight, the
			// handler closes the dialog as that request's reply arrives.
			Tools.showDialog(UICash.this);
			if (isSending) {
				return;
			} else {
				isSending = true;
			}

			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.closeDialog();
				isSending = false;
				Tools.showNotify(this, "用户编号为空");
			} else {
				try {
					String url = "https://api.example/customerapp//zztx/detailedBalance";
					LefuLogger.i("查询提现额度规则");
					OkHttpUtils
							.post()
							.url(url)
							.addParams("loginKey", AppContext.getLoginKey())
							.addParams("customerNo",
									AppContext.getCustomerNo()).build()
							.execute(
									new GenericsCallback<CashBalanceBean>(
											new JsonGenericsSerializator()) {
										@Override
										public void onError(Call call,
												Exception e, int id) {
											Tools.closeDialog();
											isSending = false;
											if (!TextUtils.isEmpty(e.toString()))
												Tools.showNotify(UICash.this, e.toString());
										}

										@Override
										public void onResponse(
												CashBalanceBean response, int id) {
											if (!TextUtils.isEmpty(response.success)) {
												if (response.success.equals("true")) {
													// The whole bean is passed, so showQuestiondialog
													// can fill all four limit fields from it.
													UIHelper.sendMsgToHandler(
															handler,
															GET_BALANCE_DETAIL_SUCCESS,
															response);
												} else {
													UIHelper.sendMsgToHandler(
															handler,
															GET_BALANCE_DETAIL_FAILED,
															response.reason);
												}
											} else {
												Tools.closeDialog();
												isSending = false;
												Tools.showNotify(UICash.this,
														"获取余额详情失败");
											}
										}
									});
				} catch (Exception e) {
					LefuLogger.e("msg center register Jpush exception" + e);
				}
			}
		}
	}
	
	//显示自助提现说明
	private void showInstructiondialog() {
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
    	
    	//使用View方式显示提现说明，把Dismiss放到点击事件中
    	final AlertDialog builder = new AlertDialog.Builder(this).create();
        
        builder.show();//注意，要在window.setContentView之前
        // Replacing the window content makes the custom layout the dialog body. Its views are
        // therefore looked up through getWindow() instead of the activity.
        builder.getWindow().setContentView(R.layout.cash_instruction_dialog);
       
        // The confirm button only dismisses the dialog and leaves the activity open.
        builder.getWindow().findViewById(R.id.instru_cash_sure).setOnClickListener(new View.OnClickListener() { 
        	@Override 
        	public void onClick(View v) {
        		builder.dismiss(); 
        		} 
        	});
	}
	
	//显示查询余额详情
	private void showQuestiondialog(CashBalanceBean balancebean) {
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
    	 
    				
    	//使用View方式显示余额详情，把Dismiss放到点击事件中
    	final AlertDialog builder = new AlertDialog.Builder(this).create();
        
        builder.show();//注意，要在window.setContentView之前
        // Same show-then-setContentView pattern as the instruction dialog, using a layout with
        // four limit fields.
        builder.getWindow().setContentView(R.layout.cash_question_dialog);
       
        //商户账户可用余额
        TextView available_balance=(TextView) builder.getWindow().findViewById(R.id.tv_available_balance);
        // Each value is concatenated with the unit suffix exactly as the server sent it, with no
        // number formatting.
        available_balance.setText(balancebean.accountAvailableBalance+"元");
        //商户产品额度限制
        TextView customer_limitation=(TextView) builder.getWindow().findViewById(R.id.tv_customer_limitation);
        customer_limitation.setText(balancebean.merchantProductLimits+"元");
        //服务商产品额度限制
        TextView facilitator_limitation=(TextView) builder.getWindow().findViewById(R.id.tv_facilitator_limitation);
        facilitator_limitation.setText(balancebean.serviceProviderProductLimits+"元");
        //商户结算卡限制
        TextView card_limitation=(TextView) builder.getWindow().findViewById(R.id.tv_card_limitation);
        card_limitation.setText(balancebean.merchantCardSettlementLimit+"元");
        
        // Dismisses only this dialog; the activity stays on the withdrawal screen.
        builder.getWindow().findViewById(R.id.cash_sure).setOnClickListener(new View.OnClickListener() { 
        	@Override
        	public void onClick(View v) {
        		builder.dismiss(); 
        		} 
        	});
	}
	
	@Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          // finish() is called first, and the event is still passed to super, which handles back
          // as usual.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
        	  finish();
          }
          return super.onKeyDown(keyCode, event); 
    }
	
	@Override
	protected void onDestroy() {
		Tools.closeDialog();
		// Removes queued fee lookups and balance rechecks so neither runs against views of a
		// destroyed activity.
		handler.removeCallbacks(mTask);
		handler.removeCallbacks(mCheckBalanceTask);
		super.onDestroy();
	}
	
	//重新查询可提现额度
	private void checkBalance() {
		if (!Tools.isNetAvail(UICash.this)) {
			Tools.toastNoNetWork(UICash.this);
		} else {
			// Opens the progress dialog before the gate check, as queryCashRule does. When the
			// gate is held, the in-flight request's reply closes it through the handler.
			Tools.showDialog(UICash.this);
			if (isSending) {
				return;
			} else {
				isSending = true;
			}
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.closeDialog();
				isSending = false;
				Tools.showNotify(this, "用户编号为空");
			} else {
				try {
					String url = "https://api.example/customerapp//zztx/selAccountState";
					LefuLogger.i("重新查询剩余可提现金额");
					OkHttpUtils
							.post()
							.url(url)
							.addParams("loginKey", AppContext.getLoginKey())
							.addParams("customerNo",
									AppContext.getCustomerNo()).build()
							.execute(
									new GenericsCallback<CheckCustomerBean>(
											new JsonGenericsSerializator()) {
										@Override
										public void onError(Call call,
												Exception e, int id) {
											Tools.closeDialog();
											isSending = false;
											if (!TextUtils.isEmpty(e.toString()))
												Tools.showNotify(UICash.this, e.toString());
										}

										@Override
										public void onResponse(
												CheckCustomerBean response, int id) {
											if (!TextUtils.isEmpty(response.success)) {
												if (response.success.equals("true")) {
													LefuLogger.i("重新请求可提现余额------"+response.cashAvailable);
													// Only the available-balance string is passed on.
													// The handler stores it, clears the field and
													// rebuilds the hint from it.
													UIHelper.sendMsgToHandler(handler, CHECK_BALANCE_SUCCESS,response.cashAvailable);
												} else {
													UIHelper.sendMsgToHandler(handler, CHECK_BALANCE_FAILED,response.reason);
												}
											} else {
												// An empty success field releases the gate silently,
												// leaving the hint and cashAvailable as they were.
												Tools.closeDialog();
												isSending = false;
											}
										}
									});
				} catch (Exception e) {
					LefuLogger.e("msg center register Jpush exception" + e);
				}
			}
		}
	}
}
