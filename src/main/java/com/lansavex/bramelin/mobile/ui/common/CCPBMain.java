/*
 * Shows the user's bound credit cards for repayment and routes taps to add a card, delete a card,
 * view repayment history or repay now. onResume calls sendQuerycard, which posts the customer and
 * terminal codes. On success it rebuilds one row per card through initView and writes the list to
 * a cache named after the operator. Each row's three buttons carry a "cardNo,bankName" tag, and
 * onClick copies it into AppContext.creditCardNoField48 and AppContext.bankName before
 * dispatching, so the delete call, the card-info check and later screens all read the chosen card
 * from that shared state. Repay-now asks the server about the card's bank and opens the amount
 * screen only for results "Y" and "YB"; other outcomes clear the shared card fields.
 */
package com.lansavex.bramelin.mobile.ui.common;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.mobile.client.bean.ishua.CreditCardBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.BaseResponseBean;
import com.lansavex.bramelin.okhttp.responseBean.CardInfo;
import com.lansavex.bramelin.okhttp.responseBean.QureyCreditCard;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

//刷卡还款主页
public class CCPBMain extends Activity implements View.OnClickListener {

	private ImageView backBtn;
	private RelativeLayout addCard;
	private RelativeLayout payBackNow;
	private RelativeLayout payBackHistory;
	private RelativeLayout delCard;

	// 本地缓存获得的已绑定的银行卡的相关信息的集合
	private List<CreditCardBean> creditCardBeanList;

