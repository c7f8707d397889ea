/*
 * Collects the payer's name and ID number, checks them, and submits a transfer on a background
 * thread. The request combines these fields with receiver data from the incoming "bean" extra and
 * card data held in static AppContext fields. The worker posts its outcome to handler. The handler
 * closes the progress dialog, clears isSending and routes resultCode "0", "1" or "2" to a success,
 * failure or exception screen, passing resultMsg to the latter two. isSending is shared by the
 * worker and the handler so that only one request is in flight at a time. Back, by button or key,
 * reopens UIImportCodeActivity and finishes this screen.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.PlayerTransferBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.RegularUtil;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;

public class UIPayerActivity extends Activity implements View.OnClickListener {

	private EditText et_impoart_name;
	private EditText papers_code;
	private TextView papers_type;
	private TextView tv_out_code;
	private LinearLayout ly_impart_next;
	private TextView main_head_title;
	private ImageView main_head_back;
	private TextView tv_yh_code;
	private TextView turn_money;
	/**
	 * Result codes the handler posts. Only PAYER_SUCCESS opens a result screen; PAYER_FAIL shows
	 * an error toast.
	 */
	protected static final int PAYER_SUCCESS = 0;
	protected static final int PAYER_FAIL = 1;
	/**
	 * Set by getDataInfo before the worker starts and cleared only in handler, so a second tap
	 * while a request is pending starts no new thread.
	 */
	private boolean isSending = false;
	/**
	 * Read from the "bean" intent extra in onCreate and read again on the worker thread. onCreate
	 * uses it without a null check, so the extra must be present.
	 */
	private UIMoneyBean bean;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message ends the request. The dialog opened by getDataInfo is closed and
			// isSending is reset before dispatch, so the user can retry after an error as well as
			// after a success.
			Tools.closeDialog();
			isSending = false;

			switch (msg.what) {
			case PAYER_SUCCESS:
				PlayerTransferBean resulf = (PlayerTransferBean) msg.obj;

				// A resultCode other than "0", "1" or "2" opens no screen; only the dialog is
				// closed.
				if (resulf.resultCode.equals("0")) {
					Intent intent = new Intent(UIPayerActivity.this,
							UIKKsuccess.class);
					startActivity(intent);
				} else if (resulf.resultCode.equals("1")) {
					Intent intent = new Intent(UIPayerActivity.this,
							UIKKfail.class);
					intent.putExtra("resultMsg", resulf.resultMsg);
					LefuLogger.info("resulf++++" + resulf.resultMsg);
					startActivity(intent);
				} else if (resulf.resultCode.equals("2")) {
					Intent intent = new Intent(UIPayerActivity.this,
							UIKKExcption.class);
					intent.putExtra("resultMsg", resulf.resultMsg);
					LefuLogger.info("resulf++++" + resulf.resultMsg);
					startActivity(intent);

				}
				break;

			// HANDLE_ERR carries a WSError from the worker thread. A null payload is ignored.
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err != null) {
					// Error code 1097 goes to UIHelper.commErrProcess. Otherwise
					// Tools.showCommonErr gets the first chance, and the error's own message is
					// toasted only when it returns false.
					if (err.getErrCode() == 1097) {
						UIHelper.commErrProcess(UIPayerActivity.this, err);

					} else if (Tools.showCommonErr(UIPayerActivity.this, err)) {
						return;
					} else {
						Tools.showToast(UIPayerActivity.this, err.getMessage());
					}
				}
				break;

			case PAYER_FAIL:
				Tools.showToast(UIPayerActivity.this, "请求失败，请稍后重试");
				break;

			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_payer);

		et_impoart_name = (EditText) findViewById(R.id.et_impoart_name);
		papers_code = (EditText) findViewById(R.id.papers_code);
		papers_type = (TextView) findViewById(R.id.papers_type);
		tv_out_code = (TextView) findViewById(R.id.tv_out_code);
		tv_yh_code = (TextView) findViewById(R.id.tv_yh_code);
		turn_money = (TextView) findViewById(R.id.turn_money);
		ly_impart_next = (LinearLayout) findViewById(R.id.ly_impart_next);

		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("付款人信息");
		main_head_back = (ImageView) findViewById(R.id.main_head_back);

		// Its receiver card and amount fill the read-only fields, while the payer card shown comes
		// from AppContext.debitCardNoForShow.
		bean = (UIMoneyBean) getIntent().getSerializableExtra("bean");

		tv_yh_code.setText(bean.getReceiverBankCard());
		tv_out_code.setText(AppContext.debitCardNoForShow);
		turn_money.setText(bean.getAmount() + "元");

		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);

		ly_impart_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_impart_next:
			String name = et_impoart_name.getText().toString();
			String code = papers_code.getText().toString();
			// Checks run in order and stop at the first failure: empty name, then empty ID number,
			// then RegularUtil.isIDCard. Only input that passes all three starts the request.
			if (TextUtils.isEmpty(name)) {
				Tools.showToast(this, "付款人姓名不能为空");
				LefuLogger.info("持卡人姓名不能为空");
			} else if (TextUtils.isEmpty(code)) {
				Tools.showToast(this, "证件号码不能为空");
			} else if (!RegularUtil.isIDCard(code)) {
				Tools.showToast(this, "您输入的证件号码有误请重新输入");
			} else {
				getDataInfo();
				LefuLogger.info("N38下一步进来了 ！");
			}
			break;
		case R.id.main_head_back:
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;

		}
	}

	/**
	 * Shows the progress dialog, then starts a worker that builds the transfer parameters and
	 * posts them with Caller.doPost1 and the login key. It parses the reply with
	 * LefuTMsgParser.parseResponsePlayer and sends it to handler as PAYER_SUCCESS. A WSError is
	 * sent as A.HANDLE_ERR and any other exception as PAYER_FAIL.
	 */
	private void getDataInfo() {
		Tools.showDialog(this);
		if (isSending)
			return;

		isSending = true;

		new Thread() {
			public void run() {
				try {

					super.run();

					Map<String, String> params = new HashMap<String, String>();

					bean = (UIMoneyBean) getIntent().getSerializableExtra("bean");
					String commissionCharge = bean.getCommissionCharge();
					// The last character of commissionCharge is cut off. The rest is converted to
					// hundredths by moving the decimal point two places and rounding half-up; for
					// example "1.505" plus one trailing character gives 150.5, which becomes
					// "151". An empty value throws here, which ends as PAYER_FAIL.
					String substring = commissionCharge.substring(0,
							commissionCharge.length() - 1);
					double strDouble = Double.parseDouble(substring);
					Double money_str = (strDouble) * 100;
					BigDecimal dec_str = new BigDecimal(substring).movePointRight(2)
							.setScale(0, BigDecimal.ROUND_HALF_UP);
					
					
					
					String amount = bean.getAmount();
					double parseLong_amount = Double.parseDouble(amount);
					
					String changerY2F = Tools.changerY2F(parseLong_amount);
					// Only the part of the Tools.changerY2F result before the first '.' is sent as
					// amount. If the result has no '.', indexOf returns -1, substring throws, and
					// the request ends as PAYER_FAIL.
					String substring2 = changerY2F.substring(0,changerY2F.indexOf("."));
					
					if (AppContext.getCustomerNo() != null) {
						params.put("customerNo", AppContext.getCustomerNo());
						LefuLogger.info("customerNo"
								+ AppContext.getCustomerNo());
					}

					if (changerY2F != null) {
						params.put("amount", substring2);
						LefuLogger.info("amount" + substring2);
					}

					if (dec_str.toString() != null) {
						params.put("commissionCharge", dec_str.toString());
						LefuLogger.info("commissionCharge"
								+ dec_str.toString());
					}

					if (papers_code.getText().toString() != null) {
						params.put("payerCredentialNo", papers_code.getText()
								.toString()); // 付款人证件号码
					}

					if (papers_type.getText().toString() != null) {
						params.put("payerCredentialType", papers_type.getText()
								.toString());
						LefuLogger.info("payerCredentialType"
								+ papers_type.getText().toString());
					}
					if (et_impoart_name.getText().toString() != null) {
						params.put("payerName", et_impoart_name.getText()
								.toString());
						LefuLogger.info("payerName"
								+ et_impoart_name.getText().toString());
					}
					if (AppContext.debitCardNoField2 != null) {
						params.put("payerBankCard",
								AppContext.debitCardNoField2);// 付款银行卡卡号
					}
					if (AppContext.pinBlock != null) {
						params.put("payerPassword", AppContext.pinBlock); // 付款密码
					}
					if (bean.getReceiverBankCard() != null) {
						params.put("receiverBankCard",
								bean.getReceiverBankCard()); // 收款人银行卡号
					}
					if (bean.getReceiverBankName() != null) {
						params.put("receiverBankName",
								bean.getReceiverBankName()); // 收款人所属银行
						LefuLogger.info("receiverBankName"
								+ bean.getReceiverBankName());
					}
					if (bean.getReceiverName() != null) {
						params.put("receiverName", bean.getReceiverName());// 收款人姓名
						LefuLogger.info("receiverName"
								+ bean.getReceiverName());
					}

					//磁条卡信息
					if(AppContext.track2Data!=null){
						params.put("track2", AppContext.track2Data);
					}
					if (AppContext.getTerminalCode() != null) {
						params.put("terminalNo", AppContext.getTerminalCode());
						LefuLogger.info("terminalNo"
								+ AppContext.getTerminalCode());
					}
					if (AppContext.validity != null) {
						params.put("expireDate", AppContext.validity);// 有效期
					}
					// IC卡信息

					if ("IC_CARD".equals(AppContext.cardType)) {
						if (AppContext.field55 != null) {
							params.put("ICData", AppContext.field55);
						}
					}

					if (AppContext.kkpinbloctype != null) {
						params.put("posType", AppContext.kkpinbloctype);
						LefuLogger.info("posType" + AppContext.kkpinbloctype);
					}

					//IC卡位数
					if (AppContext.panSerial != null) {

						LefuLogger.info("ICNumber" + AppContext.panSerial);
						// panSerial is left-padded with zeros to three characters, so "1" becomes
						// "001" and "12" becomes "012". Longer values pass unchanged, and a null
						// panSerial still sends ICNumber as an empty string.
						if (AppContext.panSerial.length() == 1) {
							params.put("ICNumber", "00" + AppContext.panSerial);
						} else if (AppContext.panSerial.length() == 2) {
							params.put("ICNumber", "0" + AppContext.panSerial);
						} else {
							params.put("ICNumber", AppContext.panSerial);
						}
					}else{
						params.put("ICNumber", "");
					}

					// 拿到随机数截取后四位
					if (AppContext.getBBPOSuid() != null
							&& AppContext.getCurrDevizeType() == DevizeType.M188) {

						String random = AppContext.randomNumber;

						String sb_random = random.substring(
								random.length() - 4, random.length());

						params.put("misc", random); // 把随机数上传去
						LefuLogger.info("--- misc --- : " + random);

						params.put("uuid", AppContext.getBBPOSuid()
								+ sb_random + "FFFF");
						LefuLogger
								.info("uuid++++  19" + AppContext.getBBPOSuid()
										+ sb_random + "FFFF");
					}

					LefuLogger.info("付款人信息上送--------" + params.keySet());

					// Blocks this worker thread. A business failure comes back inside the parsed
					// bean as resultCode and still travels as PAYER_SUCCESS; only thrown
					// exceptions take the catch paths below.
					String rev = Caller.doPost1(params,AppContext.getLtLoginKey(), "https://app.example/customerapp/transferMoney");
					LefuLogger.info("===rev===" + rev);
				
					PlayerTransferBean result = LefuTMsgParser.parseResponsePlayer(rev);
					
					UIHelper.sendMsgToHandler(handler, PAYER_SUCCESS, result);

				} catch (WSError e) {
					// 通知系统错误
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
				} catch (Exception e) {
					LefuLogger.error("--+---getDataInfo---ERR--" + e);
					// 通知系统错误
					UIHelper.sendMsgToHandler(handler, PAYER_FAIL);
				}

			}

		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns to UIImportCodeActivity and finishes this screen before the default back
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);

			finish();

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		Tools.closeDialog();
		// Pending result messages are dropped so that none is handled after this screen is gone.
		this.handler.removeMessages(PAYER_SUCCESS);
		this.handler.removeMessages(PAYER_FAIL);
		this.handler = null;
		super.onDestroy();
	}

}
