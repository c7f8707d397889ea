/*
 * Collects a repayment amount for the card number held in AppContext, and for the big-bank case a
 * six-digit ID entry, then starts a card-reader flow for the current device type. A click on Next
 * checks the amount and the reader link. If the reader is not linked, a Bluetooth search screen is
 * opened with request code 200, and onActivityResult comes back into startSwipe. startSwipe writes
 * the display and transaction amounts into AppContext, then opens the device's swipe-and-PIN
 * screen. For N38 it first runs configDevice and communicateWithPOS on a worker thread. Amounts,
 * flags and the device handle are all static AppContext state shared with the screens launched
 * here.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own click listener for the header back button and the Next button; onKeyDown
 * handles the hardware back key separately.
 */
public class CCPBInputAmount extends Activity implements View.OnClickListener {

	/**
	 * Amount entry box, filtered by AmountTextWatcher and read again by onClick and startSwipe.
	 */
	private EditText inputAmount;
	/**
	 * Last text that passed the amount pattern, used to restore the field when an edit fails the
	 * pattern; onClick resets it to empty before a swipe starts.
	 */
	private String amount = "";
	/**
	 * Tip and entry box for the six-digit ID input, shown only when AppContext.isBigBankCCPB is
	 * set.
	 */
	private TextView idnoInputTips;
	private EditText idnoInputEt;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_amount_layout);
		setupViews();
	}
	
	private void setupViews(){
		
		final TextView head_title = (TextView)findViewById(R.id.main_head_title);
		head_title.setText(R.string.tool_xykhk_title);
		final View backBtn = findViewById(R.id.main_head_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView cardNo = (TextView)findViewById(R.id.amount_cardno);
		cardNo.setText(AppContext.creditCardNoField48);
		
		// The masked card number is stored in AppContext.creditCardNoForShow rather than shown
		// here; this screen itself displays the unmasked value.
		AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
		
		TextView bankName = (TextView)findViewById(R.id.bank_name);
		bankName.setText(AppContext.bankName);
		inputAmount = (EditText)findViewById(R.id.ccpb_input_edit);
		// Attaching the watcher here means every edit, including the setText calls in onResume and
		// in the watcher itself, runs through onTextChanged.
		inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));
		final View nextBtn = findViewById(R.id.amount_next);
		nextBtn.setOnClickListener(this);
		
		idnoInputTips = (TextView) findViewById(R.id.idno_input_tip_06);
		idnoInputEt = (EditText) findViewById(R.id.idno_input_et);
	}
	

    /**
     * Amount field use formating
     */
	private class AmountTextWatcher implements TextWatcher{

		/**
		 * Accepts digits with an optional trailing dot, or a dot and one or two decimals: "12",
		 * "12.", "12.5" and "12.50" match, while ".5", "12.505" and "1,2" do not; the ^ and $
		 * anchors make find() test the whole text.
		 */
		private static final String regEx ="^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$"; 
		private Pattern pat = Pattern.compile(regEx);
		private EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			String str;
			// Empty text is allowed and leaves amount unchanged, so clearing the field does not
			// overwrite the last accepted value.
			if (TextUtils.isEmpty(charSequence)) {
			} else if (pat.matcher(charSequence.toString()).find()) {
					amount = charSequence.toString();
			} else {
				str = "0.00";
                if (str.equals(charSequence.toString())) {
                    et.setText("0.0");
                    et.setSelection(3);
                } else {
					// Rejected text is replaced by the last accepted amount with the cursor at its
					// end, e.g. amount "12.34" plus a typed 5 gives "12.345", which is rolled back
					// to "12.34"; the nested setText re-enters onTextChanged with text that
					// matches or is empty, so it does not recurse further.
					et.setText(amount);
					et.setSelection(amount.length());
				}
			}
		}

		public void afterTextChanged(Editable s) {

		}
	}

	@Override
	protected void onResume() {
		// Clearing the field goes through the watcher's empty branch, so the stored amount
		// survives until onClick resets it.
		inputAmount.setText("");

        // The ID box is cleared on every resume, so a returning user must enter it again before
        // the big-bank check in onClick can pass.
        if (AppContext.isBigBankCCPB) {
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
     * 大行信用卡还款身份证号码输入框.输入格式：输入六位数字
     */
    private boolean checkIdNoInput() {
        // Returns false with a toast when the trimmed text is empty or holds no run of six digits;
        // find() only needs six consecutive digits somewhere in the text, so "a123456b" also
        // passes, and the trimmed text is stored in AppContext.idNoForCCPB on success.
        boolean result = false;
        String text = idnoInputEt.getText().toString();
        text = text.trim();

        if (TextUtils.isEmpty(text)) {
            MeTools.showToast(this, this.getString(R.string.req_inputf_idno_hint));
        } else {// 处理  输入格式：输入六位数字
            Pattern pa = Pattern.compile("\\d{6}");
            Matcher ma = pa.matcher(text);
            if (!ma.find()) {
                MeTools.showToast(this, this.getString(R.string.req_inputf_idno_wrong));
                return result;
            } else {
                result = true;
                AppContext.idNoForCCPB = text;
            }
        }

        return result;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.amount_next:

			// The checks run in order: empty, numerically zero, leading zero without a dot, over
			// the limit; only input that passes all four reaches the device steps.
			if(TextUtils.isEmpty(inputAmount.getText().toString())){
				Animation shakeAnimation = AnimationUtils.loadAnimation(CCPBInputAmount.this, R.anim.shake);
				inputAmount.startAnimation(shakeAnimation);
			} else{
				// The watcher limits the text to digits with an optional dot, so parsing works
				// here; "12." parses to 12.0.
				double check = Double.parseDouble(inputAmount.getText().toString());
				// Catches "0", "0.", "0.0" and "0.00".
				if (0 == check) {
					Animation shakeAnimation = AnimationUtils.loadAnimation(CCPBInputAmount.this, R.anim.shake);
					inputAmount.startAnimation(shakeAnimation);
				} else if (inputAmount.getText().toString().startsWith("0") && !inputAmount.getText().toString().startsWith("0.")) {
					Animation shakeAnimation = AnimationUtils.loadAnimation(CCPBInputAmount.this, R.anim.shake);
					inputAmount.startAnimation(shakeAnimation);
				} else{
					// validate the transaction's amount
					if(check > 25000){
						MeTools.showToast(this, getString(R.string.ccpb_edit_text_hint));
					}else{
						amount = "";//set the amount to empty
                        if(AppContext.isInitSuccess()){
                            // 大行还款需先校验身份证后六位
                            if (!AppContext.isBigBankCCPB || checkIdNoInput()) {
                                // N38 relies on AppContext.posExist instead of a Bluetooth link
                                // check, and it never opens a search screen.
                                if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                                    if (AppContext.posExist) {
                                        startSwipe();
                                    } else {
                                        MeTools.showToast(this, getString(R.string.connect_device_tips));
                                    }
                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 ||
                                        AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                                    // Either an M35 or an LD18 link counts, whichever of the two
                                    // types is selected.
                                    if (MeTools.checkBtLink(MeDevizeType.M35) || MeTools.checkBtLink(MeDevizeType.LD18)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, BtSearchLandi.class);
                                        // Request code 200 is the value onActivityResult checks
                                        // before it resumes with startSwipe.
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }
                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                                    if (MeTools.checkBtLink(MeDevizeType.C821)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, BtSearchDralero.class);
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }
                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                                    if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, BtSearchNewLand.class);
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }
                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                                    if (MeTools.checkBtLink(MeDevizeType.TY)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, BtSearchTy.class);
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }

                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                                    if (MeTools.checkBtLink(MeDevizeType.MF)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, BtSearchMF.class);
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }
                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                                    if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, QPBtSearchQpos.class);
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }
                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                                    if (MeTools.checkBtLink(MeDevizeType.IC)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, BtSearchIC.class);
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }
                                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                                    if (MeTools.checkBtLink(MeDevizeType.DL)) {
                                        startSwipe();
                                    } else {
                                        Intent i = new Intent(CCPBInputAmount.this, BtSearchDL.class);
                                        i.putExtra("REQUEST_CODE", 200);
                                        startActivityForResult(i, 200);
                                    }
                                }
                            }

						}else{
						    MeTools.toastDeviceNotInit(this);
						}
					}
				}
			}
			break;
		case R.id.main_head_back:
            // The device reset runs on the shared pool while finish() proceeds at once, so the
            // screen closes without waiting for the reset.
            AppContext.mPool.execute(new Runnable() {
                public void run() {
                    cancelOperate();
                }
            });
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Formats from the current field text, so it must run before onResume clears the field. When
	 * returning from a search screen, onActivityResult is called before onResume, which keeps that
	 * text available here.
	 */
	public void startSwipe() {

		String theMoney = inputAmount.getText().toString();
		// Float parsing with two decimals, e.g. "12.5" becomes "12.50".
		AppContext.ccpbAmountForShow = String.format("%.2f", Float.parseFloat(theMoney));
		AppContext.amountForShow = String.format("%.2f", Float.parseFloat(theMoney));
		AppContext.amount = MeTools.formatAmount(theMoney);

        if (AppContext.isBigBankCCPB) {
            // 大行还款：本金 + 3
            AppContext.amountForShow = String.format("%.2f", Float.parseFloat(theMoney) + 3);
            // The transaction amount is rebuilt from the display string, so it includes the added
            // 3 as well; e.g. "100" gives amountForShow "103.00", while ccpbAmountForShow stays
            // "100.00".
            AppContext.amount = MeTools.formatAmount(new String(AppContext.amountForShow));
            MeA.i("ccpb big bank amount:" + AppContext.amount);
        }

        // N38 stays on this screen until the reader reports a successful swipe; the other types
        // hand over to their own swipe-and-PIN screen at once.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            reqSwipe();
        } else {
            Intent i = null;
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 ||
                    AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                i = new Intent(CCPBInputAmount.this, LDSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                i = new Intent(CCPBInputAmount.this, STSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                i = new Intent(CCPBInputAmount.this, NLSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                i = new Intent(CCPBInputAmount.this, TYSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                i = new Intent(CCPBInputAmount.this, MFSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                i = new Intent(CCPBInputAmount.this, QPSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                i = new Intent(CCPBInputAmount.this, ICSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                i = new Intent(CCPBInputAmount.this, DLSwipAndPIN.class);
            }
            // Business type 51 is passed to every swipe-and-PIN screen launched from here,
            // including the N38 one in communicateWithPOS.
            i.putExtra("businessType", 51);
            startActivity(i);
            finish();
        }
    }

    public void reqSwipe() {
        MeTools.showDialog(this);
            // configDevice and the device callbacks run off the UI thread. The dialog shown here
            // is closed on success, on a device error code, on timeout through posStandBy, in
            // onPause, or by cancelOperate.
            new Thread() {
                public void run() {
                    configDevice();                    
                }
            }.start();
    }

	/**
	 * Runs on the worker thread from reqSwipe. On first use it registers a 240 timeout listener
	 * and writes the device configs, then continues from the writeConfigs callback. Once the
	 * device is marked configured, later calls go straight to communicateWithPOS.
	 */
	private void configDevice(){
		MeA.i("isDeviceIsConfiged:"+AppContext.isDeviceIsConfiged());
		if (!AppContext.isDeviceIsConfiged()) {

			AppContext.deviceDao.setOperationTimeoutListener(
					240, new EventListener.OperationTimeOutListener() {

						@Override
						public void setOperationTimeout(boolean arg0) {

						}

						@Override
						public void isTimeout(boolean flag) {
							if (flag) {
								posStandBy();
							}
						}
					});

			// one-time device configuration
			AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE,
					new EventListener.PosWriteConfigs() {

						@Override
						public void writeConfigs(int result) {
                            // The configured flag is set whatever result value writeConfigs
                            // reports, and the swipe request follows right away.
                            AppContext.setDeviceIsConfiged(CCPBInputAmount.this,true);
							communicateWithPOS();
						}

						@Override
						public void isTimeout(boolean flag) {
							if (flag) {
								posStandBy();
							}
						}
					});
		}
		else {
			communicateWithPOS();
		} 
	}

	private void communicateWithPOS(){
		// Sends amountForShow, so in the big-bank case the reader is asked for the amount
		// including the added 3.
		AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 2, 3,
				new EventListener.SwiperCardListener() {
						@Override
						public void swipeCard(int result) {
							// Only 0, -2, -3 and -4 are handled; any other result leaves the
							// progress dialog open until a timeout, onPause or cancelOperate
							// closes it.
							switch(result){
							case 0:
								MeTools.closeDialog();
								// On success this screen hands over to N38SwipAndPIN and finishes,
								// as the non-N38 path does in startSwipe.
								Intent i = new Intent(CCPBInputAmount.this, N38SwipAndPIN.class);
								i.putExtra("businessType", 51);
								startActivity(i);
								finish();
								break;
							case -2:
								MeTools.closeDialog();
								MeTools.showToast(CCPBInputAmount.this, getString(R.string.device_not_active));
								break;
							case -3://big amount
								MeTools.closeDialog();
								MeTools.showToast(CCPBInputAmount.this, getString(R.string.error_amount_too_large));
								break;
							case -4://key error
								MeTools.closeDialog();
								MeTools.showToast(CCPBInputAmount.this, getString(R.string.keys_error));
								break;
							}
						}

						@Override
						public void isTimeout(boolean flag) {
							if (flag) {
								posStandBy();
							}
						}
					});
	}
	
	/**
	 * Shared timeout handler for the timeout listener, the config write and the swipe request; it
	 * closes the dialog and tells the user the POS went to standby.
	 */
	private void posStandBy(){
		MeTools.closeDialog();
		MeTools.showToast(this, getString(R.string.pos_standby));
	}
	
	/**
	*  關閉dialog,恢復pos
	*/
	private void cancelOperate(){
		// Closes the dialog before resetting the reader of the currently selected type; unlike the
		// header back button, the back key calls this on the UI thread.
		MeTools.closeDialog();
		MeTools.resetDevice(AppContext.getMeCurrDevizeType());
		MeA.i("CCPBScreen device reset:");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen; any other key falls back to
		// the default handling.
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			result = true;//消息结束
			break;
		case KeyEvent.KEYCODE_BACK:
			cancelOperate();
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Closing the dialog here means a pending swipe loses its dialog when the screen leaves
		// the foreground, while the device request itself is not cancelled.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled search or any other request code does nothing, which leaves the user on the
		// amount screen with the field cleared by onResume.
		if(resultCode == Activity.RESULT_OK && requestCode == 200)
			startSwipe();
		super.onActivityResult(requestCode, resultCode, data);
	}

}