	private static final int GET_CARD = 0;
	protected static final int DELETE_CARD = 2;
	/**
	 * Last list loaded by sendQuerycard; it becomes an empty list rather than null when the server
	 * sends no data.
	 */
	List<QureyCreditCard.CreditCard> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) { //oncreate方法执行在resume方法之前
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_consume_layout2);
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.tool_xykhk_title)); //xykhk 信用卡还款
        
		addCard = (RelativeLayout) findViewById(R.id.addcard_rl);//添加银行卡 按钮
		// This lookup hits the page layout; initView reassigns the field once per card row, so
		// after a load it refers to the last row's button.
		payBackNow = (RelativeLayout) findViewById(R.id.ccp_record_rl);//立即太刷 按钮
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);//设置隐藏了的 回退按钮 为可见状态
		backBtn = (ImageView) findViewById(R.id.main_head_back);
		backBtn.setOnClickListener(this);
		addCard.setOnClickListener(this);//点击事件
	}
	
	@Override
	protected void onResume() {
		// The list is fetched again on every resume, so returning from the add-card screen or
		// after a delete shows the current bindings.
		sendQuerycard();
		// 仅在 N38 设备上，进入信用卡还款时设置密钥检测开关
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			// Turned on here and off again in onPause, so the key check is active only while this
			// screen is in front on N38 devices.
			AppContext.isMeEnableCheckDialog(true, this);
		}
		super.onResume();
	}
	

	// 初始化view视图
	private void initView(
			List<QureyCreditCard.CreditCard> creditCardBeanList) {
		LayoutInflater inflater = LayoutInflater.from(CCPBMain.this);
		LinearLayout lin = (LinearLayout) this.findViewById(R.id.ccpoperate_ll);
		// Clearing first makes each reload replace the rows instead of adding to them; an empty
		// list leaves the container empty.
		lin.removeAllViews();
		for (QureyCreditCard.CreditCard CreditCardBean : creditCardBeanList) {
			LinearLayout view = (LinearLayout) inflater.inflate(
					R.layout.me_ccpoperate, null);
			payBackHistory = (RelativeLayout) view
					.findViewById(R.id.ccphistory_rl);
			delCard = (RelativeLayout) view.findViewById(R.id.deletecard_rl);
			payBackNow = (RelativeLayout) view.findViewById(R.id.ccp_record_rl);

			((TextView) view
					.findViewById(R.id.bank_name))
					.setText(CreditCardBean.bankName);
			((TextView) view
					.findViewById(R.id.ccp_no_tv))
					.setText(MeTools.hideCardNo(CreditCardBean.cardNo));

			// All three buttons of a row get the same tag; onClick splits it at the comma, e.g.
			// "6222001,BankA" gives card "6222001" and bank "BankA".
			payBackHistory.setTag(CreditCardBean.cardNo + "," + CreditCardBean.bankName);
			delCard.setTag(CreditCardBean.cardNo + "," + CreditCardBean.bankName);
			payBackNow.setTag(CreditCardBean.cardNo + "," + CreditCardBean.bankName);

			payBackHistory.setOnClickListener(this);
			delCard.setOnClickListener(this);
			payBackNow.setOnClickListener(this);
			lin.addView(view);
		}
	}

	/**
	 * Closes the wait dialog for any message; a DELETE_CARD message reloads the card list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			MeTools.closeDialog(); //关闭dialog ,dialog 是用来显示等待框的！
			switch (msg.what) {
			case DELETE_CARD:
				sendQuerycard(); //相当于刷新了
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and super still gets the key event.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Only the row buttons carry a tag, so tapping add-card or back leaves the shared card
		// fields as they were.
		if (null != v.getTag()) { //拿到你点击的信用卡卡号等信息，然后存储到全局变量中
			// Limit -1 keeps trailing empty parts, so a tag like "6222001," still yields two
			// elements and the bank name becomes "".
			String [] tagString = ((String)v.getTag()).split(",", -1);
			AppContext.creditCardNoField48 = tagString[0];
			AppContext.bankName = tagString[1];
		}
		switch (v.getId()) {
		case R.id.addcard_rl://点击添加银行卡
			startActivity(new Intent(CCPBMain.this, CCPBAddOneCard.class));//绑定信用卡
			break;
		case R.id.ccp_record_rl://立即太刷，
			nowPayBack();
			break;
		case R.id.ccphistory_rl://还款历史
			startActivity(new Intent(CCPBMain.this, CCRHistory.class));
			break;
		case R.id.deletecard_rl://删除银行卡
			// Deletion asks for confirmation first; OK passes the card number that the tag step
			// above just stored.
			new AlertDialog.Builder(this)
					.setTitle(R.string.sure_delete)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									DeleCreditCardData(AppContext.creditCardNoField48);
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
			break;
		case R.id.main_head_back://回退
			finish();
			break;
		}
	}

	// 刷卡还款事件
	private void nowPayBack() {

		// No request is sent without a network; only a toast is shown.
		if (MeTools.isNetAvail(CCPBMain.this)) { //判断是否有网络
			// Business type "0" is sent with the selected card number.
			completeInfoOfBank("0", AppContext.creditCardNoField48);
		} else {
			MeTools.showToast(CCPBMain.this, getString(R.string.network_not_connected)); //提示无网络
		}
	}
	//查询卡信息
	public void completeInfoOfBank(String businessType,String bankCardNo){
		// An empty card number, for instance after a failed check cleared it, stops here with a
		// toast and no request.
		if(TextUtils.isEmpty(businessType) || TextUtils.isEmpty(bankCardNo)){
			MeTools.closeDialog();
			MeTools.showToast(CCPBMain.this, "获取数据失败");
			return;
		}else{
	    String url = "https://pay.example/mes/bankcard/bankCardInfo";
	    OkHttpUtils.post().url(url)
	    .addParams("businessType", businessType)
	    .addParams("bankCardNo", bankCardNo)
	    .build()
	    .execute(new GenericsCallback<CardInfo>(new JsonGenericsSerializator()) {

			@Override
			public void onError(Call call, Exception e, int id) {
				MeTools.closeDialog();
				// Both error paths clear the selected card, so no later screen uses it; a timeout
				// gets its own toast, and other errors show the card error text with "E1"
				// appended.
				if (e instanceof TimeOutException) {
					AppContext.creditCardNoField48 = "";
					AppContext.bankName = "";
					MeTools.toastNetTimeOut(CCPBMain.this);
				} else {
					AppContext.creditCardNoField48 = "";
					AppContext.bankName = "";
					MeTools.showToast(CCPBMain.this, getString(R.string.get_card_error) + "E1");
				}
				System.out.println(e.toString());
			}

			@Override
			public void onResponse(CardInfo response, int id) {
				MeTools.closeDialog();
				// A reply counts as handled only when errCode and errMsg are both empty; then
				// success must be exactly "true".
				if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
					if(!TextUtils.isEmpty(response.success) && response.success.equals("true")){
						ResponseCardInfoBean responseCardInfoBean = new ResponseCardInfoBean();
						// busData 格式：结果|银行编号|银行名称
						String[] result=response.busData.split("\\|");
						responseCardInfoBean.result = result[0];					
						responseCardInfoBean.bankNo = result[1];
						responseCardInfoBean.bankName = result[2];
						// "Y" opens the amount screen as a normal bank, "YB" does the same with
						// the big-bank flag set, "D" asks the user to swipe a credit card, and any
						// other result reports the bank as unsupported; every branch that does not
						// open a screen clears the shared card.
						if ("Y".equals(responseCardInfoBean.result)) {
							AppContext.isBigBankCCPB = false;
							AppContext.bankName = responseCardInfoBean.bankName;
							startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
						} else if ("YB".equals(responseCardInfoBean.result)) {//YB：大小额银行卡
							AppContext.isBigBankCCPB = true;
							AppContext.bankName = responseCardInfoBean.bankName;
							startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
						} else if ("D".equals(responseCardInfoBean.result)) {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCPBMain.this, getString(R.string.please_swip_creditcard));
						} else {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCPBMain.this, getString(R.string.not_support_bank));
						}
					} else{
						// Server said not successful: the selection is cleared and the server's
						// reason is shown, or an empty toast if none was given.
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						String reason="";
						if (!TextUtils.isEmpty(response.reason)){
							reason = response.reason;
						}
						MeTools.showToast(CCPBMain.this, reason);
					}
				}else{
				// With an error code or message present, errMsg is shown if set, otherwise a
				// generic system-error text.
				String s = (!TextUtils.isEmpty(response.errMsg))?response.errMsg:"系统异常!";
				Toast.makeText(CCPBMain.this,s,Toast.LENGTH_LONG).show();
				}

			}
	    });
	    }
	}

	// 删除信用卡事件--okhttp
	protected void DeleCreditCardData(final String creditNo) {
		// Deleting needs the customer number, the card number and the terminal code; if any is
		// empty, a toast is shown and nothing is sent.
		if (TextUtils.isEmpty(AppContext.getCustomerNo()) || TextUtils.isEmpty(creditNo) || TextUtils.isEmpty(AppContext.getTerminalCode())) {
			MeTools.showToast(CCPBMain.this, "获取数据失败");
			return;
		}
		try {
		    String url = "https://pay.example/mes/cardbind/delete";
		    OkHttpUtils.post().url(url)
		    .addParams("posCati", AppContext.getTerminalCode())
		    .addParams("customerNo", AppContext.getCustomerNo())
		    .addParams("pan", creditNo)
		    .build()
		    .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {

				@Override
				public void onError(Call call, Exception e, int id) { 
					// The exception text is shown directly to the user and logged.
					if (!TextUtils.isEmpty(e.toString())) {
						MeTools.showToast(CCPBMain.this, e.toString());
					}
					AppResultCodes.e("StateInfo,failed:", e);
				}

				@Override
				public void onResponse(BaseResponseBean response, int id) {
					AppResultCodes.i("删除信用卡记录--"+response);
					if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
						// success is trimmed before comparing; on "true" the list is fetched
						// again, so the deleted card's row disappears.
						if (response.success.trim().equals("true")) {
							sendQuerycard();
						} else {
							if(!TextUtils.isEmpty(response.reason)){
								MeTools.showToast(CCPBMain.this, response.reason);
							}else{
								MeTools.showToast(CCPBMain.this, "删除失败");
							}
							AppResultCodes.e("StateInfo,failed:");
						}
					}else{
						String s = (!TextUtils.isEmpty(response.errMsg))?response.errMsg:"系统异常!";
						Toast.makeText(CCPBMain.this,s,Toast.LENGTH_LONG).show();
					}
				}
		    });
		} catch (Exception e) {
			AppResultCodes.e("delete--error-"+e);
		}
	}

	// 获取界面显示列表的信息 okhttp
	private void sendQuerycard() {
		// Listing needs both the customer number and the terminal code; otherwise only a failure
		// toast is shown.
		if(!TextUtils.isEmpty(AppContext.getCustomerNo())&&!TextUtils.isEmpty(AppContext.getTerminalCode())){
		try {
		    String url = "https://pay.example/mes/cardbind/list";
		    OkHttpUtils.post().url(url)
		    .addParams("posCati", AppContext.getTerminalCode())
		    .addParams("customerNo", AppContext.getCustomerNo())
		    .build()
		    .execute(new GenericsCallback<QureyCreditCard>(new JsonGenericsSerializator()) {

				@Override
				public void onError(Call call, Exception e, int id) { 
					if (!TextUtils.isEmpty(e.toString())) {
						MeTools.showToast(CCPBMain.this, e.toString());
					}
					AppResultCodes.e("获取绑定信用卡,failed:", e);
				}

				@Override
				public void onResponse(QureyCreditCard response, int id) {
					AppResultCodes.i("获取绑定信用卡--"+(response.data == null ? 0 : response.data.size()));
					if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
						if (response.success.trim().equals("true")) {
							// Mapping null data to an empty list lets initView clear the rows and
							// keeps the cached value non-null.
							data = response.data != null ? response.data : new ArrayList<QureyCreditCard.CreditCard>();
							// The list is shown first and then written to the current operator's
							// cache, so the cache only ever holds a list that loaded successfully.
							initView(data);
							MeTools.writeFile(CCPBMain.this, AppContext.getOperatorCode() + "bindcc", data);
						} else {
							if(!TextUtils.isEmpty(response.reason)){
								MeTools.showToast(CCPBMain.this, response.reason);
							}else{
								MeTools.showToast(CCPBMain.this, "获取数据失败");
							}
							AppResultCodes.e( "StateInfo,failed:");
						}
					}else{
						String s = (!TextUtils.isEmpty(response.errMsg))?response.errMsg:"系统异常!";
						Toast.makeText(CCPBMain.this,s,Toast.LENGTH_LONG).show();
					}
				}
		    });
		    
		} catch (Exception e) {
			AppResultCodes.e("list--error-"+e);
		}
		}else{
			MeTools.showToast(CCPBMain.this, "获取数据失败");
			return;
		}
	}
	@Override
	protected void onPause() {
		// Closes any wait dialog still open and undoes the N38 key-check switch set in onResume.
		MeTools.closeDialog();
		// 仅在 N38 设备上，离开信用卡还款时设置密钥检测开关
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(false, this);
		}
		super.onPause();
	}

}
