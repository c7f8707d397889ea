/*
 * Lets the user type or pick a mobile number and a recharge amount, checks that the card reader
 * for the current device type is connected, and then asks the server for the real charge. The Next
 * button runs execChargeCheck. If the reader is not connected, it opens that reader's search
 * screen with request 200, and onActivityResult resumes with execCharge. Otherwise execCharge
 * validates the input and calls getRecAmount, which calls rechargeQuery. The HTTP callback reports
 * back through sendMsgToHandler to the handler, and on success getRealAmountSuccess opens the
 * swipe-and-PIN screen for the device with businessType 61. Results pass between steps through
 * static AppContext fields (phonenumber, rechargeId, amountForShow, amount, rcgAmountForShow), so
 * the success path relies on rechargeQuery having set them first.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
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
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.RechargeInfo;

import okhttp3.Call;

/**
 * 手机充值界面
 */
public class MobileRechargeScreen extends Activity implements View.OnClickListener{

	/**
	 * Holds the number to recharge, whether typed or filled in from a picked contact; execCharge
	 * reads and validates it.
	 */
	private EditText phonenoInputEt;
	/**
	 * Offers the amounts from R.array.recharge_amount; execCharge takes the text before "元" as the
	 * amount.
	 */
	private Spinner spinner;

	/**
	 * Message codes for the handler: success triggers the swipe flow, failure carries a toast text
	 * in msg.obj.
	 */
	private static final int GET_REAL_AMOUNT_SUCCESS = 98;
	private static final int GET_REAL_AMOUNT_FAILED = -98;

	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;

	/**
	 * Used only for the N38 device type, from getRealAmountSuccess, so AppContext.amountForShow
	 * already holds the server's real charge. The listener maps state 0 to opening N38SwipAndPIN
	 * and states -2, -3 and -4 to toasts; any other state is ignored.
	 */
	public void reqSwipe() {
		AppContext.deviceDao.reqSwipeCardListener("123456",
				AppContext.amountForShow, "123", 2, 3,
				new EventListener.SwiperCardListener() {
					@Override
					public void swipeCard(int state) {
						switch (state) {
						case 0:
							Intent intent = new Intent(MobileRechargeScreen.this,
									N38SwipAndPIN.class);
							intent.putExtra("businessType", 61);
							startActivity(intent);

							break;
						case -2:
							MeTools.showToast(MobileRechargeScreen.this,
									getString(R.string.device_not_active));
							break;
						case -3:
							MeTools.showToast(MobileRechargeScreen.this,
									getString(R.string.error_amount_too_large));
							break;
						case -4:
							MeTools.showToast(MobileRechargeScreen.this,
									getString(R.string.keys_error));

							break;

						default:
							break;
						}
					}

					@Override
					public void isTimeout(boolean timeout) {
						if (timeout) {
							MeTools.showToast(MobileRechargeScreen.this,
									getString(R.string.pos_standby));
						}

					}
				});
	}

	/** Handler与主线程的交互 */
	private Handler handler = new Handler() {
		// The progress dialog opened in getRecAmount is closed first, so every message closes it,
		// including success before the swipe screen opens.
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			case MAC_ERROR_MSG8583:
				MeA.i("8583 ----mac --");
				MeTools.showToast(
						MobileRechargeScreen.this,
						getString(
								R.string.error_trade,
								getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				MeTools.showToast(
						MobileRechargeScreen.this,
						getString(
								R.string.error_trade,
								getString(R.string.error_phone_mac)));
				break;
			case TIME_OUT:
				MeTools.showToast(
						MobileRechargeScreen.this,
						getString(R.string.error_operator_timeout,
								getString(R.string.error_net)));
				break;
			case GET_REAL_AMOUNT_FAILED:
				// A failure sent without text (null obj) shows an empty toast rather than failing
				// on the cast.
				MeTools.showToast(MobileRechargeScreen.this,
						msg.obj == null ? "" : (String) msg.obj);
				break;
			case GET_REAL_AMOUNT_SUCCESS:
				getRealAmountSuccess();
				break;

			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_main_layout);
		setupView();
	}

	/**
	 * Wires the header, contact picker, Next button and history link to this activity's onClick,
	 * and fills the amount spinner with its first item preselected.
	 */
	private void setupView() {
		phonenoInputEt = (EditText) findViewById(R.id.phoneno_input_et);

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tool_sjcz_title);

		spinner = (Spinner) findViewById(R.id.cz_amount);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.recharge_amount, R.layout.me_spinner_cz_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.contact_ib).setOnClickListener(this);

