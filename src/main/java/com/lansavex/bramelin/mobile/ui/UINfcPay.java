/*
 * Runs a contactless payment screen that turns card data and a PIN into an encrypted PIN block,
 * then hands over to NfcTrading. After msgResult, initeCarInfo copies card number, expiry and
 * track 2 from tag 57 of GlobelData.mTlvaLue into AppContext. enterPIN then asks for the PIN,
 * creatPinBlok combines it with the card number, and encryptionPinblok encrypts the block with the
 * key from AppContext.getnfcPK. Each step reports to the one handler, which starts the next step,
 * and the data between steps travels through static AppContext fields. An empty PIN skips both PIN
 * steps and clears AppContext.pinBlock.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.nfc.GlobelData;
import com.lansavex.bramelin.mobile.nfc.HandshakeDeck;
import com.lansavex.bramelin.mobile.nfc.NfcTrading;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HandlerLeak is suppressed because the anonymous Handler below keeps an implicit reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class UINfcPay extends Activity implements View.OnClickListener {

	/*** 创建pinblok成功回调 */
	private final static int CREATE_PINBLOK_SUCCESS = 234;
	/*** 创建pinblok失败回调 */
	private final static int CREATE_PINBLOK_FAIL = 236;
	/*** create  pinblok */
	private final static int CREATE_PINBLOK = 237;
	/*** 加密pinblok成功回调 */
	private final static int ENCRYPTIONPINBLOK_SUCCESS = 238;
	/*** 加密pinblok失败回调 */
	private final static int ENCRYPTIONPINBLOK_FAIL = 239;

	/*** 读卡信息解析成功 */
	private final static int INIT_INFO_SUCC = 576;
	/*** 读卡信息解析失败 */
	private final static int INIT_INFO_FAIL = 577;
	/*** 输入密码取消 */
	private final static int DEV_INTERACT_CANCLE = 235;

	private static final String TAG = "nfcData";

	/*** 输入密码dialog */
	private Dialog pwdEnterDialog;

	private int currentBusinessType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_nfc_pay);
		// Falls back to 21 when the starting intent carries no businessType extra.
		currentBusinessType = this.getIntent().getIntExtra("businessType",
				21);
		((TextView) findViewById(R.id.main_head_title)).setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

	}

	/**
	 * 输入密码
	 */
	protected void enterPIN() {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View scanPayView = layoutInflater.inflate(
				R.layout.me_input_pwd_layout, null);
		TextView itemTitle_c3 = (TextView) scanPayView
				.findViewById(R.id.amount_title32);
		itemTitle_c3.setText("消费金额");
		// The amount and the masked card number are read from AppContext, and the card number is
		// the one initeCarInfo stored, so this dialog must only open after that parsing succeeded.
		TextView amount_c3 = (TextView) scanPayView
				.findViewById(R.id.amount_value32);
		amount_c3.setText(AppContext.amountForShow);

		TextView cardnumber_c3 = (TextView) scanPayView
				.findViewById(R.id.card_number132);
		TextView carTitle_c3 = (TextView) scanPayView
				.findViewById(R.id.card_title132);

		carTitle_c3.setText("刷卡卡号");
		cardnumber_c3.setText(MeTools
				.hideCardNo(AppContext.debitCardNoField2));

		// Declared final so the confirm listener can read the typed text when the button is
		// pressed.
		final EditText pwd=	(EditText) scanPayView.findViewById(R.id.input_pwd_32);

		String showText = getString(R.string.consume);

		TextView alertTitle = (TextView) scanPayView
				.findViewById(R.id.main_head_title);

		alertTitle.setText(showText);
		
		ImageView icon = (ImageView) scanPayView.findViewById(R.id.main_head_back);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.app_icon_small);

		TextView cancelTrade = (TextView) scanPayView
				.findViewById(R.id.main_head_right_text);
		cancelTrade.setVisibility(View.VISIBLE);
		cancelTrade.setText(getString(R.string.btn_cancel));
		
		

		// Cancel posts DEV_INTERACT_CANCLE, which makes the handler finish the activity; the 555
		// argument is not read there.
		cancelTrade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE,
						555);
				pwdEnterDialog.dismiss();

			}
		});

		Button	pwdEnsure = (Button) scanPayView
				.findViewById(R.id.pwd_ok_btn_14);

		pwdEnsure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
           
				// The raw PIN text goes to the handler as msg.obj, and the length check happens
				// there. The dialog closes even when that check then rejects the PIN.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK,pwd.getText().toString());
				pwdEnterDialog.dismiss();

			}
		});

		// Closes a dialog still on screen from an earlier call before the field is overwritten, so
		// the old one cannot stay open with no reference to it.
		if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
			pwdEnterDialog.dismiss();
		}

		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(scanPayView);
		// Neither the back key nor a touch outside closes it, so the only ways out are the cancel
		// text and the confirm button.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();

	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;

		default:
			break;
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
        try {
			// Runs on every resume, and any exception is only printed, so the screen stays up even
			// if HandshakeDeck could not be set up.
			HandshakeDeck.rEchBoUnder(this);
			HandshakeDeck.showService();
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

	@Override
	protected void onPause() {
		System.out.println("nfcDataUINfcPay --> onPause");
		super.onPause();
		// Paired with the setup in onResume: leaving the screen pauses HandshakeDeck, and coming
		// back sets it up again.
		HandshakeDeck.pauseOrStopService();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("nfcDataUINfcPay --> onNewIntent");
		super.onNewIntent(intent);
        // A new intent delivered to this already running activity is passed straight to
        // HandshakeDeck.
        HandshakeDeck.rEchache(intent); 
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HandshakeDeck.pauseOrStopService();
	}



	/**
	 * ic 卡读取结果
	 * @param result
	 * @param codeType
	 */
	public void msgResult(SparseArray<String> result, int codeType) {
	    
		System.out.println("nfcDataUINfcPay --> msgResult");
		
		// Only entry 0 of result is kept, as AppContext.field55, and codeType is not read; track 2
		// is then parsed from GlobelData rather than from result.
		AppContext.field55 = result.get(0);

		initeCarInfo();
	}
	
	

	/**
	 * 解析二磁道
	 */
	private void initeCarInfo() {
		System.out.println("nfcDataUINfcPay --> initeCarInfo");
		try {
			// Tag 57 holds track 2. A trailing F pad is dropped and the first D becomes =, e.g.
			// 1234567890123456D2512101F becomes 1234567890123456=2512101.
			if (GlobelData.mTlvaLue.get("57") != null) {
				AppContext.track2Data = GlobelData.mTlvaLue.get("57");// 二磁道数据
				if (!TextUtils.isEmpty(AppContext.track2Data)) {
					if (AppContext.track2Data.endsWith("F")
							|| AppContext.track2Data.endsWith("f")) {
						AppContext.track2Data = AppContext.track2Data
								.substring(0, AppContext.track2Data.length() - 1);
					}
					AppContext.track2Data = AppContext.track2Data
							.replaceFirst("D", "=");
				}
			}

			// Without tag 57 the method skips to INIT_INFO_FAIL.
			if (GlobelData.mTlvaLue.get("57") != null) {
				// The alternation tries 16 digits first, so the pattern matches only when the
				// value starts with at least 16 digits, and the match is then its first 16
				// characters.
				Pattern p_number = Pattern
						.compile("^(\\d{16}|\\d{19})"); 
				Matcher matcher = p_number.matcher(GlobelData.mTlvaLue
						.get("57"));
				MeA.i("trak2==******");
				while (matcher.find()) {
					if (matcher.group(0).length() != 16) {
						MeA.i("-----------"
								+ matcher.group(0).substring(0, 7) + " || "
								+ matcher.group(0).substring(15));
						continue;
					}

					// Splits on the lowercase or uppercase separator and takes the four characters
					// after it as expiry, 2512 in the example above.
					String tex = GlobelData.mTlvaLue.get("57");

					String[] s = null;
					if (tex.contains("d")) {
						s = tex.split("d");
					} else if (tex.contains("D")) {
						s = tex.split("D");
					}

					if (s != null) {
						if (s.length > 0) {
							AppContext.validity = s[1].substring(0, 4);
							MeA.i("AppContext.validity=="
									+ AppContext.validity);
							MeA.i("AppContext.panSerial=="
									+ AppContext.panSerial);

						}
					}

					break;
				}

				// Card number and expiry are taken again from the raw tag whether or not the loop
				// matched. A value with neither D nor d leaves pan with one element, so pan[1]
				// throws and the catch reports INIT_INFO_FAIL.
				String text = GlobelData.mTlvaLue.get("57");
				String[] pan;
				if (text.contains("D")) {
					pan = text.split("D");
				} else {
					pan = text.split("d");
				}

				// For the example, debitCardNoField2 becomes 1234567890123456 and validity becomes
				// 2512.
				AppContext.debitCardNoField2 = pan[0];
				AppContext.validity = pan[1].substring(0, 4);
				AppContext.panSerial = GlobelData.str5F34;
				// TextUtils.isEmpty also covers a null str5F34, so panSerial is never left empty.
				if (TextUtils.isEmpty(AppContext.panSerial)) {
					AppContext.panSerial = "01";
				}

				AppContext.track2Data = AppContext.track2Data.replaceFirst("D",
						"=");
				MeA.i("clear -data ==" + AppContext.panSerial + "--"
						+ AppContext.amount);

				// The handler opens the PIN dialog on this message, and the return keeps the
				// failure message below from being sent too.
				UIHelper.sendMsgToHandler(handler, INIT_INFO_SUCC);
				return;
             
			}
			UIHelper.sendMsgToHandler(handler, INIT_INFO_FAIL);

			
		} catch (Exception e) {
			MeA.e("inint ininfo---errr" + e);
			UIHelper.sendMsgToHandler(handler, INIT_INFO_FAIL);
		
		}

	}

	/**
	 * 用卡号（去掉校验位后的后12位）与密码异或生成pinblock
	 * 
	 * @param pwd
	 */
	protected void creatPinBlok(String pwd) {

		String pinPwd = "";
		try {
			// The card number minus its last digit gives its rightmost 12 digits, prefixed with
			// 0000. For example, 1234567890123456 gives 123456789012345, then 456789012345, then
			// 0000456789012345. A number shorter than 13 characters makes substring throw, and the
			// catch reports N03.
			String cardNo = AppContext.debitCardNoField2;
			String newcardno = cardNo.substring(0,
					cardNo.length() - 1);
			String newcardno1 = newcardno.substring(newcardno.length() - 12,
					newcardno.length());
			MeA.i("------newcardno1");
			String newcString2 = "0000" + newcardno1;

			if (!TextUtils.isEmpty(pwd)) {
				// The PIN field is 0, then the PIN length as an uppercase hex digit, then the PIN,
				// then F up to 16 characters: 123456 gives 06123456FFFFFFFF. The handler only
				// passes six-character PINs here.
				StringBuilder sb = new StringBuilder("0").append(Integer.toHexString(pwd.length()).toUpperCase()).append(pwd);
				while (sb.length() < 16) {
					sb.append('F');
				}
				pinPwd = sb.toString();
			}

			// newcString2 always has at least the 0000 prefix, so this branch is taken only for an
			// empty PIN.
			if (TextUtils.isEmpty(pinPwd)||TextUtils.isEmpty(newcString2)) {
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL,"卡数据有误N02");
				return;
			}else{
				// 卡号与密码进行异或
				byte[] cardbyte = ISO8583Utile.hexStringToByte(newcString2);
				byte[] pwdbyte = ISO8583Utile.hexStringToByte(pinPwd);
				// Both inputs are 16 hex characters. The result of getXorbyte is stored as hex in
				// AppContext.pinBlock, where encryptionPinblok reads it and then replaces it with
				// the encrypted form.
				byte[] pinblokByte = ISO8583Utile.getXorbyte(cardbyte, pwdbyte);
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblokByte);
				MeA.i("creatPinBlok====ok");
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_SUCCESS);

			}

		
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL,"卡数据有误N03");
			MeA.e("creatPinBlok===="+e);
		}

	}
	

	/**
	 * 3des pinblok 加密;转换 成 byte[]
	 * 
	 * @param pinBlock
	 * @param pk
	 */
	protected String encryptionPinblok(String pinBlock, String pk) {
		String ecrPinblok = "";
		// An empty block or key reports N03 without calling compute3DES, and an exception from it
		// reports N04. On success the encrypted hex replaces the clear block in
		// AppContext.pinBlock.
		if (!TextUtils.isEmpty(pinBlock) && !TextUtils.isEmpty(pk)) {

			try {
				byte[] isopinblok = ISO8583Utile.compute3DES(pk, pinBlock);
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(isopinblok);
				MeA.i("encryptionPinblok===="
						+ AppContext.pinBlock);
				UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_SUCCESS);

			} catch (Exception e) {
				MeA.e("encryptionPinblok--errr===" + e);
				UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL,"卡数据不全，请重新贴卡N04");
			
			}

		} else {
			UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL,"卡数据不全，请重新贴卡N03");
		
		}

		return ecrPinblok;
	}

	/**
	 * Built on the main thread together with the activity, so every step posted here runs on the
	 * UI thread and may touch views and start activities.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			
              switch (msg.what) {
				
             
              
              // The encrypted PIN block is ready, so the flow moves to NfcTrading and this screen
              // is finished, which keeps it off the back stack.
              case ENCRYPTIONPINBLOK_SUCCESS:
                  /**
       			 * intent  nfctrading
       			 */
       			Intent intent_trade = new Intent(UINfcPay.this, NfcTrading.class);
       			startActivity(intent_trade);
       			UINfcPay.this.finish();
  				break;
  				
  			
  		   case ENCRYPTIONPINBLOK_FAIL:
  			// Shows the reason sent with the message, or a fixed N10 text when none was sent.
  			String errmsg = (String) msg.obj;
			if (!TextUtils.isEmpty(errmsg)) {
				MeTools.showToast(UINfcPay.this, errmsg);
			} else {
				MeTools.showToast(UINfcPay.this,
						"卡数据不全，请重新贴卡N10");
			}
		
			break;
		      case CREATE_PINBLOK_FAIL:
			   // Always shows the fixed N11 text; the N02 or N03 reason passed by creatPinBlok is
			   // not read.
			   MeTools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N11");
		
		break;
					
       case CREATE_PINBLOK_SUCCESS:
	
		    MeA.i("nfc---pinblock created");
		    // The clear block built by creatPinBlok is read back from AppContext and encrypted
		    // with the NFC key.
		    String key = AppContext.getnfcPK();
           encryptionPinblok(AppContext.pinBlock, key);
	
	    break;
			
	
	
	  case INIT_INFO_SUCC:
	      enterPIN();
	
	break;
		
	  case INIT_INFO_FAIL:
		   MeTools.showToast(UINfcPay.this,"读卡出错，请尝试重新贴卡或尝试其他卡片");
	
    break;
		
	 case CREATE_PINBLOK:
		 String pwd = (String) msg.obj;
		 MeA.i("nfc------pwd received");
		 // An empty PIN proceeds without a PIN block, and exactly six characters builds one. Any
		 // other length only shows a toast, with the dialog already closed.
		 if(TextUtils.isEmpty(pwd)){
			  AppContext.pinBlock="";
			  Intent intent = new Intent(UINfcPay.this, NfcTrading.class);
				startActivity(intent);
				UINfcPay.this.finish();
			  
		 }else if(pwd.length()==6){
         
		 creatPinBlok(pwd);
		 }
		 else{
		MeTools.showToast(UINfcPay.this,"密码格式错误" );
		 }
		 
	break;
	
	// Sent by the cancel text in the PIN dialog.
	case DEV_INTERACT_CANCLE:
		UINfcPay.this.finish();
		
	break;
			

			
		default:
			break;
		}

	}

};


}
