/*
 * Runs a self-service withdrawal screen: the user types an amount, the server is asked for the fee
 * half a second after typing stops, and the next button submits the withdrawal. Four server
 * requests (fee, apply, balance detail, balance recheck) post their results as Messages to one
 * Handler, which updates the views and clears the shared busy flag. The isSending flag keeps a new
 * request from starting while one is pending: the fee lookup retries later, while the other three
 * refuse to start. After a successful apply, a delayed task fetches the balance again and replaces
 * both the input hint and the upper bound used for later applies.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.CashBalanceBean;
import com.lansavex.bramelin.okhttp.responseBean.CashFeeBean;
import com.lansavex.bramelin.okhttp.responseBean.CheckCustomerBean;

import java.math.BigDecimal;

import okhttp3.Call;

//自助提现界面
public class UICash extends Activity implements android.view.View.OnClickListener {
	private TextView main_head_title;
	private ImageView main_head_back;
	private TextView cash_detail, cash_amount_question, cash_rule_instruction,
			tv_cash_fee, tv_actual_amount;
	private LinearLayout cash_next;
	private String cashAvailable;// 可提现余额
	private EditText et_cash_money;
	/**
	 * Shared busy flag for all four requests. It is set just before a request is sent and cleared
	 * by that request's error callback, by a response with an empty success field, or by
	 * handleMessage.
	 */
	private boolean isSending;
	/**
	 * Message codes come in one success/failure pair per request, and handleMessage switches on
	 * them.
	 */
	protected static final int GET_CASH_FEE_SUCCESS = 100;
	protected static final int GET_CASH_FEE_FAILED = 200;
	protected static final int CASH_APPLY_SUCCESS = 300;
	protected static final int CASH_APPLY_FAILED = 400;
	protected static final int GET_BALANCE_DETAIL_SUCCESS = 500;
	protected static final int GET_BALANCE_DETAIL_FAILED = 600;
	protected static final int CHECK_BALANCE_SUCCESS = 700;
	protected static final int CHECK_BALANCE_FAILED = 800;
	private String amount = "0"; // 金额
	/**
	 * Holds the trimmed input as it was when a fee lookup or apply started. The fee result is
	 * subtracted from this value, not from whatever the box holds when the reply arrives.
	 */
	private String cashAmount;
	private String enterAmount;// 输入的金额
	Double money_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_cash);
		// Balance passed in by the caller. It is shown in the input hint and used as the upper
		// bound when applying, until the recheck after an apply replaces it.
		cashAvailable = getIntent().getStringExtra("cashAvailable");
		// Runs after cashAvailable is read, because the hint text is built from it.
		initview();
	}

	/** 初始化布局 **/
	private void initview() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		cash_detail = (TextView) findViewById(R.id.main_head_right_text);
		cash_detail.setVisibility(View.VISIBLE);
		cash_detail.setText("明细");
		cash_detail.setOnClickListener(this);
		cash_next = (LinearLayout) findViewById(R.id.cash_next);// 提现下一步按钮
		et_cash_money = (EditText) findViewById(R.id.et_cash_money);// 提现金额
		SpannableString ss = new SpannableString("可提现余额:" + cashAvailable
				+ "元");// 定义hint的值
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);// 设置字号，并使其支持dp
		// The size span covers the whole hint, so the hint is drawn at 16dp whatever size the
		// typed text uses.
		ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		et_cash_money.setHint(new SpannedString(ss));

		tv_cash_fee = (TextView) findViewById(R.id.tv_cash_fee);
		tv_actual_amount = (TextView) findViewById(R.id.tv_actual_amount);
		cash_amount_question = (TextView) findViewById(R.id.cash_amount_question);
		cash_amount_question.setOnClickListener(this);
		cash_rule_instruction = (TextView) findViewById(R.id.cash_rule_instruction);
		cash_rule_instruction.setOnClickListener(this);
		
		MeTools.setPricePoint(et_cash_money); // 设置金额输入框的格式
		et_cash_money.addTextChangedListener(new TextWatcher() {
		// Each keystroke cancels any fee lookup still waiting, so only the last edit within 500 ms
		// sends a request. An emptied box resets both amounts to 0 without contacting the server.
		public void onTextChanged(CharSequence s, int start, int before,int count) {
				enterAmount = s.toString();
				if (mTask != null) {
					handler.removeCallbacks(mTask);
				}
				if (TextUtils.isEmpty(s.toString())) {
					tv_cash_fee.setText("0");
					tv_actual_amount.setText("0");
				}
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
	
			@Override
			public void afterTextChanged(Editable s) {
	
				if (!TextUtils.isEmpty(s.toString())) {
					// Debounce example: typing 1, 10 and 100 quickly posts and cancels the task
					// twice, and only 100 is sent. mTask reads enterAmount when it runs, so it
					// always uses the latest text.
					handler.postDelayed(mTask, 500);// 延时执行费用查询
				}
			}
	
			public void handler_money() {
				double parseDouble = Double.parseDouble(et_cash_money.getText().toString());
				money_num = 0.002 * parseDouble;
				if (money_num >= 10.00) {
					money_num = 10.00;
				}
				if (money_num <= 2.00) {
					money_num = 2.00;
				}
				BigDecimal b = new BigDecimal(money_num.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
				tv_cash_fee.setText(b.toString() + "元");
				tv_actual_amount.setText(b.toString() + "元");
			}
		});
	
		main_head_title.setText("自助提现");
		main_head_back.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		cash_next.setOnClickListener(this);

	}
	
	private Runnable mTask = new Runnable() {
		public void run() {
			getCasshFee(enterAmount);
		}
	};;

	/**
	 * Clears the flag first because CASH_APPLY_SUCCESS set it to hold off other requests during
	 * the delay. Without this, checkBalance would see a pending request and return at once.
	 */
	private Runnable mCheckBalanceTask = new Runnable() {
		public void run() {
			isSending = false;
			checkBalance();
		}
	};

	/**
	 * Sends the amount to the fee endpoint. A success reply carries the fee string to
	 * GET_CASH_FEE_SUCCESS, where it is subtracted from cashAmount.
	 */
	protected void getCasshFee(String amount) {
		if (!MeTools.isNetAvail(UICash.this)) {// 检查是否有网
			MeTools.toastNoNetWork(UICash.this);
			return;
		}
		// Unlike the other requests, a busy fee lookup is rescheduled rather than dropped, so the
		// fee is still computed for the current input once the pending request ends.
		if (isSending) {
			// 上一次请求未完成，稍后再查询费用
			handler.removeCallbacks(mTask);
			handler.postDelayed(mTask, 500);
			return;
		} else {
			isSending = true;
		}
		cashAmount = et_cash_money.getText().toString().trim();
		// No request is sent here, so the flag must be cleared or every later request would be
		// blocked.
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToast(this, "用户编号为空");
			isSending = false;
			return;
		}
		try {
			String url = "https://v.merchant.example/customerapp//zztx/queryProductAmount";
			MeA.i("获取产品费用");
			OkHttpUtils.post().url(url)
					.addParams("loginKey", AppContext.getLoginKey())
					.addParams("customerNo", AppContext.getCustomerNo())
					.addParams("amount", amount).build()
					.execute(new GenericsCallback<CashFeeBean>(new JsonGenericsSerializator()) {

						@Override
						public void onError(Call call, Exception e, int id) {
							isSending = false;
							if (!TextUtils.isEmpty(e.toString())) {
								MeTools.showToast(UICash.this, e.toString());
							}
						}

						@Override
						public void onResponse(CashFeeBean response, int id) {

							// A success of "true" forwards productFee, and any other non-empty
							// value forwards the reason. An empty success field sends no message,
							// so the flag is cleared right here instead.
							if (!TextUtils.isEmpty(response.success)) {
								if (response.success.equals("true")) {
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
								MeTools.showToast(UICash.this, "获取产品费用失败");
							}

						}
					});
		} catch (Exception e) {

			MeA.e(
					"msg center register Jpush exception" + e);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.cash_next: // 下一步
			// An apply needs non-empty input that does not exceed the last known balance.
			// sendCashData then adds the 1000–50000 range check.
			cashAmount = et_cash_money.getText().toString().trim();
			if (TextUtils.isEmpty(cashAmount)) {
				MeTools.showToast(UICash.this,
						getString(R.string.cash_available_empty));
				return;
			}
			// Compares against the last known balance, for example cashAvailable 1200.50. An input
			// of 1500 is rejected with a toast, while 1100 goes on to sendCashData.
			if (Double.parseDouble(cashAmount) > Double
					.parseDouble(cashAvailable)) {
				MeTools.showToast(UICash.this,
						getString(R.string.cash_available_more));
				return;
			}
			sendCashData(cashAmount);
			break;
		case R.id.cash_amount_question: // 余额的？图标
			queryCashRule();
			break;
		case R.id.cash_rule_instruction: // 费用规则说明
			showInstructiondialog();
			break;
		case R.id.main_head_back: // 返回键
			UICash.this.finish();
			break;
		case R.id.main_head_right_text: // 查看明细
			// Opens the withdrawal detail screen on top of this one.
			Intent intent = new Intent(this, UICashDetail.class);
			startActivity(intent);

			break;
		}
	}

	// 申请提现
	private void sendCashData(String amount) {
		// Checks run in order: network, busy flag, customer number, then amount range. The loading
		// dialog appears only after all of them pass.
		if (!MeTools.isNetAvail(UICash.this)) {// 检查是否有网
			MeTools.toastNoNetWork(UICash.this);
			return;
		}
		// A busy apply is refused with a toast instead of being retried, so a double tap cannot
		// submit twice.
		if (isSending) {
			MeTools.closeDialog();
			MeTools.showToast(this, "正在处理上一次请求");
			return;
		} else {
			isSending = true;
		}
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToast(this, "用户编号为空");
			isSending = false;
			return;
		}

		// Both ends are inclusive: 1000 and 50000 pass, while 999.99 and 50000.01 are rejected and
		// the flag is released.
		if (Double.parseDouble(amount) < 1000
				|| Double.parseDouble(amount) > 50000) {
			MeTools.showToast(this, "提现金额应在1000-50000之间");
			isSending = false;
			return;
		}
		try {
			// The dialog is closed by the error callback, by the empty-success branch, or by
			// handleMessage for either result code.
			MeTools.showDialog(this);
			String url = "https://v.merchant.example/customerapp//zztx/selfHelpMoney";
			MeA.i("获取产品费用");
			OkHttpUtils.post().url(url)
					.addParams("loginKey", AppContext.getLoginKey())
					.addParams("customerNo", AppContext.getCustomerNo())
					.addParams("amount", amount).build()
					.execute(new GenericsCallback<CheckCustomerBean>(new JsonGenericsSerializator()) {

						@Override
						public void onError(Call call, Exception e, int id) {
							MeTools.closeDialog();
							isSending = false;
							if (!TextUtils.isEmpty(e.toString())) {

								MeTools.showToast(UICash.this, e.toString());
							}

						}

						@Override
						public void onResponse(CheckCustomerBean response, int id) {

							if (!TextUtils.isEmpty(response.success)) {
								if (response.success.equals("true")) {
									// Success carries no payload; the handler shows a toast and
									// schedules the balance recheck.
									UIHelper.sendMsgToHandler(handler,
											CASH_APPLY_SUCCESS);
								} else {
									UIHelper.sendMsgToHandler(handler,
											CASH_APPLY_FAILED, response.reason);
								}
							} else {
								MeTools.closeDialog();
								isSending = false;
								MeTools.showToast(UICash.this, "申请提现失败");
							}
						}
					});
		} catch (Exception e) {

			MeA.e(
					"msg center register Jpush exception" + e);
		}
	}

	/**
	 * Fetches the balance breakdown behind the question icon. On success the whole response bean
	 * goes to the handler, which opens the breakdown dialog.
	 */
	protected void queryCashRule() { // 查询提现额度规则
		if (!MeTools.isNetAvail(UICash.this)) {// 检查是否有网

			MeTools.toastNoNetWork(UICash.this);
			return;

		}
		MeTools.showDialog(this);
		if (isSending) {
			return;
		} else {
			isSending = true;
		}
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.closeDialog();
			isSending = false;
			MeTools.showToast(this, "用户编号为空");
			return;
		}
		try {
			String url = "https://v.merchant.example/customerapp//zztx/detailedBalance";
			MeA.i("查询提现额度规则");
			OkHttpUtils.post().url(url)
					.addParams("loginKey", AppContext.getLoginKey())
					.addParams("customerNo", AppContext.getCustomerNo()).build()
					.execute(new GenericsCallback<CashBalanceBean>(new JsonGenericsSerializator()) {

						@Override
						public void onError(Call call, Exception e, int id) {
							MeTools.closeDialog();
							isSending = false;
							if (!TextUtils.isEmpty(e.toString())) {

								MeTools.showToast(UICash.this, e.toString());
							}

						}

						@Override
						public void onResponse(CashBalanceBean response, int id) {

							if (!TextUtils.isEmpty(response.success)) {
								// 返回成功后
								if (response.success.equals("true")) {
									// The whole bean is passed rather than one field, because the
									// dialog shows four of its values.
									UIHelper.sendMsgToHandler(handler,
											GET_BALANCE_DETAIL_SUCCESS,
											response);
								} else {
									UIHelper.sendMsgToHandler(handler,
											GET_BALANCE_DETAIL_FAILED,
											response.reason);
								}
							} else {
								MeTools.closeDialog();
								isSending = false;
								MeTools.showToast(UICash.this, "获取余额详情失败");
							}

						}
					});
		} catch (Exception e) {

			MeA.e(
					"msg center register Jpush exception" + e);
		}
	}

	private void showInstructiondialog() {

		DialogInterface.OnClickListener btnClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		// The dialog is shown first and its window content replaced afterwards, so the custom
		// instruction layout is what stays on screen. Its button is looked up through that window.
		final AlertDialog builder = new AlertDialog.Builder(this).create();
		builder.show();
		// 设置参数
		builder.getWindow().setContentView(R.layout.me_cash_instruction_dialog);
		View cash_sure_btn = builder.getWindow().findViewById(
				R.id.instru_cash_sure);
		cash_sure_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	/**
	 * Fills the breakdown dialog with available balance, merchant limit, service-provider limit
	 * and card settlement limit, each with the yuan suffix. The confirm button only dismisses it.
	 */
	private void showQuestiondialog(final CashBalanceBean balancebean) {

		DialogInterface.OnClickListener btnClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		final AlertDialog builder = new AlertDialog.Builder(this).create();
		builder.show();
		// 设置参数
		builder.getWindow().setContentView(
				R.layout.me_cash_question_dialog);
		View cash_sure_btn = builder.getWindow().findViewById(
				R.id.cash_sure);
		
		// 可用余额
		TextView available_balance = (TextView) builder.getWindow()
				.findViewById(R.id.tv_available_balance);
		available_balance.setText(balancebean.accountAvailableBalance + "元");
		
		// 商家产品限额
		TextView customer_limitation = (TextView) builder.getWindow()
				.findViewById(R.id.tv_customer_limitation);
		customer_limitation.setText(balancebean.merchantProductLimits + "元");
		
		// 服务商产品限额
		TextView facilitator_limitation = (TextView) builder.getWindow()
				.findViewById(R.id.tv_facilitator_limitation);
		facilitator_limitation.setText(balancebean.serviceProviderProductLimits
				+ "元");
		
		// 商家银行卡结算限额
		TextView card_limitation = (TextView) builder.getWindow()
				.findViewById(R.id.tv_card_limitation);
		card_limitation.setText(balancebean.merchantCardSettlementLimit + "元");
		
		cash_sure_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the screen and still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 按返回键时。
			UICash.this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every request result comes through here. The dialog is closed and isSending cleared before
	 * the switch. After a successful apply isSending is set again until the delayed balance
	 * recheck starts.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs for every code, so no result path can leave the dialog open or the flag stuck.
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case GET_CASH_FEE_SUCCESS: // 获取提现费用成功
				// Example: cashAmount 2000 and fee 4.00 give an actual amount of 1996.0, shown via
				// String.valueOf on the double.
				String cashFee = (String) msg.obj;
				double actualAmount = Double.parseDouble(cashAmount)
						- Double.parseDouble(cashFee);
				// 提现费用
				tv_cash_fee.setText(cashFee);
				// 实际到账金额
				tv_actual_amount.setText(String.valueOf(actualAmount));
				break;
			case GET_CASH_FEE_FAILED: // 获取提现费用失败
				String feeFailedReason = (String) msg.obj;
				MeTools.showToast(UICash.this, feeFailedReason);
				break;
			case CASH_APPLY_SUCCESS: // 申请提现成功
				MeTools.showToast(UICash.this,
						getString(R.string.cash_apply_success_more));
				//申请提现成功后再次请求可提现余额
				isSending = true;
				handler.postDelayed(mCheckBalanceTask, 500);
			break;
			case CASH_APPLY_FAILED: // 申请提现失败
				String reason = (String) msg.obj;
				MeTools.showToast(UICash.this, reason);
				break;
			case GET_BALANCE_DETAIL_SUCCESS: // 请求余额详情成功
				CashBalanceBean responseBean = (CashBalanceBean) msg.obj;
				showQuestiondialog(responseBean);
				break;
			case GET_BALANCE_DETAIL_FAILED: // 请求余额详情失败
				String failereason = (String) msg.obj;
				MeTools.showToast(UICash.this, failereason);
				break;
			
			case CHECK_BALANCE_SUCCESS: // 请求余额成功
				String recheckbalance = (String) msg.obj;
				
				
				MeA.i("recheckbalance-----------" + recheckbalance);
				// Clearing the text fires onTextChanged with an empty string, which zeroes both
				// amount views; afterTextChanged schedules nothing for empty text.
				et_cash_money.setText("");
				SpannableString ss = new SpannableString("可提现余额:"
						+ recheckbalance + "元");// 定义hint的值
				AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);// 设置字号，并使其支持dp
				ss.setSpan(ass, 0, ss.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				MeA.i("setHint-----------setHint"+ss);
				// The hint and the cashAvailable field used for the apply bound both take the
				// refreshed balance.
				et_cash_money.setHint(new SpannedString(ss));
				// From here on, the next-button bound uses the refreshed balance instead of the
				// value passed in the Intent.
				cashAvailable = recheckbalance;
				break;
			case CHECK_BALANCE_FAILED: // 请求余额失败
			
				String recheckreason = (String) msg.obj;
				MeTools.showToast(UICash.this, recheckreason);
				break;
			default:
				break;

			}
		}

	};
	
	/**
	 * Requests the account state after an apply and forwards its cashAvailable string to
	 * CHECK_BALANCE_SUCCESS. It is entered with the flag already cleared by mCheckBalanceTask.
	 */
	private void checkBalance() { //重新请求余额
		if (!MeTools.isNetAvail(UICash.this)) {// 检查是否有网
   			MeTools.toastNoNetWork(UICash.this);
   			return ;
   		}
   		 MeTools.showDialog(this);
   		if(isSending){
   			return ;
   		}else{
   			isSending=true;
   		}
   		if(TextUtils.isEmpty(AppContext.getCustomerNo())) {
   			MeTools.closeDialog();
   			isSending=false;
   			MeTools.showToast(this,"用户编号为空");
   			return ;
   		}
   		try {
   			String url="https://v.merchant.example/customerapp//zztx/selAccountState";
   			MeA.i("重新查询剩余可提现金额");
   			OkHttpUtils.post().url(url)
   			.addParams("loginKey", AppContext.getLoginKey())
   			.addParams("customerNo", AppContext.getCustomerNo())
   			.build().execute(new GenericsCallback<CheckCustomerBean>( new JsonGenericsSerializator()) {

   				@Override
   				public void onError(Call call, Exception e, int id) {
   					MeTools.closeDialog();
   					isSending=false;
   					if(!TextUtils.isEmpty(e.toString())) {
   						MeTools.showToast(UICash.this, e.toString());
   					}
   				}

   				@Override
   				public void onResponse(CheckCustomerBean response, int id) {

   						if(!TextUtils.isEmpty(response.success)) {
   					
   							if (response.success.equals("true")) {
   								MeA.i("重新请求可提现余额------" + response.cashAvailable);
   								UIHelper.sendMsgToHandler(handler, CHECK_BALANCE_SUCCESS,response.cashAvailable);
   								
   							}else{
   								UIHelper.sendMsgToHandler(handler,CHECK_BALANCE_FAILED, response.reason);
   							}
   							
   						}else{
   							// An empty success field sends no message, so the dialog and flag are
   							// released here.
   							MeTools.closeDialog();
   							isSending=false;
   						}
   				}
   			});
   		} catch (Exception e) {

   			MeA.e(
   					"msg center register Jpush exception" + e);
   		}
   	}
	@Override
	protected void onDestroy() {
		// Removes both pending tasks so neither a fee lookup nor a balance recheck starts after
		// the screen is gone.
		MeTools.closeDialog();
		handler.removeCallbacks(mTask);
		handler.removeCallbacks(mCheckBalanceTask);
		super.onDestroy();
	}

}
