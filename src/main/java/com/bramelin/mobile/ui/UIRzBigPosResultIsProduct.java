/*
 * Shows the result screen after big-POS authentication, with the product, the available limit,
 * per-card amounts and the supported banks. onCreate calls AppManager.closeT0, binds the views and
 * reads the "tip" and "successType" extras, then getProductData fetches the customer's base
 * information on a worker thread. The worker posts the parsed CreditRzFirstData, or a WSError, to
 * mHandler, which closes the dialog and calls processData. successType is shared state: it decides
 * which card rows processData shows and where the continue button leads.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.RzLimitAdapter;
import com.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRzBigPosResultIsProduct extends Activity implements View.OnClickListener {
	
	private ExpandableListView el_list;
	private TextView tv_product_name,tv_pro_name,tv_current_limit;
	private TextView tv_ic_card,tv_magnetic_card;
	private LinearLayout ll_ic_card,ll_magnetic_card;
	private String[][] generals;
	/**
	 * Expected values are "0" or "1". Any other value, including null from a missing extra, leaves
	 * the card rows as laid out and makes the continue button do nothing.
	 */
	private String successType;
	/**
	 * Set before the worker starts and cleared on each worker outcome, so only one fetch runs at a
	 * time.
	 */
	private boolean isRzing=false;
	private String[] generalsTypes = new String[1];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_limit_success_no_product);
		// closeT0 is called before the views are bound and before the fetch starts.
		AppManager.getInstance().closeT0();
		initView();
		getProductData();
	}
	
	
	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
		
		tv_product_name=(TextView) findViewById(R.id.tv_product_name);
		tv_pro_name=(TextView) findViewById(R.id.tv_pro_name);
		tv_current_limit=(TextView) findViewById(R.id.tv_current_limit);
		tv_magnetic_card=(TextView) findViewById(R.id.tv_magnetic_card);
		ll_magnetic_card=(LinearLayout) findViewById(R.id.ll_magnetic_card);
		tv_ic_card=(TextView) findViewById(R.id.tv_ic_card);
		ll_ic_card=(LinearLayout) findViewById(R.id.ll_ic_card);

		generalsTypes[0] = getResources().getString(
				R.string.xinyong_card_rz_support_bank);
		el_list = (ExpandableListView) findViewById(R.id.el_list);
		el_list.setGroupIndicator(null);
		

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_jxsk).setOnClickListener(this);

		Intent intent=getIntent();
		String tip= intent.getStringExtra("tip");
		// The tip replaces the layout's text only when the extra is present and non-empty.
		if(!TextUtils.isEmpty(tip)){
			tv_tip.setText(tip);
		}
		successType=intent.getStringExtra("successType");
		
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_jxsk:
        	 // "0" leads to UIRzSwipCardOne and "1" leads to UIRzBigPosInfoActivity, each with
        	 // posType "BIG". Any other successType leaves the click without effect.
        	 if (TextUtils.equals(successType, "0")) {
        		intent=new Intent(this,UIRzSwipCardOne.class);
        		intent.putExtra("posType", "BIG");
     			startActivity(intent);
     		} else if (TextUtils.equals(successType, "1")) {
     			intent=new Intent(this,UIRzBigPosInfoActivity.class);
     			intent.putExtra("posType", "BIG");
     			startActivity(intent);
     		}
             break;
		default:
			break;
		}
		
	}
	
	private void getProductData() {
			
			// The order matters: customer number first, then network, then the in-flight flag.
			// Each early return happens before the dialog is shown.
			if(!checkParam())
				return;
			if(!Tools.isNetAvail(this)){
				Tools.showToastLong(this, getString(R.string.no_net_conn));
				return;
			}
			if(isRzing){
				Tools.showToast(this, "正在处理上一次请求");
				return;
			}
			isRzing = true;
			Tools.showDialog(this);
			new Thread() {
				@Override
				public void run() {
					try{
						Map<String, String> param=new HashMap<String, String>();
						// The request body holds only the customer number.
						param.put("customerNo", AppContext.getCustomerNo());
				        String url = "https://api.example/customerapp//getBaseInfo";
				        String jsonMsg = Caller.doPost1(param, null, url);
						
						CreditRzFirstData msg = LefuTMsgParser.parseCreditRzFirstData(jsonMsg);
						// The flag is cleared before posting, so the handler's result is final for
						// this request.
						isRzing = false;
						UIHelper.sendMsgToHandler(mHandler, A.CREDIT_CARD_FIRST_DATA, msg);
					}catch(WSError e){
						isRzing = false;
						UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, e);
					}catch(Exception e){
						// Unexpected exceptions become a WSError from A.FINAL_ERR, so the
						// handler's cast in HANDLE_ERR holds.
						isRzing = false;
						AppLogger.error("final err,", e);
						UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
			        }
				}
			}.start();
		}
		

		private boolean checkParam() {
			boolean result = true;
			if(TextUtils.isEmpty(AppContext.getCustomerNo())){
				result =false;
				Tools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			}
			return result;
		}

		/**
		 * As a field initialiser, this Handler exists from construction on, before onCreate starts
		 * the worker that posts to it, and it is bound to the main thread.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case A.HANDLE_ERR: {
					Tools.closeDialog();
					WSError err = (WSError) msg.obj;
					// Code 784 goes to UIHelper.commErrProcess; other errors are toasted only when
					// Tools.showCommonErr returns false.
					if (err.getErrCode() == 784) {
						UIHelper.commErrProcess(UIRzBigPosResultIsProduct.this, err);
					} else {
						if (!Tools.showCommonErr(UIRzBigPosResultIsProduct.this, err)) {
							Tools.showToastLong(UIRzBigPosResultIsProduct.this,
									err.getMessage());
						}
					}
				}
					break;
				case A.CREDIT_CARD_FIRST_DATA:{
					Tools.closeDialog();
					// The reply is kept only for this call and is not stored. A null payload just
					// closes the dialog.
					CreditRzFirstData creditRzFirstData = (CreditRzFirstData) msg.obj;
					if(creditRzFirstData != null)
						processData(creditRzFirstData);
				}break;
				default:
					break;
				}

			};
		};

		 protected void processData(CreditRzFirstData msg) {
				
				// Only "00" is success. The card number is stored through AppContext before any
				// view is filled.
				if(TextUtils.equals("00", msg.code)){
					AppContext.setRzCardNo(this, msg.cardNo);
					
					if(tv_product_name == null || TextUtils.isEmpty(msg.expectProName)){
						
					}else{
						tv_product_name.setText(msg.expectProName);
					}
					// With a non-empty availableAmount, "0" shows both the IC and the magnetic
					// rows, while "1" shows IC and hides magnetic. An empty amount skips both
					// branches, leaving the limit text and row visibility as laid out.
					if (TextUtils.equals(successType, "0") && !TextUtils.isEmpty(msg.availableAmount)) {
						
						if (tv_current_limit != null) {
							
							tv_current_limit.setText(msg.availableAmount);
						}
						if (ll_ic_card != null) {
							ll_ic_card.setVisibility(View.VISIBLE);
						}
						if (ll_magnetic_card != null) {
							ll_magnetic_card.setVisibility(View.VISIBLE);
						}
					} else if (TextUtils.equals(successType, "1") && !TextUtils.isEmpty(msg.availableAmount)) {
						if (tv_current_limit != null) {
							
							tv_current_limit.setText(msg.availableAmount);
						}
						if (ll_magnetic_card != null) {
							ll_magnetic_card.setVisibility(View.GONE);
						}
						if (ll_ic_card != null) {
							ll_ic_card.setVisibility(View.VISIBLE);
						}
					}

					
					if(tv_pro_name == null || TextUtils.isEmpty(msg.expectProName)){
						
					}else{
						// The product name is shown here with a fixed suffix appended, while
						// tv_product_name above shows it bare.
						tv_pro_name.setText(msg.expectProName + "额度");
					}
					if(tv_magnetic_card == null || TextUtils.isEmpty(msg.amount1)){
						
					}else{
						
						tv_magnetic_card.setText(msg.amount1);
					}
					if(tv_ic_card == null || TextUtils.isEmpty(msg.amount2)){
						
					}else{
						
						tv_ic_card.setText(msg.amount2);
					}
					// Supported banks go into a one-row table: for example, a list of 3 banks
					// gives generals = new String[1][3], filled in list order.
					if(msg.supportBank != null && msg.supportBank.size()>0){
						generals = new String[1][msg.supportBank.size()];
						List<String> list=msg.supportBank;
						for (int i=0;i<list.size();i++) {
							generals[0][i]=list.get(i);
						}
						
						if(el_list != null){
							RzLimitAdapter myRzLimitAdapter = new RzLimitAdapter(this, generalsTypes, generals);
							el_list.setAdapter(myRzLimitAdapter);
						}
					}else{
						// A null or empty bank list gives a toast and leaves the list as it was.
						Tools.showToastLong(this, "获取支持银行数据失败");
					}
					
				}else{
					// On a non-"00" code the server's own message is shown and the screen stays
					// open.
					Tools.showToastLong(this, msg.msg);
					
				}
				
			}
}
