/*
 * Runs a contactless card payment screen. While the activity is resumed, HandshakeDeck listens for
 * cards, and a read arriving through msgResult is parsed from the tag-57 value in
 * GlobelData.mTlvaLue into AppContext statics. One main-thread Handler then runs the steps in
 * order: a parsed card opens a PIN dialog, a six-digit PIN becomes a clear PIN block, the block is
 * encrypted with AppContext.getnfcPK(), and the screen hands over to NfcTrading. The steps pass
 * results through handler message codes and shared AppContext fields, so each step relies on
 * fields set by the step before it.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.nfc.GlobelData;
import com.lansavex.bramelin.mobile.nfc.HandshakeDeck;
import com.bramelin.mobile.nfc.NfcTrading;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UINfcPay extends Activity implements View.OnClickListener {

	private static final String TAG = "nfcData";

	/**
	 * Message codes for the handler below, which picks the step by msg.what alone, so each value
	 * must differ from the others.
	 */
	private static final int INIT_INFO_SUCC = 0x240;

	private static final int INIT_INFO_FAIL = 0x241;

	private static final int CREATE_PINBLOK_SUCCESS = 0xEA;

	private static final int DEV_INTERACT_CANCLE = 0xEB;

	private static final int CREATE_PINBLOK_FAIL = 0xEC;

	private static final int CREATE_PINBLOK = 0xED;

	private static final int ENCRYPTIONPINBLOK_SUCCESS = 0xEE;

	private static final int ENCRYPTIONPINBLOK_FAIL = 0xEF;

	private int currentBusinessType;

	/**
	 * Kept so enterPIN can dismiss a dialog still showing before it opens another, and so the
	 * button listeners close the current one.
	 */
	private Dialog pwdEnterDialog;

	/**
	 * Built on the activity's thread, so messages sent from the parsing and PIN steps do their UI
	 * work here. Success codes move the payment one step forward. Failure codes only toast and
	 * leave the activity open, except DEV_INTERACT_CANCLE, which finishes it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ENCRYPTIONPINBLOK_SUCCESS:
				startActivity(new Intent(UINfcPay.this, NfcTrading.class));
				finish();
				break;
			case INIT_INFO_SUCC:
				enterPIN();
				break;
			case INIT_INFO_FAIL:
				Tools.showToast(UINfcPay.this, "读卡出错，请尝试重新贴卡或尝试其他卡片");
				break;
			case CREATE_PINBLOK_SUCCESS:
				AppLog.i("nfc---pinblock==******");
				// The key from AppContext.getnfcPK() is not checked here, and encryptionPinblok
				// reports an empty one as ENCRYPTIONPINBLOK_FAIL.
				String pk = AppContext.getnfcPK();
				encryptionPinblok(AppContext.pinBlock, pk);// 3des加密密码
				break;
			case DEV_INTERACT_CANCLE:
				finish();
				break;
			case ENCRYPTIONPINBLOK_FAIL:
				Object obj = msg.obj;
				// Shows the text sent with the failure. The generic N10 text is used only when
				// msg.obj is null or empty.
				if (!TextUtils.isEmpty((String) obj)) {
					Tools.showToast(UINfcPay.this, (String) obj);
				} else {
					Tools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N10");
				}
				break;
			case CREATE_PINBLOK_FAIL:
				Tools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N11");
				break;
			case CREATE_PINBLOK:
				String pwd = (String) msg.obj;
				AppLog.i("nfc------pwd==******");
				// An empty entry skips PIN handling: pinBlock is set to the empty string and
				// NfcTrading starts directly, bypassing creatPinBlok and encryption.
				if (TextUtils.isEmpty(pwd)) {
					AppContext.pinBlock = "";
					startActivity(new Intent(UINfcPay.this, NfcTrading.class));
					finish();
				} else {
					// Only exactly six characters reach creatPinBlok, and any other non-empty
					// length only shows a format toast.
					if (pwd.length() == 6) {
						creatPinBlok(pwd);
					} else {
						Tools.showToast(UINfcPay.this, "密码格式错误");
					}
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_pay);

		// Falls back to 0x15 when the launching intent has no businessType extra.
		currentBusinessType = getIntent().getIntExtra("businessType", 0x15);

		((TextView) findViewById(R.id.main_head_title)).setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	/**
	 * Opened on INIT_INFO_SUCC, so AppContext.amountForShow and debitCardNoField2 must already be
	 * set. The card number is shown through Tools.hideCardNo.
	 */
	protected void enterPIN() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.input_pwd_layout,
				null);

		TextView tv = (TextView) layout.findViewById(R.id.amount_title32);
		tv.setText("消费金额");

		TextView amountView = (TextView) layout.findViewById(R.id.amount_value32);
		amountView.setText(AppContext.amountForShow);

		TextView cardView = (TextView) layout.findViewById(R.id.card_number132);

		TextView cardTitle = (TextView) layout.findViewById(R.id.card_title132);
		cardTitle.setText("刷卡卡号");
		cardView.setText(Tools.hideCardNo(AppContext.debitCardNoField2));

		final EditText pwd = (EditText) layout.findViewById(R.id.input_pwd_32);

		final String showText = getString(R.string.consume);
		TextView alertTitle = (TextView) layout.findViewById(R.id.main_head_title);
		alertTitle.setText(showText);
		ImageView icon = (ImageView) layout.findViewById(R.id.main_head_back);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.app_icon_small);

		TextView cancelTrade = (TextView) layout.findViewById(R.id.main_head_right_text);
		cancelTrade.setVisibility(View.VISIBLE);
		cancelTrade.setText(getString(R.string.btn_cancel));
		cancelTrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the screen goes through the handler's DEV_INTERACT_CANCLE case, which
				// finishes the activity.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 111 * 5);
				pwdEnterDialog.dismiss();
			}
		});

		Button pwdEnsure = (Button) layout.findViewById(R.id.pwd_ok_btn_14);
		pwdEnsure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw text goes as msg.obj, and its emptiness and length are checked in the
				// CREATE_PINBLOK case, not here.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText()
						.toString());
				pwdEnterDialog.dismiss();
			}
		});

		// Dismissing an older dialog first keeps repeated INIT_INFO_SUCC messages from stacking
		// PIN dialogs.
		if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
			pwdEnterDialog.dismiss();
		}

		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(layout);
		// With the back key and outside taps disabled, the dialog closes only through the cancel
		// text or the OK button.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening starts on every resume and is stopped in onPause. A failure here is only
		// printed, and the activity stays open.
		try {
			HandshakeDeck.rEchBoUnder(UINfcPay.this);
			HandshakeDeck.showService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		System.out.println("nfcDataUINfcPay --> onPause");
		super.onPause();
		HandshakeDeck.pauseOrStopService();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("nfcDataUINfcPay --> onNewIntent");
		super.onNewIntent(intent);
		HandshakeDeck.rEchache(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HandshakeDeck.pauseOrStopService();
	}

	/**
	 * 读卡回调方法
	 */
	public void msgResult(SparseArray<String> result, int codeType) {
		// Entry 0 of the result is stored as AppContext.field55, while initeCarInfo reads the card
		// data from GlobelData.mTlvaLue, not from result.
		System.out.println("nfcDataUINfcPay --> msgResult");
		AppContext.field55 = result.get(0);
		initeCarInfo();
	}

	/**
	 * Example: for 1234567890123456D0000101F, track2Data becomes 1234567890123456=0000101
	 * (trailing F dropped, first D turned into =), debitCardNoField2 becomes 1234567890123456, and
	 * validity becomes 0000. A missing tag sends INIT_INFO_FAIL. Any exception is caught and also
	 * sends INIT_INFO_FAIL, for example a value with no D or d, which makes pan[1] fail.
	 */
	private void initeCarInfo() {
		System.out.println("nfcDataUINfcPay --> initeCarInfo");
		try {
			if (GlobelData.mTlvaLue.get("57") != null) {
				AppContext.track2Data = GlobelData.mTlvaLue.get("57");
				if (!TextUtils.isEmpty(AppContext.track2Data)) {
					if (AppContext.track2Data.endsWith("F")
							|| AppContext.track2Data.endsWith("f")) { // 刷卡流数据结尾
																		// 以F结尾。
						AppContext.track2Data = AppContext.track2Data.substring(0,
								AppContext.track2Data.length() - 1);
					}
					AppContext.track2Data = AppContext.track2Data.replaceFirst(
							"D", "=");
				}
			}
			if (GlobelData.mTlvaLue.get("57") != null) {

				String regular = "^(\\d{16}|\\d{19})";
				Pattern p_number = Pattern.compile(regular);
				Matcher matcher = p_number.matcher(GlobelData.mTlvaLue.get("57"));
				AppLog.i("trak2==******");

				while (matcher.find()) {

					if (matcher.group(0).length() != 16) {
						AppLog.i("-----------"
								+ matcher.group(0).substring(0, 7)
								+ " || "
								+ matcher.group(0).substring(15));
					} else {
						String tex = GlobelData.mTlvaLue.get("57");
						String[] s = null;
						if (tex.contains("d")) {
							s = tex.split("d");
						} else if (tex.contains("D")) {
							s = tex.split("D");
						}

						if (s != null && s.length > 0) {
							AppContext.validity = s[1].substring(0, 4);
							AppLog.i("AppContext.validity=="
									+ AppContext.validity);
							AppLog.i("AppContext.panSerial=="
									+ AppContext.panSerial);
						}
						break;
					}
				}
				// The raw tag value is split here, not track2Data, so the separator is still D or
				// d, and upper-case D wins when both appear.
				String text = GlobelData.mTlvaLue.get("57");
				String[] pan;
				if (text.contains("D")) {
					pan = text.split("D");
				} else {
					pan = text.split("d");
				}
				AppContext.debitCardNoField2 = pan[0];
				AppContext.validity = pan[1].substring(0, 4);
				// The sequence number comes from GlobelData.str5F34 and defaults to 01 when it is
				// empty.
				AppContext.panSerial = GlobelData.str5F34;
				if (TextUtils.isEmpty(AppContext.panSerial)) {
					AppContext.panSerial = "01";
				}
				AppContext.track2Data = AppContext.track2Data.replaceFirst("D", "=");
				AppLog.i("clear -data =="
						+ AppContext.panSerial + "--" + AppContext.amount);

				// Returning here skips the INIT_INFO_FAIL below, so a successful parse sends only
				// INIT_INFO_SUCC.
				UIHelper.sendMsgToHandler(handler, INIT_INFO_SUCC);
				return;
			}
			UIHelper.sendMsgToHandler(handler, INIT_INFO_FAIL);

		} catch (Exception e) {
			AppLog.e("inint ininfo---errr" + e);
			UIHelper.sendMsgToHandler(handler, INIT_INFO_FAIL);
		}
	}

	/**
	 * Lays out the two halves of an ISO 9564 format 0 PIN block and combines them with
	 * ISO8583Utile.getXorbyte. The PIN half is 0, the PIN length in hex, the PIN, then F padding
	 * to 16 hex digits. The card half is 0000 plus the 12 digits before the last card digit.
	 * Example: PIN 123456 gives 06123456FFFFFFFF, and card 1234567890123456 gives
	 * 0000456789012345.
	 */
	protected void creatPinBlok(String pwd) {
		String pinPwd = "";
		try {
			String creditCardNoField48 = AppContext.debitCardNoField2;
			// A card number shorter than 13 digits makes one of these substrings throw, and the
			// catch turns that into CREATE_PINBLOK_FAIL.
			String newcardno = creditCardNoField48.substring(0,
					creditCardNoField48.length() - 1);
			String newcardno1 = newcardno.substring(newcardno.length() - 12,
					newcardno.length());
			AppLog.i("------newcardno1");
			String newcString2 = "0000" + newcardno1;

			if (!TextUtils.isEmpty(pwd)) {
				StringBuilder sb = new StringBuilder("0").append(Integer.toHexString(pwd.length()).toUpperCase()).append(pwd);
				while (sb.length() < 16) {
					sb.append('F');
				}
				pinPwd = sb.toString();
			}

			// newcString2 holds at least 0000 once this line is reached, so only an empty pwd
			// leads to the N02 branch.
			if (!TextUtils.isEmpty(pinPwd) && !TextUtils.isEmpty(newcString2)) {
				byte[] cardbyte = ISO8583Utile.hexStringToByte(newcString2);
				byte[] pwdbyte = ISO8583Utile.hexStringToByte(pinPwd);
				byte[] pinblokByte = ISO8583Utile.getXorbyte(cardbyte, pwdbyte);
				// The clear block stays in AppContext.pinBlock until encryptionPinblok replaces it
				// with the encrypted form after CREATE_PINBLOK_SUCCESS.
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblokByte);
				AppLog.i("creatPinBlok====******");
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_SUCCESS);
			} else {
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL, "卡数据有误N02");
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL, "卡数据有误N03");
			AppLog.e("creatPinBlok====" + e);
		}
	}

	/**
	 * 密码串加密
	 * 
	 * @param pinBlock
	 * @param pk
	 * @return 空字符串
	 */
	protected String encryptionPinblok(String pinBlock, String pk) {
		String ecrPinblok = "";
		// Both inputs must be non-empty. On success AppContext.pinBlock is overwritten with the
		// hex of ISO8583Utile.compute3DES(pk, pinBlock). The codes N03 and N04 tell missing input
		// apart from a failed computation.
		if (TextUtils.isEmpty(pinBlock) || TextUtils.isEmpty(pk)) {
			UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL,
					"卡数据不全，请重新贴卡N03");
		} else {
			try {
				byte[] isopinblok = ISO8583Utile.compute3DES(pk, pinBlock);
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(isopinblok);
				AppLog.i("encryptionPinblok====" + AppContext.pinBlock);
				UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_SUCCESS);
			} catch (Exception e) {
				AppLog.e("encryptionPinblok--errr===" + e);
				UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL,
						"卡数据不全，请重新贴卡N04");
			}
		}
		return ecrPinblok;
	}
}
