/*
 * Screen for entering a card-to-card transfer amount. It reads the receiver's card number, bank
 * name and name from the launching intent and shows a live commission fee as the amount is typed.
 * On "next" it validates the input, fills a UIMoneyBean and stores the amount in AppContext.
 * Depending on the current device type, it then either starts a Bluetooth connection or opens that
 * device's swipe-and-PIN screen with business type 81 and the bean. Device results arrive as
 * EventBus Message events while the activity is started and are shown as success or failure
 * dialogs.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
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

import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;

/**
 * 转账卡卡转账金额输入界面
 */
public class UIMoneyActivity extends Activity implements View.OnClickListener {

	/**
	 * Tapping this row runs the validation and device dispatch in onClick.
	 */
	private LinearLayout impart_next;
	private EditText et_turn_money;
	private TextView main_head_title, tv_code_num, tv_yh_name, tv_poundage;
	private ImageView main_head_back;
	/**
	 * extra holds the receiver card number from the "code_num" extra; it is shown masked but
	 * stored unmasked in the bean.
	 */
	private String extra, amount = "0", money, receiverBankName, bname, jsname;
	private EditText et_impart_name;
	/**
	 * Last computed commission, kept between text changes; it stays null until the amount field
	 * first gets text.
	 */
	Double money_num;