		findViewById(R.id.next_bt).setOnClickListener(this);
		
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		TextView openHistory = ((TextView) findViewById(R.id.main_head_right_text));
		// The resource text set two lines below replaces this literal, so the header shows
		// R.string.recharge_history.
		openHistory.setText("充值记录");
		openHistory.setVisibility(View.VISIBLE);
		openHistory.setText(getString(R.string.recharge_history));
		openHistory.setOnClickListener(this);

	}

	/**
	 * Reads the contact chosen in the picker. Only a contact whose HAS_PHONE_NUMBER is "1" moves
	 * on to setPhoneNum with its name and _ID. A contact with no number gives a toast, and an
	 * empty cursor gives no feedback at all.
	 */
	private void getResultData(Intent data) {
		Uri contactData = data.getData();
		if (contactData != null) {
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			MeA.i("cursor------"+cursor);
			if (cursor.moveToFirst()) {
				String hasPhone = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				System.out.println("hasPhone----"+hasPhone);
				if ("1".equals(hasPhone)) {
					String name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String id = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					
					System.out.println("NAME-----"+name+"---id--"+id);
					setPhoneNum(name, id);
				} else {
					MeTools.showToast(this,
							getString(R.string.get_phonenum_failed));
				}
			}
		}
	}

	/**
	 * Chooses the swipe-and-PIN screen for the current device type and passes businessType 61. N38
	 * goes through reqSwipe, and M35 and LD18 share LDSwipAndPIN. A device type not listed here
	 * does nothing, so the user stays on this screen with the dialog already closed.
	 */
	private void getRealAmountSuccess() {
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			reqSwipe();
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			Intent intent = new Intent(this, LDSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			Intent intent = new Intent(this, STSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			Intent intent = new Intent(this, NLSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			Intent intent = new Intent(this, TYSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			Intent intent = new Intent(this, MFSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			Intent intent = new Intent(MobileRechargeScreen.this,
					QPSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
			
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			Intent intent = new Intent(MobileRechargeScreen.this,
					ICSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			Intent intent = new Intent(MobileRechargeScreen.this,
					DLSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			Intent intent = new Intent(MobileRechargeScreen.this,
					BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}
	}

	/**
	 * Looks up every phone row whose CONTACT_ID equals the picked id. With exactly one row, that
	 * number is checked and filled in directly; any other count, zero included, goes to the
	 * chooser dialog.
	 */
	private void setPhoneNum(String name, String id) {
		Cursor phones = getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
								+ id, null, null);
		if (phones.getCount() == 1) {
			// A fresh cursor sits before the first row, so this one move lands on row 0.
			phones.moveToNext();
			String phoneNumber = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			if (MeTools.isMobileNo(phoneNumber)) {
				phonenoInputEt.setText(phoneNumber);
			} else {
				MeTools.showToast(this, getString(R.string.wrong_number));
			}
		} else {
			// Sized to the row count. Positions run from 0 to count-1 as moveToNext advances, so a
			// contact with 3 numbers fills numbers[0], numbers[1] and numbers[2].
			final String[] numbers = new String[phones.getCount()];
			while (phones.moveToNext()) {
				String phoneNumber = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				numbers[phones.getPosition()] = phoneNumber;
				MeA.i("phone number list:" + numbers[phones.getPosition()]);
			}

			showContactDialog(name, numbers);
		}
		phones.close();
	}

	/**
	 * Shows the contact's numbers as a single-choice list with nothing preselected (-1). Tapping
	 * any entry dismisses the dialog; only an entry that passes isMobileNo is copied into the
	 * input field.
	 */
	private void showContactDialog(String name, final String[] numbers) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(name);
		builder.setSingleChoiceItems(numbers, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (MeTools.isMobileNo(numbers[which])) {
							phonenoInputEt.setText(numbers[which]);
							dialog.dismiss();
						} else {
							MeTools.showToast(MobileRechargeScreen.this,
									getString(R.string.wrong_number));
							dialog.dismiss();
						}
					}
				});
		builder.setCancelable(true);
		builder.create();
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_bt:
			execChargeCheck();
			break;
		case R.id.main_head_back:
			finish();
			break;
			
		case R.id.main_head_right_text:
			startActivity(new Intent(this, MRHistory.class));
			break;

		case R.id.contact_ib:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI), 980);
			
			break;
		}
	}

	/**
	 * Makes sure the reader for the current device type is reachable before charging. N38 checks
	 * AppContext.posExist and only toasts when it is absent. M188 checks btBbposConnectState. The
	 * other types check MeTools.checkBtLink, and M35 and LD18 are both checked as M35. When not
	 * connected, the matching search screen opens with request code 200.
	 */
	private void execChargeCheck() {
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			if (AppContext.posExist) {
				execCharge();
			} else {
				MeTools.showToast(this,
						getString(R.string.connect_device_tips));
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			if (!MeTools.checkBtLink(MeDevizeType.M35)) {
				Intent intent = new Intent(this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			if (!MeTools.checkBtLink(MeDevizeType.C821)) {
				Intent intent = new Intent(this, BtSearchDralero.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
				Intent intent = new Intent(this, BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				Intent intent = new Intent(this, BtSearchTy.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			if (!MeTools.checkBtLink(MeDevizeType.MF)) {
				Intent intent = new Intent(this, BtSearchMF.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
				Intent intent = new Intent(this, QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			if (!MeTools.checkBtLink(MeDevizeType.IC)) {
				Intent intent = new Intent(this, BtSearchIC.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			}
		else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			if (!MeTools.checkBtLink(MeDevizeType.DL)) {
				Intent intent = new Intent(this, BtSearchDL.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			// The bbpos reader is checked through its own connection flag instead of checkBtLink.
			if (!AppContext.btBbposConnectState) {
				Intent intent = new Intent(MobileRechargeScreen.this,
						BtSearchBTbbpos.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		}
	}

	/**
	 * 充值前的校验
	 */
	private void execCharge() {
		// The checks run in a fixed order: device initialised, network available, number present,
		// number valid, then amount parsing. The first failing check shows its toast and nothing
		// is sent.
		if (!AppContext.isInitSuccess()) {
			MeTools.toastDeviceNotInit(this);
			return;
		}
		String phonenumber = null;
		String amount = null;
		// With no network only a toast is shown; phonenumber and amount stay null and no request
		// is made.
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			
		} else {
			phonenumber = phonenoInputEt.getText().toString();
			if (TextUtils.isEmpty(phonenumber)) {
				MeTools.showToast(this,
						getString(R.string.please_input_number));
				return;
			} else if (!MeTools.isMobileNo(phonenumber)) {
				MeTools.showToast(this, getString(R.string.wrong_number));
				return;
			} else {
				// Only a leading "+86" is removed, so the 11-digit remainder is what goes into
				// AppContext.phonenumber and the request.
				if (phonenumber.startsWith("+86")) {
					phonenumber = phonenumber.substring(3);
				}

				AppContext.phonenumber = phonenumber;

				String czAmountText = spinner.getSelectedItem()
						.toString();

				// Each spinner item must contain "元". For an item "50元", amount becomes "50" and
				// rcgAmountForShow becomes "50.00". Without "元", indexOf returns -1 and substring
				// throws.
				amount = czAmountText.substring(0, czAmountText.indexOf("元"));
				AppContext.rcgAmountForShow =String.format("%.2f",Float.parseFloat(amount));
				getRecAmount(amount);
			}

		}

	}

	/**
	 * Opens the progress dialog that the handler closes, then sends the message as
	 * "number|amount", for example the stored number followed by "|50".
	 */
	private void getRecAmount(String amount) {
		MeTools
				.showDialog(this);
		rechargeQuery(AppContext.phonenumber + "|" + amount);
	}
	
	/**
	 * Posts the message as the "msg" parameter to the recharge check endpoint. An empty argument
	 * only shows a toast and sends nothing. Every callback outcome ends in sendMsgToHandler, which
	 * is how the dialog gets closed.
	 */
	public void rechargeQuery(String phone) {
		if(TextUtils.isEmpty(phone)){
			MeTools.showToast(this, "获取数据失败");
			return;
		}

		String url = "https://api.example/mes/recharge/check";
		MeA.i("银行卡号相关业务----"+phone+"----URL----"+url);
		OkHttpUtils
		.post()
		.url(url)
		.addParams("msg", phone)
		.build()
		.execute(new GenericsCallback<RechargeInfo>(
				new JsonGenericsSerializator()) {

			@Override
			public void onError(Call call, Exception e, int id) {

				// A TimeOutException becomes TIME_OUT and shows the network timeout text; any
				// other error shows the generic server error string.
				if (e instanceof TimeOutException) {
					sendMsgToHandler(TIME_OUT);
				}else{
					sendMsgToHandler(
							GET_REAL_AMOUNT_FAILED,
							getString(R.string.error_final_server));
				}

			}

			@Override
			public void onResponse(RechargeInfo response, int id) {
				// Success needs errCode and errMsg both empty and success equal to "true". The
				// codes "F4" and "CS" map to their own resource messages. Any other value shows
				// reason, or an empty toast when reason is blank.
				if(TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)){
					if(!TextUtils.isEmpty(response.success)&& response.success.equals("true")){
						// Stores the server's id and charge for the swipe screens. For a
						// realCharge of "49.5", amountForShow becomes "49.50", and amount is
						// whatever MeTools.formatAmount makes of that.
						AppContext.rechargeId=response.externalId;
						 AppContext.amountForShow = String.format("%.2f",Float.parseFloat(response.realCharge));
						AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
						sendMsgToHandler(GET_REAL_AMOUNT_SUCCESS);
					}else if(!TextUtils.isEmpty(response.success)&& response.success.equals("F4")){
						sendMsgToHandler(GET_REAL_AMOUNT_FAILED, getString(R.string.rcg_err_F4));
					}else if(!TextUtils.isEmpty(response.success)&& response.success.equals("CS")){
						sendMsgToHandler(GET_REAL_AMOUNT_FAILED, getString(R.string.rcg_err_CS));
					}else{
						String errMsg ="";
						if(!TextUtils.isEmpty(response.reason)){
							errMsg = response.reason;
						}
						sendMsgToHandler(GET_REAL_AMOUNT_FAILED, errMsg);
					}
				}else{
					// Blank errMsg falls back to the fixed text.
					String errMsg ="系统异常!";
					if(!TextUtils.isEmpty(response.errMsg)){
						errMsg = response.errMsg;
					}
					sendMsgToHandler(GET_REAL_AMOUNT_FAILED, errMsg);

				}


			}
		});


	}
	



	/**
	 * Back finishes the activity and still passes the key on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// For N38 the device check dialog is turned on here and turned off again in onPause, so it
		// only applies while this screen is in front.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(true, this);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(false, this);
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		MeA.i("通讯录信息--------"+requestCode+"-----结果码----"+resultCode+"--------data所有数据---------"+data);
		
		// The field is cleared as soon as the contact picker returns, so a cancelled pick also
		// leaves it empty along with the failure toast.
		if (requestCode == GET_CONTACT) {
			phonenoInputEt.setText("");
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					return;
				} else {
					getResultData(data);
				}

			} else {
				MeTools.showToast(this, getString(R.string.get_phonenum_failed));
			}
		}

		// Request 200 comes back from a reader search screen. On RESULT_OK it goes straight to
		// execCharge, without checking the link again through execChargeCheck.
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				execCharge();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Must equal the 980 passed to startActivityForResult in onClick, or picked contacts are never
	 * read.
	 */
	private static final int GET_CONTACT = 980;

	/**
	 * 更新handler线程的UI
	 * 
	 * @param what
	 * @param object
	 */
	private void sendMsgToHandler(int what, String object) {
		// The text goes in msg.obj, which the GET_REAL_AMOUNT_FAILED case shows as the toast.
		Message msg = new Message();
		msg.what = what;
		msg.obj = object;
		handler.sendMessage(msg);
	}

	/**
	 * Handler的消息，空消息
	 * 
	 * @param what
	 */
	private void sendMsgToHandler(int what) {
		// Sent with a null obj; used for success and timeout, whose handler cases do not read obj.
		handler.sendEmptyMessage(what);
	}
}
