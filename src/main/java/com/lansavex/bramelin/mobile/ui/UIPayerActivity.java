/*
 * Collects a payer's name and ID number for a card transfer, checks them, and then builds the
 * transfer request on a background thread. The request combines the UIMoneyBean passed in the
 * launching intent with card data held in AppContext static fields, and is posted with
 * Caller.doPost1. The parsed PlayerTransferBean, or the error, is sent to the handler on the main
 * thread, which opens a success, failure or exception screen. onCreate must run first because it
 * fills the view fields and the bean that onClick and getDataInfo read. Back, from the header or
 * the key, returns to UIImportCodeActivity.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.PlayerTransferBean;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.RegularUtil;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 代付款人界面
 * 
 * 
 */
@SuppressWarnings("unused")
public class UIPayerActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes for the handler: PAYER_SUCCESS carries a parsed response even when the
	 * transfer itself was refused, while PAYER_FAIL means the request thread threw an exception
	 * other than WSError.
	 */
	protected static final int PAYER_SUCCESS = 0;
    protected static final int PAYER_FAIL = 1;
	private TextView main_head_title;
    private ImageView main_head_back;
    /**
     * Read from the intent extra "bean" in onCreate and read again on the worker thread in
     * getDataInfo.
     */
    private UIMoneyBean bean;
    private EditText et_impoart_name,papers_code;
    private TextView tv_yh_code, turn_money, tv_out_code,papers_type;
    private LinearLayout ly_impart_next;
    /**
     * Set when a request thread starts and cleared by the handler on any message, so repeated taps
     * on the next button start at most one request at a time.
     */
    private boolean isSending = false;
    /**
     * Built during activity construction on the main thread, so handleMessage runs there and can
     * start activities and show toasts; every message first closes the progress dialog and
     * re-enables sending.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            isSending = false;
            switch (msg.what) {
                case PAYER_SUCCESS:
                    PlayerTransferBean resulf = (PlayerTransferBean) msg.obj;

                    // Result code "0" opens the success screen, "1" the failure screen and "2" the
                    // exception screen, the last two with resultMsg as an extra; any other code
                    // opens nothing and the user stays on this form.
                    if (resulf.resultCode .equals("0")) {
                        Intent intent = new Intent(UIPayerActivity.this,UIKKsuccess.class);
                        startActivity(intent);
                    } else if ( resulf.resultCode .equals("1")) {
                        Intent intent = new Intent(UIPayerActivity.this, UIKKfail.class);
                        intent.putExtra("resultMsg",resulf.resultMsg);
                        MeA.i("resulf++++"+ resulf.resultMsg);
                        startActivity(intent);
                    } else if ( resulf.resultCode .equals("2")) {
                        Intent intent = new Intent(UIPayerActivity.this, UIKKExcption.class);
                        intent.putExtra("resultMsg",resulf.resultMsg);
                        MeA.i("resulf++++"+ resulf.resultMsg);
                        startActivity(intent);
                    }

                    break;
                case PAYER_FAIL:
                    MeTools.showToast(UIPayerActivity.this, "请求失败，请稍后重试");
                    break;
                // A WSError with code 1097 goes to UIHelper.commErrProcess; other errors go to
                // MeTools.showCommonErr, and its message is toasted only when that call returns
                // false.
                case MeA.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    if (err != null) {
                        if (err.getErrCode() == 1097) {
                            UIHelper.commErrProcess(UIPayerActivity.this, err);
                        } else {
                            if (!MeTools.showCommonErr(UIPayerActivity.this, err)) {
                                MeTools.showToast(UIPayerActivity.this,
                                        err.getMessage());
                            }
                        }
                    }
                    break;
            }
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activty_payer);
		et_impoart_name = (EditText) findViewById(R.id.et_impoart_name);
		papers_code = (EditText) findViewById(R.id.papers_code);//证件号码
		papers_type = (TextView) findViewById(R.id.papers_type);
		tv_out_code = (TextView) findViewById(R.id.tv_out_code);
		tv_yh_code = (TextView) findViewById(R.id.tv_yh_code);
		turn_money = (TextView) findViewById(R.id.turn_money);
		ly_impart_next = (LinearLayout) findViewById(R.id.ly_impart_next);

		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("付款人信息");
        main_head_back = (ImageView) findViewById(R.id.main_head_back);

		// The bean supplies the receiver card and amount shown here; the amount gets a "元" suffix
		// for display only.
		bean = (UIMoneyBean) getIntent().getSerializableExtra("bean");
		tv_yh_code.setText(bean.getReceiverBankCard());
		tv_out_code.setText(AppContext.debitCardNoForShow);
		turn_money.setText(bean.getAmount()+"元");

        main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		ly_impart_next.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_impart_next:
            // Checks run in order (empty name, empty ID number, ID number rejected by
            // RegularUtil.isIDCard) and the first failure shows a toast and returns before any
            // request; the credential type is sent as shown and is not checked.
            String name = et_impoart_name.getText().toString();
            String code = papers_code.getText().toString();
            if (TextUtils.isEmpty(name)) {
                MeTools.showToast(this, "付款人姓名不能为空");
                MeA.i("持卡人姓名不能为空");
                return;
            }
            if (TextUtils.isEmpty(code)) {
                MeTools.showToast(this, "证件号码不能为空");
                return;
            }
            if (!RegularUtil.isIDCard(code)) {
                MeTools.showToast(this, "您输入的证件号码有误请重新输入");
                return;
            }
            getDataInfo();
            MeA.i("N38下一步进来了 ！");
			break;
		// The header back button does the same as the back key: it opens UIImportCodeActivity and
		// finishes this screen.
		case R.id.main_head_back:
            Intent intent = new Intent(this, UIImportCodeActivity.class);
            startActivity(intent);
            finish();
			break;
		default:
			break;
		}
	}
	

    /**
     * The dialog is shown before the isSending check, so a tap during a running request shows it
     * again without starting a second thread; the pending reply still closes it.
     */
    private void getDataInfo() {
		MeTools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					super.run();
					try {
						Map<String, String> params = new HashMap<String, String>();
                        bean = (UIMoneyBean) getIntent().getSerializableExtra("bean");
                        // drop the trailing unit character, then scale by 100
                        String commissionCharge=bean.getCommissionCharge();
                        // For example "2.50元" becomes "2.50" and then the BigDecimal 250; "0.015元"
                        // becomes 1.5 after the shift and rounds half up to 2.
                        String commissionCharge1=commissionCharge.substring(0,commissionCharge.length()-1);
                        double commission=Double.parseDouble(commissionCharge1);
                        Double commissionDou=commission*100;
                        BigDecimal bgclick = new BigDecimal(commissionCharge1).movePointRight(2)
                                .setScale(0, BigDecimal.ROUND_HALF_UP);

						// The amount goes through MeTools.changerY2F and only the part before the
						// first "." is sent; if that string has no ".", substring throws and the
						// generic catch reports PAYER_FAIL.
						String amount = bean.getAmount();
                        double amount1=Double.parseDouble(amount);
                        String  amountAc1=MeTools.changerY2F(amount1);
                        String amountAc3=amountAc1.substring(0,amountAc1.indexOf("."));
							// Each field below is added only when its source is non-null, so
							// absent values leave the key out of the request rather than sending
							// an empty value.
							if (AppContext.getCustomerNo() != null) {
								params.put("customerNo", AppContext.getCustomerNo());
                                MeA.i("customerNo" + AppContext.getCustomerNo());
                        }
                        if (amountAc1 != null) {
                                params.put("amount", amountAc3);
                                MeA.i("amount" + amountAc3);
                        }
                                if (bgclick.toString() != null) {
                                params.put("commissionCharge", bgclick.toString());
                                MeA.i("commissionCharge" + bgclick.toString());
                            }
                        if (papers_code.getText().toString() != null) {
                                params.put("payerCredentialNo",  papers_code.getText().toString());
                                MeA.i("payerCredentialNo" +  papers_code.getText().toString());
                        }
                        if (papers_type.getText().toString() != null) {
                                params.put("payerCredentialType",  papers_type.getText().toString());
                                MeA.i("payerCredentialType" +  papers_type.getText().toString());
                        }
                        if (et_impoart_name.getText().toString() != null) {
                                params.put("payerName", et_impoart_name.getText().toString());
                                MeA.i("payerName" + et_impoart_name.getText().toString());
                        }
                        if (AppContext.debitCardNoField2 != null) {
                                params.put("payerBankCard", AppContext.debitCardNoField2);
                                MeA.i("payerBankCard=========" + AppContext.debitCardNoField2);
                        }
                        if (AppContext.pinBlock != null) {
                                params.put("payerPassword",AppContext.pinBlock);
                        }

                        if (bean.getReceiverBankCard() != null) {
                                params.put("receiverBankCard", bean.getReceiverBankCard());
                                MeA.i("receiverBankCard" + bean.getReceiverBankCard());
                        }
                        if (bean.getReceiverBankName() != null) {
                                params.put("receiverBankName", bean.getReceiverBankName());
                                MeA.i("receiverBankName" + bean.getReceiverBankName());
                        }
                        if (bean.getReceiverName() != null) {
                                params.put("receiverName", bean.getReceiverName());
                                MeA.i("receiverName" + bean.getReceiverName());
                        }
                        if (AppContext.track2Data != null) {
                                params.put("track2", AppContext.track2Data);
                    }
                    if (AppContext.getTerminalCode() != null) {
                            params.put("terminalNo", AppContext.getTerminalCode());
                                MeA.i("terminalNo" + AppContext.getTerminalCode());
                        }
                        if (AppContext.validity != null) {
                                params.put("expireDate", AppContext.validity);
                                MeA.i("expireDate" + AppContext.validity);
                        }
                        // Chip data from field55 is sent only when the card type is exactly
                        // "IC_CARD".
                        if ("IC_CARD".equals(AppContext.cardType)) {
							if (AppContext.field55 != null) {
                                params.put("ICData", AppContext.field55);
                            }
                        }

                        if (AppContext.kkpinbloctype != null) {
                                params.put("posType", AppContext.kkpinbloctype);
                                MeA.i("posType" + AppContext.kkpinbloctype);
                        }
                        // pad the card sequence number to three digits
                        if (AppContext.panSerial != null) {
                                MeA.i("ICNumber" + AppContext.panSerial);
                                // For example "1" is sent as "001" and "12" as "012", and longer
                                // values are sent unchanged; a null panSerial sends an empty
                                // string, so ICNumber is always present.
                                if (AppContext.panSerial.length() == 1) {
                                    params.put(
                                            "ICNumber",
                                            "00"+AppContext.panSerial);
                                } else if(AppContext.panSerial.length() == 2){
                                        params.put(
                                                "ICNumber",
                                                "0"+AppContext.panSerial);
                                      } else {
                                    params.put(
                                            "ICNumber",
											AppContext.panSerial);
								}
                        } else {
                                params.put("ICNumber", "");
                        }
						// Only for an M188 device with a uid: misc is the whole randomNumber and
						// uuid is the uid plus its last four characters plus "FFFF" (random
						// "12345678" gives uid + "5678FFFF"); a random shorter than four
						// characters makes substring throw, which ends in PAYER_FAIL.
						if (AppContext.getBBPOSuid() != null
								&& AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
							String random = AppContext.randomNumber;
                            String sb_random = random.substring(random.length() - 4,random.length());
                            params.put("misc",random);
                            MeA.i("--- misc --- : " + random);
                            params.put("uuid", AppContext.getBBPOSuid() + sb_random + "FFFF");
                            MeA.i("uuid++++  19" + AppContext.getBBPOSuid() + sb_random + "FFFF");
                        }

                        MeA.i("付款人信息上送--------" + params.keySet());
                        // Posted with the login key; the reply is parsed by parseResponsePlayer
                        // and passed on as PAYER_SUCCESS, whatever its result code.
                        String rev = Caller.doPost1(
                                params,AppContext.getLtLoginKey(),
                                "https://merchant-api.example/customerapp/transferMoney");
                        MeA.i("===rev===" + rev);

                        PlayerTransferBean result =  LefuTMsgParser.parseResponsePlayer(rev);
                        UIHelper.sendMsgToHandler(handler, PAYER_SUCCESS, result);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                    } catch (Exception e) {
                        MeA.e("--+---getDataInfo---ERR--" + e);
                        UIHelper.sendMsgToHandler(handler, PAYER_FAIL);
                    }
                }
            }.start();
        }
    }
    /**
     * The back key opens UIImportCodeActivity and finishes this screen; the event is still passed
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent(this, UIImportCodeActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
		/**
		 * Closes the dialog and drops queued PAYER_SUCCESS and PAYER_FAIL messages so no result
		 * screen opens after this activity is gone.
		 */
		@Override
		protected void onDestroy() {
				MeTools.closeDialog();
				handler.removeMessages(PAYER_SUCCESS);
				handler.removeMessages(PAYER_FAIL);
				handler = null;
				super.onDestroy();
			}
		}