	/**
	 * One bean per activity, refilled on each valid "next" tap and passed as the "bean" extra to
	 * whichever swipe screen is opened.
	 */
	UIMoneyBean money_bean = new UIMoneyBean();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money);
		// All four extras are read once here; a missing extra gives null, which initview then puts
		// straight into the views.
		extra = getIntent().getStringExtra("code_num");
		receiverBankName = getIntent().getStringExtra("receiverBankName");
		bname = getIntent().getStringExtra("bname");
		jsname = getIntent().getStringExtra("jsname");
		A.i("----extra=:" + Tools.hideCardNo(extra));
		initview();
	}

	private void initview() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		impart_next = (LinearLayout) findViewById(R.id.impart_next);
		et_impart_name = (EditText) findViewById(R.id.et_impart_name);
		et_turn_money = (EditText) findViewById(R.id.et_turn_money);
		tv_poundage = (TextView) findViewById(R.id.tv_poundage);
		// Tools.setPricePoint is applied before the watcher is added, so the watcher sees text
		// only after that helper has handled the field.
		Tools.setPricePoint(et_turn_money);

		et_turn_money.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The fee label is left unchanged when the field is cleared, so it keeps showing
				// the last fee.
				if (!TextUtils.isEmpty(et_turn_money.getText().toString())) {
					handler_money();
				}
			}

			// 手续费为金额的 0.2%，最低 2 元，最高 10 元
			public void handler_money() {
				// The raw text is parsed directly, so the fee follows every keystroke rather than
				// only the final value.
				double d1 = Double.parseDouble(et_turn_money.getText()
						.toString());
				money_num = 0.002 * d1;
				// The cap is applied before the floor, so the result always lies in 2..10. For
				// example, 500 gives 1.0, which becomes 2.00; 3000 gives 6.00; 6000 gives 12,
				// which becomes 10.00. The fee is therefore flat below 1000 and above 5000.
				if (money_num >= 10) {
					money_num = 10.00;
				}
				if (money_num <= 2) {
					money_num = 2.00;
				}
				// BigDecimal built from the double is rounded to two places half-up, so 1234.5 ×
				// 0.002 = 2.469 shows as 2.47.
				BigDecimal bd = new BigDecimal(money_num).setScale(2,
						BigDecimal.ROUND_HALF_UP);
				tv_poundage.setText(bd.toString() + "元");
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		tv_code_num = (TextView) findViewById(R.id.tv_code_num);
		tv_yh_name = (TextView) findViewById(R.id.tv_yh_name);

		// Only the masked form of the card number is displayed; the full number stays in extra.
		tv_code_num.setText(Tools.hideCardNo(extra));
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
		// Header back does not pop the stack; it restarts the card-number screen and finishes this
		// one. The back key does the same.
		case R.id.main_head_back:
			Intent intent = new Intent(UIMoneyActivity.this,
					UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.impart_next:
			// The checks run in order and stop at the first failure, each showing its own toast:
			// empty amount, empty name, zero, at most 2, over 20000.
			if (TextUtils.isEmpty(et_turn_money.getText().toString())) {
				Tools.showToast(this, getString(R.string.hqb_text_hintin_tips));
				break;
			}
			if (TextUtils.isEmpty(et_impart_name.getText().toString())) {
				Tools.showToast(this, getString(R.string.hqb_text_hintin_name));
				break;
			}

			// The same text is parsed again here rather than reusing money_num, because money_num
			// holds the fee, not the amount.
			double parseDouble = Double.parseDouble(et_turn_money.getText()
					.toString());
			// Zero gets its own message before the "must exceed 2" rule, which would also reject
			// it.
			if (0 == parseDouble) {
				Tools.showToast(this, getString(R.string.hqb_money_text1));
				break;
			}

			if (parseDouble <= 2) {
				Tools.showToast(this, "转账金额必须大于2元");
				break;
			}

			// The accepted range is therefore above 2 up to and including 20000.
			if (parseDouble > 20000) {
				Tools.showToast(this, "单笔转账金额不能超过20000元");
				break;
			}
			// The amount is stored as the typed text. The commission is copied from the label, so
			// it includes the unit suffix, for example "6.00元".
			money_bean.setAmount(et_turn_money.getText().toString());
			money_bean.setReceiverName(et_impart_name.getText().toString());
			money_bean.setReceiverBankCard(extra);
			money_bean.setReceiverBankName(receiverBankName);
			money_bean.setCommissionCharge(tv_poundage.getText().toString());

			// amountForShow keeps the typed text, while amount holds the Tools.formatAmount form
			// of that same text for the device flow.
			AppContext.amountForShow = et_turn_money.getText().toString();
			AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
			// Dispatch happens only after the bean and AppContext are filled, since every target
			// screen receives the bean.
			initDevice();
			break;

		default:
			break;
		}
	}

	private void initDevice() {

		// Without a network nothing is attempted and no device is touched.
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}

		// For N38 there is no connect step here; it needs posExist and then requests a swipe
		// directly.
		if (AppContext.getCurrDevizeType() == DevizeType.N38) { // N38

			if (!AppContext.posExist) {
				Tools.showToast(this, getString(R.string.connect_device_tips));
				return;
			}

			reqSwipe();
		}

		if (AppContext.getCurrDevizeType() == DevizeType.M35
				|| AppContext.getCurrDevizeType() == DevizeType.LD18) {// 兰迪设备

			if (!Tools.checkBtLink(DevizeType.M35)) {
				// 连接设备
				LandiTools landimTools = new LandiTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				// This branch only starts connecting and does not open the swipe screen in the
				// same call, so the user reaches LDSwipAndPIN on a later tap once checkBtLink
				// reports a link.
				landimTools.connect(true, 202);
			} else {

				Intent intent3 = new Intent(UIMoneyActivity.this,
						LDSwipAndPIN.class);
				// Each swipe screen gets the same business type 81 plus the bean, differing only
				// in the activity class chosen by device type.
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}

		} else if (AppContext.getCurrDevizeType() == DevizeType.C821) { // C821
			if (!Tools.checkBtLink(DevizeType.C821)) {
				CenterBtTools draleroTools = new CenterBtTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				draleroTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(UIMoneyActivity.this,
						STSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}
		} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
			if (!Tools.checkBtLink(DevizeType.ME30)) {
				NewLandTools newLandTools = new NewLandTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				newLandTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(UIMoneyActivity.this,
						NLSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}
		} else if (AppContext.getCurrDevizeType() == DevizeType.M188) { // BBPOS
			// M188 is the one branch that tests a stored AppContext flag instead of calling
			// Tools.checkBtLink.
			if (!AppContext.btBbposConnectState) {
				BBTools bbTools = new BBTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				bbTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(UIMoneyActivity.this,
						BTbbposSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}
		} else if (AppContext.getCurrDevizeType() == DevizeType.TY) { // 天喻

			if (!Tools.checkBtLink(DevizeType.TY)) {
				TyTools tyTools = new TyTools(this, AppContext.getDevizeInfo(
						this, AppContext.getCurrDevizeType(),
						DevizeMode.BLUETOOTH));
				tyTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(UIMoneyActivity.this,
						TYSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}

		} else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) { // QPOS

			if (!Tools.checkBtLink(DevizeType.Qpos)) {
				QpsTools qpsTools = new QpsTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				qpsTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(this, QPSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}
		} else if (AppContext.getCurrDevizeType() == DevizeType.IC) { // IC

			if (!Tools.checkBtLink(DevizeType.IC)) {
				IcTools qpsTools = new IcTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				qpsTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(this, ICSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}
		} else if (AppContext.getCurrDevizeType() == DevizeType.DL) {

			if (!Tools.checkBtLink(DevizeType.DL)) {
				DongLianTools mostPayTools = new DongLianTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				mostPayTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(this, DLSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}

		} else if (AppContext.getCurrDevizeType() == DevizeType.MF) { // MF
			if (!Tools.checkBtLink(DevizeType.MF)) {
				MFTools mfTools = new MFTools(this,
						AppContext.getDevizeInfo(this,
								AppContext.getCurrDevizeType(),
								DevizeMode.BLUETOOTH));
				mfTools.connect(true, 202);
			} else {
				Intent intent3 = new Intent(this, MFSwipAndPIN.class);
				intent3.putExtra("businessType", 81);
				intent3.putExtra("bean", money_bean);
				startActivity(intent3);
			}
		}
	}

	public void reqSwipe() {

		// Opens LDSwipAndPIN-style flow for N38 through the shared deviceDao. The callback decides
		// the next step: only state 0 opens N38SwipAndPIN, and the listed negative states show
		// toasts.
		AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3,
				new EventListener.SwiperCardListener() {
					@Override
					public void swipeCard(int state) {
						// Unlisted states fall to default and do nothing, so the user stays on
						// this screen with no message.
						switch (state) {
						case 0: // 刷卡成功
							A.i("刷卡终于成功了 ，太高兴了 ！！！！");
							Intent intent3 = new Intent(UIMoneyActivity.this,
									N38SwipAndPIN.class);
							intent3.putExtra("businessType", 81);
							intent3.putExtra("bean", money_bean);
							startActivity(intent3);
							break;
						case -4:
							Tools.showToast(UIMoneyActivity.this,
									getString(R.string.keys_error));
							break;
						case -2:
							Tools.showToast(UIMoneyActivity.this,
									getString(R.string.device_not_active));
							break;
						case -3:
							Tools.showToast(UIMoneyActivity.this,
									getString(R.string.error_amount_too_large));
							break;
						default:
							break;
						}
					}

					@Override
					public void isTimeout(boolean timeout) {
						// A false timeout flag is ignored; only true shows the standby toast.
						if (timeout) {
							Tools.showToast(UIMoneyActivity.this,
									getString(R.string.pos_standby));
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is redirected to the card-number screen, and super.onKeyDown still runs afterwards
		// with the activity already finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(UIMoneyActivity.this,
					UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onDestroy() {
		// Any dialog opened through Tools is closed before teardown, so it is not left attached to
		// a destroyed activity.
		Tools.closeDialog();

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with onStop, so onMessage only receives events while the activity
		// is visible. EventBus throws if the same subscriber is registered twice, so these two
		// calls must stay balanced.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * MAIN thread mode lets this handler show dialogs directly. Every failure case expects
	 * message.obj to hold a String reason.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message message) {
		switch (message.what) {

		// On success only a dialog is shown; the swipe screen is not opened from here.
		case 100: // 操作成功

			Tools.showSuc(this);

			break;

		// Init failure also clears the saved init flag through setInitSuccess. With one bound
		// device the reason is shown; otherwise a generic multi-device failure dialog appears.
		case -100: // 设备初始化失败

			AppContext.setInitSuccess(this, false);

			String initfailereason = (String) message.obj;

			// isBindOneDevice picks between a detailed reason and the generic multi-device dialog;
			// the open, sign-in and Bluetooth cases below follow the same pattern.
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);

			} else {
				Tools.showFailedMultiple(this);
			}

			break;

		// Unlike init and sign-in failure, an open failure leaves the init flag untouched.
		case -300: // 设备打开失败

			String openrason = (String) message.obj;

			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备打开失败，原因：" + openrason);
			} else {
				Tools.showFailedMultiple(this);
			}

			break;

		// Sign-in failure clears the init flag as init failure does. This -2 is a bus message code
		// and is separate from the swipe callback's -2 state.
		case -2: // 签到失败

			AppContext.setInitSuccess(this, false);

			String signfailereason = (String) message.obj;

			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "签到失败原因" + signfailereason);
			} else {
				Tools.showFailedMultiple(this);
			}

			break;

		// Bluetooth connection failure only reports the reason and leaves the init flag as it was.
		case 818: // 蓝牙连接失败

			String failrason = (String) message.obj;

			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
			} else {
				Tools.showFailedMultiple(this);
			}

			break;

		default:
			break;

		}
	}
}
