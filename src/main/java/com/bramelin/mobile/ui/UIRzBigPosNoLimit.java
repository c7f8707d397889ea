/*
 * Loads the customer's base information for the big-POS credit-card flow and shows it before the
 * user starts. onCreate binds the views and then calls initData. initData sends the customer
 * number to the server on a worker thread, parses the reply into CreditRzFirstData and posts it,
 * or a WSError, to mHandler. mHandler closes the loading dialog and passes a non-null result to
 * processData. processData fills the name, product, three amount fields and the supported-bank
 * list. The start button opens UIRzBigPosInfoActivity only after a result has been stored in
 * creditRzFirstData.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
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

public class UIRzBigPosNoLimit extends Activity implements View.OnClickListener {

	private ExpandableListView el_list;
	private TextView tv_xinyong_card_p6,tv_pro_name,tv_info_card,tv_magnetic_card,tv_ic_card;
	private RzLimitAdapter myRzLimitAdapter;
	private String p6Text;
	private String p62Text;

	/**
	 * Holds the single group title for RzLimitAdapter, so its length of one matches the one row
	 * built in generals.
	 */
	private String[] generalsTypes = new String[1];
	private String[][] generals;

	/**
	 * Guards against a second fetch while one is in flight: it is set on the UI thread before the
	 * worker starts and cleared by the worker on every outcome.
	 */
	private boolean isRzing;

	private CreditRzFirstData creditRzFirstData;

	/**
	 * Created during construction on the main thread, so messages the worker posts are handled on
	 * the UI thread, where views may be touched.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case A.HANDLE_ERR: {
				Tools.closeDialog();
				WSError err = (WSError) msg.obj;
				// Error code 784 goes to UIHelper.commErrProcess; any other error goes first to
				// Tools.showCommonErr, and its raw message is toasted only when that returns
				// false.
				if (err.getErrCode() == 784) {
					UIHelper.commErrProcess(UIRzBigPosNoLimit.this, err);
				} else {
					if (!Tools.showCommonErr(UIRzBigPosNoLimit.this, err)) {
						Tools.showToastLong(UIRzBigPosNoLimit.this,
								err.getMessage());
					}
				}
			}
				break;
			case A.CREDIT_CARD_FIRST_DATA:{
				Tools.closeDialog();
				// The payload is stored even when null, so onClick keeps refusing to proceed until
				// a non-null reply arrives.
				creditRzFirstData = (CreditRzFirstData) msg.obj;
				if(creditRzFirstData != null)
					processData(creditRzFirstData);
			}break;
			default:
				break;
			}

		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_limit_no);
		AppManager.getInstance().putAct(this);
		initView();
		initData();
	}

	private void initView(){
		generalsTypes[0] = getResources().getString(
				R.string.xinyong_card_rz_support_bank);

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		p6Text = getResources().getString(R.string.xinyong_card_p6);
		p62Text = getResources().getString(R.string.xinyong_card_p62);
		View mBtnAuth = findViewById(R.id.btn_start_rz);
		mBtnAuth.setOnClickListener(this);
		// The button is enabled at once; onClick, not the enabled state, blocks progress until
		// data has loaded.
		mBtnAuth.setEnabled(true);

		tv_xinyong_card_p6=(TextView) findViewById(R.id.tv_xinyong_card_p6);
		tv_pro_name=(TextView) findViewById(R.id.tv_pro_name);
		tv_info_card=(TextView) findViewById(R.id.tv_info_card);
		tv_magnetic_card=(TextView) findViewById(R.id.tv_magnetic_card);
		tv_ic_card=(TextView) findViewById(R.id.tv_ic_card);
		el_list = (ExpandableListView) findViewById(R.id.el_list);
		el_list.setGroupIndicator(null);
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_start_rz:
			// This is non-null only after a reply has been parsed. A reply whose code is not "00"
			// finishes the activity in processData instead.
			if(creditRzFirstData != null){
				Intent intent=new Intent(this,UIRzBigPosInfoActivity.class);
				startActivity(intent);	
			}else{
				Tools.showToastLong(this, "数据异常，请稍后再试");
			}
			
			break;
		default:
			break;
		}
		
	}
	
private void initData() {
		
		// Checks run in this order: customer number, then network, then in-flight flag. Each
		// failure returns before the loading dialog is shown, so there is nothing to close.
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
					// The request carries only the customer number, read when the worker runs.
					param.put("customerNo", AppContext.getCustomerNo());
			        String url = "https://api.example/customerapp//getBaseInfo";
			        String jsonMsg = Caller.doPost1(param, null, url);
					
					CreditRzFirstData msg = LefuTMsgParser.parseCreditRzFirstData(jsonMsg);
					// The flag is cleared before posting, so a new request can start as soon as
					// the handler sees the result.
					isRzing = false;
					UIHelper.sendMsgToHandler(mHandler, A.CREDIT_CARD_FIRST_DATA, msg);
				}catch(WSError e){
					isRzing = false;
					UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, e);
				}catch(Exception e){
					// Any other failure is logged and wrapped in a WSError built from A.FINAL_ERR,
					// so the HANDLE_ERR branch can always cast msg.obj to WSError.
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

	protected void processData(CreditRzFirstData msg) {
		
		// Only code "00" counts as success. Anything else shows a toast and closes the screen.
		if(TextUtils.equals("00", msg.code)){
			// The card number is saved through AppContext before any view is filled, so it is
			// stored even if later fields are empty.
			AppContext.setRzCardNo(this, msg.cardNo);
			
			// For each field, an empty value or a missing view leaves the layout's own text in
			// place.
			if(tv_xinyong_card_p6 == null || TextUtils.isEmpty(msg.customerName)){
				
			}else{
				String p6Text = getResources().getString(
						R.string.xinyong_card_p6);
				String p62Text = getResources().getString(
						R.string.xinyong_card_p62);
				// The customer name is HTML-escaped before being wrapped in the colour tag, so
				// markup in it shows as text: a name "A<b>" is displayed literally, not in bold.
				String htmlText = p6Text + "<font color=#ff2a2a>"
						+ TextUtils.htmlEncode(msg.customerName) + "</font>" + p62Text;
				findViewById(R.id.btn_start_rz).setOnClickListener(this);
				tv_xinyong_card_p6.setText(Html.fromHtml(htmlText));
			}
			
			if(tv_pro_name == null || TextUtils.isEmpty(msg.expectProName)){
				
			}else{
				tv_pro_name.setText(msg.expectProName);
			}
			if(tv_info_card == null || TextUtils.isEmpty(msg.amount0)){
				
			}else{
				
				tv_info_card.setText(msg.amount0);
			}
			if(tv_magnetic_card == null || TextUtils.isEmpty(msg.amount1)){
				
			}else{
				
				tv_magnetic_card.setText(msg.amount1);
			}
			if(tv_ic_card == null || TextUtils.isEmpty(msg.amount2)){
				
			}else{
				
				tv_ic_card.setText(msg.amount2);
			}
			if(msg.supportBank != null && msg.supportBank.size()>0){
				// Builds a one-row table for the adapter. A list [X, Y, Z] gives generals[0] = {X,
				// Y, Z}, with generals.length 1 pairing with generalsTypes[0].
				generals = new String[1][msg.supportBank.size()];
				List<String> list=msg.supportBank;
				for (int i=0;i<list.size();i++) {
					generals[0][i]=list.get(i);
				}
				
				if(el_list != null){
					// A new adapter is built on each successful reply, replacing any earlier list.
					myRzLimitAdapter = new RzLimitAdapter(this, generalsTypes, generals);
					el_list.setAdapter(myRzLimitAdapter);
				}
			}else{
				// A null or empty bank list only shows a toast. The list keeps whatever it showed
				// before, and the screen stays open.
				Tools.showToastLong(this, "获取支持银行数据失败");
			}
			
		}else{
			Tools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_support_bank_data_fail));
			// Closes the screen after a non-"00" reply; creditRzFirstData was already set, but the
			// activity is gone.
			finish();
			
		}
		
	}
	
	
}
