/*
 * Takes a card-to-card transfer amount and a receiver name, shows a fee that updates as the amount
 * is typed, then passes the transfer to a card-reader screen. onCreate reads the receiver card
 * number, bank name and settler name from Intent extras, and they prefill the form. When Next
 * passes validation, onClick copies the form into money_bean and the shared AppContext amount
 * fields. initDevice then picks a screen by the current device type: a Bluetooth search screen if
 * no link exists, otherwise the matching swipe-and-PIN screen, which receives the bean. Back, by
 * button or key, returns to UIImportCodeActivity.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.qpos.QPSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.mf.BtSearchMF;
import com.lansavex.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.math.BigDecimal;

public class UIMoneyActivity extends Activity implements View.OnClickListener {

	private ImageView main_head_back;
	private TextView main_head_title;

	private EditText et_turn_money, et_impart_name;// 转账金额

	private LinearLayout impart_next;

	private String bname, jsname;// 银行名称、结算人

	private String receiverBankName;
	private String amount = "0";

	private String money;

	/**
	 * Fee computed by the amount watcher, kept between 2 and 10 and displayed rounded to two
	 * places.
	 */
	Double money_num;

	private TextView tv_poundage; // 手续费
	private TextView tv_code_num; // 卡号
	private TextView tv_yh_name; // 银行名

	/**
	 * Receiver card number from the "code_num" extra; it is shown and logged only through
	 * MeTools.hideCardNo, but stored unmasked in the bean.
	 */
	private String extra;

	/**
	 * Filled only after onClick validation succeeds and passed whole as the "bean" extra to the
	 * swipe screen.
	 */
	UIMoneyBean money_bean = new UIMoneyBean();
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_money);
		// Extras are read before initview because initview writes them into the card, bank and
		// name views.
		extra = getIntent().getStringExtra("code_num");
		receiverBankName = getIntent().getStringExtra("receiverBankName");
		bname = getIntent().getStringExtra("bname");
		jsname = getIntent().getStringExtra("jsname");

		MeA.i("----extra=:" + MeTools.hideCardNo(extra));
		initview();
	}

	private void initview() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		impart_next = (LinearLayout) findViewById(R.id.impart_next);

		et_impart_name = (EditText) findViewById(R.id.et_impart_name);
		et_turn_money = (EditText) findViewById(R.id.et_turn_money);
		tv_poundage = (TextView) findViewById(R.id.tv_poundage);

		MeTools.setPricePoint(et_turn_money);
		et_turn_money.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Clearing the field skips the recalculation, so the fee label keeps its last
				// value rather than resetting.
				if (!TextUtils.isEmpty(et_turn_money.getText().toString())) {
					handler_money();
				}

			}

			// 手续费按金额的0.2%计算，最低2元，最高10元
			public void handler_money() {
				// The fee is 0.2% of the amount, clamped to 2 at least and 10 at most: 500 gives
				// 1.0 and becomes 2.00, 1500 gives 3.00, and 8000 gives 16 and becomes 10.00.
				double input = Double.parseDouble(et_turn_money.getText()
						.toString());
				money_num = 0.002 * input;
				if (money_num >= 10) {
					money_num = 10.0;
				}
				if (money_num <= 2) {
					money_num = 2.00;
				}
				// BigDecimal with HALF_UP rounds the double fee to two decimals before the "元"
				// suffix is added, so 2.5 is shown as 2.50.
				BigDecimal decimal = new BigDecimal(money_num.doubleValue())
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				tv_poundage.setText(decimal.toString() + "元");
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}

		});

		tv_code_num = (TextView) findViewById(R.id.tv_code_num);
		tv_yh_name = (TextView) findViewById(R.id.tv_yh_name);
		// Only the masked card number goes to the screen; the full number stays in extra for the
		// bean.
		tv_code_num.setText(MeTools.hideCardNo(extra));
		tv_yh_name.setText(receiverBankName);

		et_impart_name.setText(jsname);

		main_head_title.setText("卡卡转账");
		main_head_back.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		impart_next.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.impart_next:
			// Checks run in order and stop at the first failure: empty amount, then empty name,
			// then zero, then 2 or less, then more than 20000.
			if (TextUtils.isEmpty(et_turn_money.getText().toString())) {
				MeTools.showToast(this,
						getString(R.string.hqb_text_hintin_tips));
			} else if (TextUtils.isEmpty(et_impart_name.getText().toString())) {
				MeTools.showToast(this,
						getString(R.string.hqb_text_hintin_name));
			} else {
				double input = Double.parseDouble(et_turn_money.getText().toString());
				if (0 == input) {
					MeTools.showToast(this,
							getString(R.string.hqb_money_text1));
				} else {
					// The bound is inclusive, so 2 is rejected while 2.01 and 20000 are accepted.
					if (input <= 2.0) {
						MeTools.showToast(this,
								"转账金额必须大于2元");
					} else if (input > 20000.0) {
						MeTools.showToast(this,
								"单笔转账金额不能超过20000元");
					} else {
						money_bean.setAmount(et_turn_money.getText().toString());
						money_bean.setReceiverName(et_impart_name.getText()
								.toString());
						money_bean.setReceiverBankCard(extra);
						money_bean.setReceiverBankName(receiverBankName);
						// The fee is copied from the label, so the bean holds display text such as
						// "3.00元" rather than a bare number.
						money_bean.setCommissionCharge(tv_poundage.getText()
								.toString());

						// amountForShow keeps the raw typed text, while amount holds the
						// MeTools.formatAmount version of the same value for later screens.
						AppContext.amountForShow = et_turn_money.getText().toString();
						AppContext.amount = MeTools
								.formatAmount(AppContext.amountForShow);
						
						initDevice();
					}

				}
			}
			break;
		default:
			break;
		}

	}


	/**
	 * Without a network only a toast is shown and no device screen opens. Each branch below checks
	 * the reader link first: without one it opens that reader's search screen for result with code
	 * 202, also passed as the REQUEST_CODE extra; with one it opens the swipe screen with
	 * businessType 81 and money_bean.
	 */
	private void initDevice() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else {
			// N38 is handled apart from the chain below: without a POS it stops here, otherwise
			// reqSwipe registers a listener, and N38 matches no later branch.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				if (!AppContext.posExist) {
					MeTools.showToast(this,
							getString(R.string.connect_device_tips));
					return;
				} else {
					reqSwipe();
				}
			}
          
		   	 // M35 and LD18 share the Landi screens, and both test the link with the M35 type.
		   	 if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18){
				 if(!MeTools.checkBtLink(MeDevizeType.M35)){
					Intent intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				 }else{
					Intent intent = new Intent(this, LDSwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent);
				 }
			 }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){
				 if(!MeTools.checkBtLink(MeDevizeType.C821)){
					 Intent intent = new Intent(this, BtSearchDralero.class);
					 intent.putExtra("REQUEST_CODE", 202);
					 startActivityForResult(intent, 202);
				 }else{
					Intent intent = new Intent(this,STSwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent);    
				 }
			 }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){   //新大陆
				 if(!MeTools.checkBtLink(MeDevizeType.ME30)){
					 Intent intent = new Intent(this, BtSearchNewLand.class);
					 intent.putExtra("REQUEST_CODE", 202);
					 startActivityForResult(intent, 202);
				 }else{
					Intent intent = new Intent(this,NLSwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent);   
				 }
			 }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){
				 // M188 uses the AppContext connection flag instead of MeTools.checkBtLink.
				 if(!AppContext.btBbposConnectState){
					 Intent intent = new Intent(this, BtSearchBTbbpos.class);
					 intent.putExtra("REQUEST_CODE", 202);
					 startActivityForResult(intent, 202);
				 }else{
					Intent intent = new Intent(this,BTbbposSwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent);   
				 }
			 }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY){
				 if(!MeTools.checkBtLink(MeDevizeType.TY)){
					 Intent intent = new Intent(this, BtSearchTy.class);
					 intent.putExtra("REQUEST_CODE", 202);
					 startActivityForResult(intent, 202);
				 }else{
					Intent intent = new Intent(this,TYSwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent);    
				 }
			 }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF){
				 if(!MeTools.checkBtLink(MeDevizeType.MF)){
					 Intent intent = new Intent(this, BtSearchMF.class);
					 intent.putExtra("REQUEST_CODE", 202);
					 startActivityForResult(intent, 202);
				 }else{
					Intent intent = new Intent(this,MFSwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent);    
				 }
			 }else if(AppContext.getMeCurrDevizeType() ==MeDevizeType.Qpos){  //qpos刷卡器
				 if(!MeTools.checkBtLink(MeDevizeType.Qpos)){
					 Intent intent = new Intent(this, QPBtSearchQpos.class);
					 intent.putExtra("REQUEST_CODE", 202);
					 startActivityForResult(intent, 202);
				 }else{
					Intent intent = new Intent(this,QPSwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent); 
				 }
			 }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC){  //IC
				//未连接蓝牙必须先找到pos
				 if(!MeTools.checkBtLink(MeDevizeType.IC)){
					 Intent intent = new Intent(this, BtSearchIC.class);
					 intent.putExtra("REQUEST_CODE", 202);
					 startActivityForResult(intent, 202);
				 }else{
					 Intent intent = new Intent(this,ICSwipAndPIN.class);
					 intent.putExtra("businessType", 81);
					 intent.putExtra("bean", money_bean);
					 startActivity(intent); 
				 }
			 }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
					if(!MeTools.checkBtLink(MeDevizeType.DL)){
						Intent intent = new Intent(this, BtSearchDL.class);
						 intent.putExtra("REQUEST_CODE", 202);
						 startActivityForResult(intent, 202);
					}else{
						 Intent intent = new Intent(this,DLSwipAndPIN.class);
						 intent.putExtra("businessType", 81);
						 intent.putExtra("bean", money_bean);
						 startActivity(intent);
					}
			 }
		}

	}

	/**
	 * 刷卡-- 设置监听
	 */
	public void reqSwipe() {
		// 刷卡监听
		AppContext.deviceDao.reqSwipeCardListener("123456", "", "123",
				2, 3,
				new EventListener.SwiperCardListener() {

					@Override
					public void swipeCard(int event) {
						// Event codes -2, -3 and -4 map to toasts for an inactive device, a
						// too-large amount and a key error; any other code except 0 is ignored.
						switch (event) {

						case -2:
							MeTools.showToast(UIMoneyActivity.this,
									getString(R.string.device_not_active));
							break;
						case -3:
							MeTools.showToast(UIMoneyActivity.this,
									getString(R.string.error_amount_too_large));
							break;
						case -4:
							MeTools.showToast(UIMoneyActivity.this,
									getString(R.string.keys_error));
							break;
						// Only a successful swipe opens N38SwipAndPIN, carrying money_bean the
						// same way the other device branches do.
						case 0:
							 MeA.i("刷卡终于成功了 ，太高兴了 ！！！！");

							Intent intent = new Intent(UIMoneyActivity.this,
									N38SwipAndPIN.class);
							intent.putExtra("businessType",
									81);
							intent.putExtra("bean", money_bean);
							startActivity(intent);
							break;
						default:
							break;
						}

					}

					@Override
					public void isTimeout(boolean isTimeout) {
						// A toast appears only when the flag is true; a false callback does
						// nothing.
						if (isTimeout) {
							MeTools.showToast(UIMoneyActivity.this,
									getString(R.string.pos_standby));
						}
					}

				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to UIImportCodeActivity and finishes this screen, the same as the header back
		// button; super.onKeyDown is still called afterwards.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog opened through MeTools before the activity is destroyed.
		MeTools.closeDialog();
		super.onDestroy();
	}

}
