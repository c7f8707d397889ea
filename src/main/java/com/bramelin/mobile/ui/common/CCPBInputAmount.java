/*
 * Collects an amount for the card whose number and bank come from AppContext, validates it, then
 * hands off to a card-reader screen chosen by the current device type. An inner TextWatcher keeps
 * the last accepted text in the amount field and rolls back any edit that breaks the amount
 * pattern. On Next, the amount is checked, and the ID input is also checked when isBigBankCCPB is
 * set. The reader is then used directly or connected first, with onActivityResult calling
 * startSwipe on success; for N38 it is configured and asked to swipe from a background thread.
 * Device status arrives through callbacks and through EventBus messages, which are received only
 * between onStart and onStop.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.BBTools;
import com.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CCPBInputAmount extends Activity implements View.OnClickListener {
	/**
	 * Tip and field for the ID input; both are shown or hidden together in onResume, depending on
	 * isBigBankCCPB.
	 */
	private TextView idnoInputTips;
	private EditText idnoInputEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ccpb_amount_layout);
		setupViews();
	}

	/**
	 * Amount field; its text is read again in startSwipe, so it must still hold the validated
	 * amount when a reader connection finishes.
	 */
	private EditText inputAmount;

	private void setupViews() {
		TextView cashTitle = (TextView) this.findViewById(R.id.main_head_title);
		cashTitle.setText(R.string.tool_xykhk_title);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);

		TextView cardNoTextView = (TextView) this.findViewById(R.id.amount_cardno);
		// The raw card number is shown here, while a value derived by Tools.hideCardNo is stored
		// in AppContext.creditCardNoForShow.
		cardNoTextView.setText(AppContext.creditCardNoField48);
		AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);

		TextView bankTextView = (TextView) this.findViewById(R.id.bank_name);
		bankTextView.setText(AppContext.bankName);

		inputAmount = (EditText) this.findViewById(R.id.ccpb_input_edit);
		// The watcher holds this EditText so it can write the last accepted text back into it.
		inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));

		findViewById(R.id.amount_next).setOnClickListener(this);

		idnoInputTips = (TextView) findViewById(R.id.idno_input_tip_06);
		idnoInputEt = (EditText) findViewById(R.id.idno_input_et);
	}

	@Override
	protected void onResume() {
		// Clearing the field on every resume means each return to this screen starts with an empty
		// amount; the watcher ignores the empty text.
		inputAmount.setText("");
		if (AppContext.isBigBankCCPB) {
			// Both branches also clear the ID field, so the ID must be typed again after each
			// resume.
			showIdNoInput();
		} else {
			closeIdNoInput();
		}

		super.onResume();
	}

	private void closeIdNoInput() {
		idnoInputTips.setVisibility(View.GONE);
		idnoInputEt.setText(null);
		idnoInputEt.setVisibility(View.GONE);
	}

	private void showIdNoInput() {
		idnoInputTips.setVisibility(View.VISIBLE);
		idnoInputEt.setText(null);
		idnoInputEt.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true and stores the trimmed ID in AppContext.idNoForCCPB only when it contains six
	 * digits in a row; otherwise it shows a toast and returns false.
	 */
	private boolean checkIdNoInput() {
		boolean blnOk = false;

		String idNo = idnoInputEt.getText().toString();
		idNo = idNo.trim();

		if (TextUtils.isEmpty(idNo)) {
			Tools.showToast(this, getString(R.string.req_inputf_idno_hint));
			return blnOk;
		}

		Pattern pa = Pattern.compile("\\d{6}");
		Matcher ma = pa.matcher(idNo);
		// find() looks for a match anywhere in the text, so "123456", "a123456" and "12345678" all
		// pass, while "12345" fails.
		if (ma.find()) {
			AppContext.idNoForCCPB = idNo;
			return true;
		}

		Tools.showToast(this, getString(R.string.req_inputf_idno_wrong));

		return blnOk;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// On the header back button the device reset runs on the shared pool while the screen
			// finishes at once; the hardware back key in onKeyDown calls cancelOperate on the
			// calling thread instead.
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					cancelOperate();
				}
			});

			this.finish();
			break;

		case R.id.amount_next:

			// Empty text just shakes the field. The watcher only lets digits and at most one dot
			// through, so parseDouble below gets text such as "12", "12." or "12.5".
			if (TextUtils.isEmpty(inputAmount.getText().toString())) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				inputAmount.startAnimation(shake);
				return;
			}

			double check = Double.parseDouble(inputAmount.getText().toString());
			// Any amount equal to zero, such as "0", "0." or "0.00", is rejected before the
			// leading-zero test.
			if (0 == check) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				inputAmount.startAnimation(shake);
				return;
			}

			// Blocks leading zeros such as "05" while still allowing "0.5".
			if (inputAmount.getText().toString().startsWith("0") && !inputAmount.getText().toString().startsWith("0.")) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				inputAmount.startAnimation(shake);
				return;
			}

			// Amounts above 25000.00 show a toast and leave the screen as it is; 25000 itself
			// passes.
			if (check > 25000.00) {
				Tools.showToast(this, getString(R.string.ccpb_edit_text_hint));
				break;
			}

			// Resets the last accepted value held for the watcher before the device steps begin.
			amount = "";
			if (AppContext.isInitSuccess()) {
				if (AppContext.isBigBankCCPB) {
					// The ID check runs only after the device has initialised, and only when
					// isBigBankCCPB is set.
					if (!checkIdNoInput()) {
						break;
					}
				}

				// N38 needs only posExist. Each other type checks its own Bluetooth link and
				// either swipes now or starts a connection through its tools class with 200, the
				// request code that onActivityResult checks before calling startSwipe.
				if (AppContext.getCurrDevizeType() == DevizeType.N38) {
					if (AppContext.posExist) {
						startSwipe();
					} else {
						Tools.showToast(this, getString(R.string.connect_device_tips));
					}
				} else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
					// M35 and LD18 share one branch, so a live link to either type counts as
					// connected.
					if (Tools.checkBtLink(DevizeType.M35) || Tools.checkBtLink(DevizeType.LD18)) {
						startSwipe();
					} else {
						new LandiTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
					if (Tools.checkBtLink(DevizeType.C821)) {
						startSwipe();
					} else {
						new CenterBtTools(this, AppContext.getDevizeInfo(this,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
					if (Tools.checkBtLink(DevizeType.ME30)) {
						startSwipe();
					} else {
						new NewLandTools(this,AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				} else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
					if (Tools.checkBtLink(DevizeType.TY)) {
						startSwipe();
					} else {
						new TyTools(this,AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				}else if(AppContext.getCurrDevizeType() == DevizeType.M188){
					if(Tools.checkBtLink(DevizeType.M188)){
						startSwipe();
					}else{
						new BBTools(this,AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				}else if(AppContext.getCurrDevizeType() == DevizeType.Qpos){
					if(Tools.checkBtLink(DevizeType.Qpos)){
						startSwipe();
					}else{
						new QpsTools(this,AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				}else if(AppContext.getCurrDevizeType() == DevizeType.IC){
					if(Tools.checkBtLink(DevizeType.IC)){
						startSwipe();
					}else{
						new IcTools(this,AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				}else if(AppContext.getCurrDevizeType() == DevizeType.DL){
					if(Tools.checkBtLink(DevizeType.DL)){
						startSwipe();
					}else{
						new DongLianTools(this,AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				}else if(AppContext.getCurrDevizeType() == DevizeType.MF){
					if(Tools.checkBtLink(DevizeType.MF)){
						startSwipe();
					}else{
						new MFTools(this,AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)).connect(true, 200);
					}
				}
			} else {
				Tools.toastDeviceNotInit(this);
			}

			break;
		}

	}

	/* 验证金额长度 */
	private class AmountTextWatcher implements TextWatcher {
		private EditText et;
		/**
		 * Accepts digits optionally followed by a dot or by a dot and one or two digits: "12",
		 * "12." and "12.34" match, while "12.345", ".5" and "1.2.3" do not.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern pat = Pattern.compile(regEx);

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			if (!TextUtils.isEmpty(charSequence)) {
				// Matching text becomes the new last accepted value in the outer amount field.
				if (pat.matcher(charSequence.toString()).find()) {
					amount = charSequence.toString();
				} else if ("0.00".equals(charSequence.toString())) {
					et.setText("0.0");
					et.setSelection(3);
				} else {
					// Writing the stored text back calls this method again; that text matched
					// before, or is empty and skipped, so the rollback stops after one nested
					// call. Example: typing "12.345" after "12.34" restores "12.34" with the
					// cursor at the end.
					et.setText(amount);
					et.setSelection(amount.length());
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Last text accepted by the watcher; shared with onClick, which resets it.
	 */
	private String amount = "";

	/**
	 * 金额输入成功，刷卡.
	 */
	public void startSwipe() {
		String theMoney = inputAmount.getText().toString();

		// Example: "100" gives ccpbAmountForShow "100.00", amountForShow "100.00" and amount from
		// Tools.formatAmount("100").
		AppContext.ccpbAmountForShow = String.format("%.2f", Float.parseFloat(theMoney));
		AppContext.amountForShow = String.format("%.2f", Float.parseFloat(theMoney));
		AppContext.amount = Tools.formatAmount(theMoney);
		if (AppContext.isBigBankCCPB) {
			// When isBigBankCCPB is set, 3 is added to the displayed amount, and AppContext.amount
			// is rebuilt from it, so "100" becomes amountForShow "103.00" while ccpbAmountForShow
			// stays "100.00".
			AppContext.amountForShow = String.format("%.2f", Float.parseFloat(theMoney) + (float) 3);
			AppContext.amount = Tools.formatAmount(new String(AppContext.amountForShow));
			LefuLogger.info("ccpb big bank amount:" + AppContext.amount);
		}

		// N38 swipes through this screen's own device calls. Every other type opens its swipe
		// screen with businessType 51 and closes this one.
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			reqSwipe();
		} else {
			Intent intent = null;
			if (AppContext.getCurrDevizeType() == DevizeType.M35|| AppContext.getCurrDevizeType() == DevizeType.LD18) {
				intent = new Intent(this, LDSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
				intent = new Intent(this, STSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
				intent = new Intent(this, NLSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
				intent = new Intent(this, TYSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
				intent = new Intent(this, MFSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
				intent = new Intent(this, QPSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
				intent = new Intent(this, ICSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
				intent = new Intent(this, DLSwipAndPIN.class);
			} else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
				intent = new Intent(this, BTbbposSwipAndPIN.class);
			}

			intent.putExtra("businessType", 51);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 请求刷卡操作.
	 */
	public void reqSwipe() {
		// The dialog is shown on the calling thread before the device work moves to a new thread;
		// the callbacks and posStandBy close it.
		Tools.showDialog(this);
		new Thread() {
			@Override
			public void run() {
				configDevice();
			}
		}.start();
	}

	/**
	 * 下配置.
	 */
	private void configDevice() {
		LefuLogger.info("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
		// Configuration is written only once: after the write callback, setDeviceIsConfiged makes
		// later calls go straight to communicateWithPOS.
		if (!AppContext.isDeviceIsConfiged()) {
			// A timeout during configuration closes the dialog and shows the standby message
			// instead of asking for a swipe.
			AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {
				@Override
				public void setOperationTimeout(boolean arg0) {
				}

				@Override
				public void isTimeout(boolean isTimeout) {
					if (isTimeout) {
						posStandBy();
					}
				}
			});
			AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {
				@Override
				public void writeConfigs(int arg0) {
					AppContext.setDeviceIsConfiged(CCPBInputAmount.this, true);
					communicateWithPOS();
				}

				@Override
				public void isTimeout(boolean isTimeout) {
					if (isTimeout) {
						posStandBy();
					}
				}
			});
		} else {
			communicateWithPOS();
		}

	}

	private void communicateWithPOS() {
		// Codes -2, -3 and -4 close the dialog and show a message; 0 closes the dialog and opens
		// the N38 swipe screen. Other codes are ignored.
		AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 2, 3, new EventListener.SwiperCardListener() {
			@Override
			public void swipeCard(int i) {
				switch (i) {
				case -2:
					Tools.closeDialog();
					Tools.showToast(CCPBInputAmount.this, getString(R.string.device_not_active));
					break;
				case -3:
					Tools.closeDialog();
					Tools.showToast(CCPBInputAmount.this, getString(R.string.error_amount_too_large));
					break;
				case -4:
					Tools.closeDialog();
					Tools.showToast(CCPBInputAmount.this, getString(R.string.keys_error));
					break;
				case 0:
					Tools.closeDialog();
					Intent i1 = new Intent(CCPBInputAmount.this, N38SwipAndPIN.class);
					i1.putExtra("businessType", 51);
					startActivity(i1);
					finish();
					break;
				}
			}

			@Override
			public void isTimeout(boolean isTimeout) {
				if (isTimeout) {
					posStandBy();
				}
			}
		});
	}

	/**
	 * pos器操作超时.
	 */
	private void posStandBy() {
		// Shared handler for every device timeout in this screen.
		Tools.closeDialog();
		Tools.showToast(this, getString(R.string.pos_standby));
	}

	/**
	 * 取消当前操作.
	 */
	private void cancelOperate() {
		// Closes any open dialog, then resets the current device type.
		Tools.closeDialog();
		Tools.resetDevice(AppContext.getCurrDevizeType());
		LefuLogger.info("CCPBScreen device reset:");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume keys return true, so they are consumed and not passed on.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// volume keys are consumed without action
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelOperate();
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	protected void onPause() {
		// Closing the dialog here keeps a progress dialog from outliving the screen when another
		// screen opens.
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs startSwipe only for request code 200 with RESULT_OK, the value passed to each
		// connect call in onClick.
		if (resultCode == Activity.RESULT_OK && (requestCode == 200)) {
			startSwipe();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration in onStart is paired with unregistration in onStop, so onMessage is called
		// only while the screen is visible.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		// Codes -2 and -100 also clear the init flag, so the next Next press shows the
		// not-initialised toast. For each failure code, isBindOneDevice chooses between a message
		// that includes the reason from msg.obj and the multiple-device message. Other codes are
		// ignored.
		switch (msg.what) {
		case -2:
			AppContext.setInitSuccess(this, false);
			String signfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice)
				Tools.showFailed(this, "签到失败原因" + signfailereason);
			else
				Tools.showFailedMultiple(this);
			break;
		case 100:
			Tools.showSuc(this);
			break;

		case 818:
			String failrason = (String) msg.obj;
			if (AppContext.isBindOneDevice)
				Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
			else
				Tools.showFailedMultiple(this);
			break;
		case -100:
			AppContext.setInitSuccess(this, false);
			String initfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice)
				Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);
			else
				Tools.showFailedMultiple(this);
			break;
		case -300:
			String openrason = (String) msg.obj;
			if (AppContext.isBindOneDevice)
				Tools.showFailed(this, "设备打开失败，原因：" + openrason);
			else
				Tools.showFailedMultiple(this);
			break;
		}
	}

}
