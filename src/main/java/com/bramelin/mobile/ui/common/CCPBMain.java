/*
 * Shows the bound credit cards and lets the user add one, delete one, open its repayment history
 * or start a repayment. onResume posts a list request with the terminal and customer numbers. A
 * successful reply redraws one row per card and writes the list to a cache file. Each row's
 * buttons carry a "cardNo,bankName" tag, and onClick copies it into AppContext.creditCardNoField48
 * and AppContext.bankName before acting; the delete request and the card-info lookup read the card
 * from there. A confirmed delete posts a delete request and reloads the list on success, while
 * repayment posts a card-info lookup whose result code picks the next screen.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.CreditCardBean;
import com.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.CardInfo;
import com.bramelin.okhttp.responseBean.QureyCreditCard;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 信用卡卡号保存列表(包括添加,删除和查询)
 */
public class CCPBMain extends Activity implements View.OnClickListener{
	private RelativeLayout addCard;
	protected static final int DELETE_CARD = 2;
	private static final int GET_CARD = 0;
	private RelativeLayout payBackHistory;
	private RelativeLayout payBackNow;
	private RelativeLayout delCard;
	private ImageView backBtn;
	private List<CreditCardBean> creditCardBeanList;
	List<QureyCreditCard.CreditCard> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_consume_layout2);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_xykhk_title));
		addCard = (RelativeLayout) findViewById(R.id.addcard_rl);
		payBackNow = (RelativeLayout) findViewById(R.id.ccp_record_rl);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backBtn = (ImageView) findViewById(R.id.main_head_back);

		backBtn.setOnClickListener(this);
		addCard.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		// Requests the list on every resume, not only once in onCreate, so coming back from a
		// screen started here redraws the rows from a fresh reply.
		sendQuerycard();
		// On the N38 device type the check dialog is enabled only while this screen is in front;
		// onPause turns it off again.
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(true, this);
		}
		super.onResume();
	}
	/**
	 * Clears the container first, so each reply replaces the rows instead of appending to them,
	 * and an empty list leaves it blank. The three row fields end up pointing at the last row's
	 * views, so on click the card is taken from the tag, not from these fields.
	 */
	private void initView(List<QureyCreditCard.CreditCard> creditCardBeanList) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final LinearLayout lin = (LinearLayout) findViewById(R.id.ccpoperate_ll);
		lin.removeAllViews();
		for (QureyCreditCard.CreditCard CreditCardBean : creditCardBeanList) {
			View view = inflater.inflate(R.layout.ccpoperate, null);
			payBackHistory = (RelativeLayout) view
					.findViewById(R.id.ccphistory_rl);
			delCard = (RelativeLayout) view.findViewById(R.id.deletecard_rl);
			payBackNow = (RelativeLayout) view.findViewById(R.id.ccp_record_rl);
			((TextView) view.findViewById(R.id.bank_name))
					.setText(CreditCardBean.bankName);
			((TextView) view.findViewById(R.id.ccp_no_tv))
					.setText(Tools.hideCardNo(CreditCardBean.cardNo));
			// All three buttons of a row share one tag: card 1234 at bank X gives "1234,X", which
			// onClick splits back into [1234, X].
			payBackHistory.setTag(CreditCardBean.cardNo + ","
					+ CreditCardBean.bankName);
			delCard.setTag(CreditCardBean.cardNo + ","
					+ CreditCardBean.bankName);
			payBackNow.setTag(CreditCardBean.cardNo + ","
					+ CreditCardBean.bankName);

			payBackHistory.setOnClickListener(this);
			delCard.setOnClickListener(this);
			payBackNow.setOnClickListener(this);

			lin.addView(view);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and still passes the key on to the superclass.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		// Only row buttons are tagged, so the add button and back arrow leave the shared card
		// fields as they were. Limit -1 keeps an empty trailing bank name, so index 1 exists
		// whenever the tag holds a comma.
		if(v.getTag() != null){
			String[] tagString = ((String)v.getTag()).split(",", -1);
			AppContext.creditCardNoField48 = tagString[0];
			AppContext.bankName = tagString[1];
		}
		switch (v.getId()) {
		case R.id.addcard_rl:
			startActivity(new Intent(this,CCPBAddOneCard.class));
			break;
		case R.id.ccp_record_rl:
			 nowPayBack();
			break;
		case R.id.ccphistory_rl:
			startActivity(new Intent(this,CCRHistory.class));
			break;
		case R.id.deletecard_rl:
			 // Deletion runs only after OK, and it reads the card back from
			 // AppContext.creditCardNoField48, which was just set from this row's tag.
			 new AlertDialog.Builder(this).setTitle(R.string.sure_delete)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							DeleCreditCardData(AppContext.creditCardNoField48);
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}})
					.create().show();
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}

    }
	

	/**
	 * Looks up the tapped card with business type "0" when the network is available; otherwise it
	 * only shows a toast.
	 */
	private void nowPayBack() {
		if (Tools.isNetAvail(this)) {
			completeInfoOfBank("0", AppContext.creditCardNoField48);
		} else {
			Tools.showToast(this, getString(R.string.network_not_connected));
		}
	}
	public void completeInfoOfBank(String businessType, String bankCardNo){
		// An empty type or card number closes any progress dialog and shows a failure toast
		// without sending a request.
		if(TextUtils.isEmpty(businessType) || TextUtils.isEmpty(bankCardNo)){
			Tools.closeDialog();
			Tools.showToast(this, "获取数据失败");
			return;
		}
		String url = "https://v.cardpay.example/mes/bankcard/bankCardInfo";
		 OkHttpUtils
         .post()
         .url(url)
         .addParams("businessType", businessType)
         .addParams("bankCardNo", bankCardNo)
         .build()
			 .execute(new GenericsCallback<CardInfo>(new JsonGenericsSerializator()) {

				 // Every failure clears the shared card and bank name. A timeout gets the timeout
				 // toast; any other error gets the card-error text with E1 appended.
				 @Override
				 public void onError(Call call, Exception e, int id) {
					 Tools.closeDialog();
					 if(e instanceof TimeOutException){
						 AppContext.creditCardNoField48 = "";
						 AppContext.bankName = "";
						 Tools.toastNetTimeOut(CCPBMain.this);
					 }else {
						 AppContext.creditCardNoField48 = "";
						 AppContext.bankName = "";
						 Tools.showToast(CCPBMain.this,getString(R.string.get_card_error) + "E1");
					 }
					 System.out.println(e.toString());

				 }

				 @Override
				 public void onResponse(CardInfo response, int id) {
					 Tools.closeDialog();
					 // The reply is handled as a business result only when both errCode and errMsg
					 // are empty; otherwise errMsg, or a generic message, is shown.
					 if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
						 if(!TextUtils.isEmpty(response.success)
								 && response.success.equals("true")) {

							 ResponseCardInfoBean responseCardInfoBean = new ResponseCardInfoBean();
							 // busData must hold at least three '|'-separated fields:
							 // "Y|0105|SomeBank" gives result Y, bank number 0105 and bank name
							 // SomeBank.
							 String[] result = response.busData.split("\\|");

							 responseCardInfoBean.result = result[0];
							 responseCardInfoBean.bankNo = result[1];
							 responseCardInfoBean.bankName = result[2];
							 // Y and YB both open the amount screen with the bank name from the
							 // reply and differ only in AppContext.isBigBankCCPB. D asks for a
							 // card swipe, any other code means the bank is unsupported, and both
							 // of those clear the shared card.
							 if ("Y".equals(responseCardInfoBean.result)) {
								 // 直接跳到金额输入
								 AppContext.isBigBankCCPB = false;
								 AppContext.bankName = responseCardInfoBean.bankName;
								 startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
							 } else if ("YB".equals(responseCardInfoBean.result)) {
								 // 直接跳到金额输入,大额度归属还款方式
								 AppContext.isBigBankCCPB = true;
								 AppContext.bankName = responseCardInfoBean.bankName;
								 startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
							 } else if ("D".equals(responseCardInfoBean.result)) {
										 AppContext.creditCardNoField48 = "";
										 AppContext.bankName = "";
										 Tools.showToast(CCPBMain.this, getString(R.string.please_swip_creditcard));
							 } else {
								 AppContext.creditCardNoField48 = "";
								 AppContext.bankName = "";
								 Tools.showToast(CCPBMain.this, getString(R.string.not_support_bank));
							 }
						 }else{
							 // When success is not "true", the shared card is cleared and the
							 // server's reason is shown, or an empty string if the reply has none.
							 AppContext.creditCardNoField48 = "";
							 AppContext.bankName = "";
							 String reason = "";
							 if(!TextUtils.isEmpty(response.reason))
							 reason = response.reason;
							 Tools.showToast(CCPBMain.this, reason);
						 }
					 } else {
						 String s = "";
						 if (!TextUtils.isEmpty(response.errMsg))
							 s = response.errMsg;
						 else
							 s = "系统异常!";
						 Toast.makeText(CCPBMain.this, s, Toast.LENGTH_LONG).show();
					 }

				 }
			 });
	}
	
	/**
	 * Closes the progress dialog for any message; DELETE_CARD reloads the card list.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case GET_CARD:
				
				break;
			case DELETE_CARD:
				sendQuerycard();
				break;

			default:
				break;
			}
		}
		
	};
	
	
	
	/**
	 * 删除查询的信用卡数据
	 */
	protected void DeleCreditCardData(String creditNo) {
		// Needs the customer number, the card number and the terminal code, and stops with a toast
		// if any is empty. The terminal code goes as posCati and the card as pan.
		if(TextUtils.isEmpty(AppContext.getCustomerNo()) || TextUtils.isEmpty(creditNo) || TextUtils.isEmpty(AppContext.getTerminalCode())){
			Tools.showToast(this, "获取数据失败");
			return;
		}
		try {
			String url = "https://v.cardpay.example/mes/cardbind/delete";
            OkHttpUtils
                    .post()
                    .url(url)
                    .addParams("posCati", AppContext.getTerminalCode())
                    .addParams("customerNo", AppContext.getCustomerNo())
                    .addParams("pan", creditNo)
                    .build()
                    .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {


						@Override
						public void onError(Call call, Exception e, int id) {
							// A failed delete shows the exception text and logs it; the list is
							// not reloaded.
							if(!TextUtils.isEmpty(e.toString()))
								Tools.showToast(CCPBMain.this, e.toString());
							AppLog.e("StateInfo,failed:", e);

						}

						@Override
						public void onResponse(BaseResponseBean response, int id) {
							AppLog.i("删除信用卡记录"+"--"+response);
							if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
								// On success the whole list is requested again instead of removing
								// the row locally, so the rows match the server.
								if (response.success.trim().equals("true")) {
										sendQuerycard();

								} else {
									if(!TextUtils.isEmpty(response.reason)){
										Tools.showToast(CCPBMain.this, response.reason);
									}else{
										Tools.showToast(CCPBMain.this, "删除失败");
									}
									AppLog.e("StateInfo,failed:");
								}
							} else {
								String s = "";
								if (!TextUtils.isEmpty(response.errMsg))
									s = response.errMsg;
								else
									s = "系统异常!";
								Toast.makeText(CCPBMain.this, s, Toast.LENGTH_LONG).show();
							}

						}
					});
		} catch (Exception e) {
			AppLog.e("delete--error-"+e);
		}
		
	}


	private void sendQuerycard() {
		// Uses the same identity check as delete; without a customer number or terminal code no
		// request is sent.
		if(TextUtils.isEmpty(AppContext.getCustomerNo()) || TextUtils.isEmpty(AppContext.getTerminalCode())){
			Tools.showToast(this, "获取数据失败");
			return;
		}
		try {
			String url = "https://v.cardpay.example/mes/cardbind/list";

			OkHttpUtils
					.post()
					.url(url)
					.addParams("posCati", AppContext.getTerminalCode())
					.addParams("customerNo", AppContext.getCustomerNo())
					.build()
					.execute(new GenericsCallback<QureyCreditCard>(new JsonGenericsSerializator()) {

						@Override
						public void onError(Call call, Exception e, int id) {
							if(!TextUtils.isEmpty(e.toString()))
								Tools.showToast(CCPBMain.this, e.toString());
							AppLog.e("获取绑定信用卡,failed:", e);
						}
						@Override
						public void onResponse(QureyCreditCard response, int id) {
							// Logs the number of cards, counting a missing list as 0.
							AppLog.i("获取绑定信用卡"+"--"+(response.data == null ? 0 : response.data.size()));
							if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
								if (response.success.trim().equals("true")) {
									// A missing list becomes an empty one, so initView clears
									// every row and the cache holds an empty list.
									data = response.data != null ? response.data : new ArrayList<QureyCreditCard.CreditCard>();
									initView(data);
									// Cached after the rows are drawn, under a file name built
									// from the current operator code.
									Tools.writeFile(CCPBMain.this, AppContext.getOperatorCode() + "bindcc", data);
								} else {
									if(!TextUtils.isEmpty(response.reason)){
										Tools.showToast(CCPBMain.this, response.reason);
									}else{
										Tools.showToast(CCPBMain.this, "获取数据失败");
									}
									AppLog.e("StateInfo,failed:");
								}
							} else {
								String s = "";
								if (!TextUtils.isEmpty(response.errMsg))
									s = response.errMsg;
								else
									s = "系统异常!";
								Toast.makeText(CCPBMain.this, s, Toast.LENGTH_LONG).show();
							}
						}
					});
		} catch (Exception e) {
			AppLog.e("list--error-"+e);
		}
	}
	@Override
	protected void onPause() {
		// Closes any progress dialog left open and turns the N38 check dialog off, which pairs
		// with onResume.
		Tools.closeDialog();
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(false, this);
		}
		super.onPause();
	}
}
