/*
 * Lets the user top up a mobile number with one of three par values: it first asks the server for
 * the amount actually charged, then submits the recharge. Entering a valid number or changing the
 * radio choice calls getTrueMoney, and its reply sets trueMoney and its label. The confirm button
 * requires a quoted trueMoney that is no larger than the balance passed in the intent; only then
 * does loadData post the recharge. Both requests run on background threads and report to one
 * handler, which opens UIKcSuccessOrFail with the outcome of a recharge. One isSending flag serves
 * both requests, so only one can be in flight at a time.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIKcRechargePhone extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
	private EditText cellPhone;
	private TextView trueMoneyTextview;
	private RadioGroup mRadioGroup;
	
	/**
	 * Spendable balance from the "balance" extra, 0.00 when the extra is absent. With 0.00, any
	 * positive quote fails the balance check.
	 */
	private double balance;
	/**
	 * Quoted pay amount as returned by the server. It is empty while no valid quote exists, which
	 * makes the confirm button refuse.
	 */
	private String trueMoney;
	/**
	 * Par value sent with every quote and recharge. It starts at "50" and is changed only by
	 * onCheckedChanged.
	 */
	private String selsectMoney="50";//30 50 100
	
	private boolean isSending = false;
	private String priceParValue;// 最近一次询价的面值
	private String pricePhone;// 最近一次询价的号码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_recharge_phone);
		balance=getIntent().getDoubleExtra("balance", 0.00d);
		initViews();
	}

	private void initViews(){
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_phone_money));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);//返回
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_recharge_phone_btn).setOnClickListener(this);//确定
		
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);//历史记录
		((TextView) findViewById(R.id.main_head_right_text)).setText(R.string.hqb_head_histoty);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		
        cellPhone=(EditText) findViewById(R.id.kc_cz_phonenum);
		
		trueMoneyTextview=(TextView) findViewById(R.id.kc_recharge_phone_truemoney);
		
		mRadioGroup=(RadioGroup) findViewById(R.id.kc_recharge_radiogroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		cellPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit that leaves a valid mobile number asks for a fresh quote; an invalid
				// number only blanks the label.
				if(MeTools.isMobileNo(cellPhone.getText().toString())){
					getTrueMoney(selsectMoney);
				}else{
					trueMoneyTextview.setText("");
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kc_recharge_phone_btn:
			
			if(TextUtils.isEmpty(cellPhone.getText().toString())){
				MeTools.showToast(this, getString(R.string.kjsk_check_cellphone));
			}else{
				if(!MeTools.isMobileNo(cellPhone.getText().toString())){
					MeTools.showToast(this, getString(R.string.kjsk_check_cellphone_type));
				}else{
					// 实付金额尚未获取成功
					if(TextUtils.isEmpty(trueMoney)){
						MeTools.showToast(this, getString(R.string.kc_gettrue_monty_fail));
						break;
					}
					// Example: with a balance of 40.0 and a quote of "49.80", the
					// insufficient-funds toast is shown and nothing is sent.
					if(balance<Double.parseDouble(trueMoney)){
						MeTools.showToast(this, getString(R.string.kjsk_check_money_err));
						break;
					}	
					loadData();
					
				}
			}
			break;
		case R.id.main_head_right_text:
			// The header's right text opens the phone top-up history list.
			Intent intent=new Intent(this, UIKcPhoneRecorder.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {//30 50 100
		case R.id.kc_recharge_30:
			selsectMoney="30";
			break;
		case R.id.kc_recharge_50:
			selsectMoney="50";
			break;
		case R.id.kc_recharge_100:
			selsectMoney="100";
			break;

		default:
			break;
		}
		// Clearing the old quote first means confirm refuses until the quote for the new par value
		// arrives.
		trueMoney="";
		getTrueMoney(selsectMoney);
	}
	
	/**
	 * Distinct message codes let one handler tell recharge replies from quote replies.
	 */
	private static final int LOAD_SUCCESS=0x6001;
	private static final int LOAD_FAIL=0x6002;
	private static final int GET_TRUE_SUCCESS=0x6003;
	private static final int GET_TRUE_FAIL=0x6004;
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Every reply closes the progress dialog and frees isSending before branching, which
			// lets a re-quote below start at once.
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case LOAD_SUCCESS:
			{
				ResponseKcBean customerVO = (ResponseKcBean) msg.obj;
				// Result code "0" is success and raises AppContext.KCisNeedLoad. Either way the
				// result screen is opened and this screen finishes.
				if("0".equals(customerVO.resultCode)){
					AppContext.KCisNeedLoad=true;
					Intent intent = new Intent(UIKcRechargePhone.this, UIKcSuccessOrFail.class);
					intent.putExtra("state", "succ");
					startActivity(intent);
					finish();
					break;
				}
				Intent intent = new Intent(UIKcRechargePhone.this, UIKcSuccessOrFail.class);
				intent.putExtra("state", "fail");
				intent.putExtra("errMsg", customerVO.resultMsg);
				startActivity(intent);
				finish();
				break;
			}
			case LOAD_FAIL:
				// LOAD_FAIL covers any exception in the recharge thread, including a failure to
				// parse the reply.
				MeTools.showToast(UIKcRechargePhone.this, getString(R.string.recharge_status_03)+"E0");
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError)msg.obj;
				if(err!=null ){
					if (err.getErrCode() == 1104) {
						UIHelper.commErrProcess(UIKcRechargePhone.this, err);
						return;
					}
					if (!MeTools.showCommonErr(UIKcRechargePhone.this, err)) {
						MeTools.showToast(UIKcRechargePhone.this, err.getMessage());
					}
				}
				break;
			case GET_TRUE_SUCCESS:
				ResponseKcBean bean=(ResponseKcBean) msg.obj;
				// A quote is used only if its par value and number still match the screen. If
				// either changed while it was in flight, any newer getTrueMoney call was dropped
				// by isSending, so a fresh quote is requested here.
				if(!selsectMoney.equals(priceParValue) || !cellPhone.getText().toString().equals(pricePhone)){
					trueMoney="";
					getTrueMoney(selsectMoney);
					break;
				}
				if("0".equals(bean.resultCode)){
					trueMoney=bean.resultValue;
					trueMoneyTextview.setText(trueMoney);
				}else{
					trueMoney="";
					MeTools.showToast(UIKcRechargePhone.this, ""+bean.resultMsg);
				}
				break;
			case GET_TRUE_FAIL:
				trueMoney="";
				MeTools.showToast(UIKcRechargePhone.this, getString(R.string.please_recharge_amount)+" 或 "+getString(R.string.kc_gettrue_monty_fail));
				break;
			default:
				break;
			}
		}	
	};

	/**
	 * Without a network only a toast is shown and nothing is sent.
	 */
	private void loadData() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.network_not_connected));
		} else {
		
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						// Any exception from the request or from parsing becomes LOAD_FAIL.
						try {
							Map<String,String>params=new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("phone",cellPhone.getText().toString());
							params.put("parValue", selsectMoney);
							String rev=Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.merchant.example/customerapp/vas/recharge");
							ResponseKcBean result=LefuTMsgParser.parseResponseKcBean(rev);
							UIHelper.sendMsgToHandler(handler, LOAD_SUCCESS,result);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, LOAD_FAIL); // 请求错误
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * msg is the par value to quote; the number is read from the input field.
	 */
	private void getTrueMoney(final String msg){
		// 号码不是有效手机号时不询价
		if(!MeTools.isMobileNo(cellPhone.getText().toString())){
			return;
		}
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.network_not_connected));
		} else {	
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				// Recorded before the thread starts so that GET_TRUE_SUCCESS can compare the reply
				// with the current input. The thread sends pricePhone rather than reading the
				// field again.
				priceParValue = msg;
				pricePhone = cellPhone.getText().toString();
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String,String> params=new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("phone", pricePhone);
							params.put("parValue", msg);
						    String rev=Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.merchant.example/customerapp/vas/getprice");
						    ResponseKcBean result=LefuTMsgParser.parseResponseKcBean(rev);
						    UIHelper.sendMsgToHandler(handler, GET_TRUE_SUCCESS,result);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, GET_TRUE_FAIL); // 请求错误
						}
					}
				}.start();
			}
		}
		
		
	}

}
