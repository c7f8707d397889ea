/*
 * Collects a mobile number and a recharge amount, asks a server for the real charge, then opens
 * the card-reader swipe-and-PIN screen that matches the current device type. The next button runs
 * execChargeCheck, which either opens a Bluetooth search screen (request 200, whose OK result
 * calls execCharge again) or calls execCharge directly. execCharge validates the input, stores the
 * number and display amount in AppContext and posts the query. The HTTP callback reports through
 * sendMsgToHandler to the handler, which on success calls getRealAmountSuccess. A contact picker
 * (request 980) can fill the number field through getResultData, setPhoneNum and
 * showContactDialog.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.qpos.QPBtSearchQpos;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dl.BtSearchDL;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.ic.BtSearchIC;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.landi.BtSearchLandi;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.mf.BtSearchMF;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.ty.BtSearchTy;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.RechargeInfo;

import okhttp3.Call;

public class MobileRechargeScreen extends Activity implements View.OnClickListener{
	private EditText phonenoInputEt;
	private Spinner spinner;
	/**
	 * The Handler is built while the activity is constructed, so it runs on the UI thread, and the
	 * HTTP callbacks only post codes here. Views and activity starts are handled in handleMessage.
	 * Every message, known or not, first closes the progress dialog that getRecAmount opened.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case TIME_OUT:
				Tools.showToast(MobileRechargeScreen.this, getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				Tools.showToast(MobileRechargeScreen.this, getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				LefuLogger.info("8583 ----mac --");
				Tools.showToast(MobileRechargeScreen.this, getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
				
			case GET_REAL_AMOUNT_SUCCESS:
				getRealAmountSuccess();
				break;
			case GET_REAL_AMOUNT_FAILED:
				// A failure posted without text has a null obj, which becomes an empty toast.
				String msgs = msg.obj == null ? "" : (String) msg.obj;
				Tools.showToast(MobileRechargeScreen.this,msgs);
				break;				
			}
		};
	};
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupView looks up views, so it must run after the layout is set.
		setContentView(R.layout.sjcz_main_layout);
		setupView();
	};
    
	/**
	 * Reached only for the N38 device, after a successful query. It asks the device layer to start
	 * a swipe for AppContext.amountForShow, which onResponse set before posting success.
	 */
	public void reqSwipe() {
		AppContext.deviceDao.reqSwipeCardListener("123456",
				AppContext.amountForShow, "123", 2,
				3, new EventListener.SwiperCardListener() {
					@Override
					public void swipeCard(int state) {
						// Negative states map to error toasts. State 0 opens N38SwipAndPIN with
						// the same businessType the other device types use, and any other state is
						// ignored.
						switch (state) {
						case -2:
							Tools.showToast(MobileRechargeScreen.this,
									getString(R.string.device_not_active));
							break;
						case -4:
							Tools.showToast(MobileRechargeScreen.this,
									getString(R.string.keys_error));
							break;

						case -3:
							Tools.showToast(MobileRechargeScreen.this,
									getString(R.string.error_amount_too_large));
							break;

						case 0:
							Intent intent = new Intent(MobileRechargeScreen.this,N38SwipAndPIN.class);
							intent.putExtra("businessType", 61);
							startActivity(intent);
							break;
						default:
							break;
						}

					}

					@Override
					public void isTimeout(boolean timeout) {
						// Only a true flag shows the standby toast; false stays silent.
						if (timeout){
							Tools.showToast(MobileRechargeScreen.this,getString(R.string.pos_standby));
						}
					}

				});
	}

	private void setupView() {
		phonenoInputEt = (EditText) findViewById(R.id.phoneno_input_et);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_sjcz_title);
		// The spinner items come from R.array.recharge_amount. execCharge cuts each item's text at
		// the character 元 to get the amount, and item 0 is preselected, so something is always
		// selected.
		spinner = (Spinner) findViewById(R.id.cz_amount);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.recharge_amount, R.layout.spinner_cz_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.contact_ib).setOnClickListener(this);
		findViewById(R.id.next_bt).setOnClickListener(this);
		
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		TextView openHistory = (TextView) findViewById(R.id.main_head_right_text);
		openHistory.setText("充值记录");
		openHistory.setVisibility(View.VISIBLE);
		// This resource text replaces the literal set just above, so the resource text is what
		// shows.
		openHistory.setText(getString(R.string.recharge_history));
		openHistory.setOnClickListener(this);
		
	}
	
	
	/**
	 * Reads the contact row returned by the picker. Only a contact whose HAS_PHONE_NUMBER column
	 * is "1" goes on to setPhoneNum with its display name and _ID. An empty cursor does nothing,
	 * and a contact with no number shows the failure toast.
	 */
	private void getResultData(Intent data) {
		Uri uriContact = data.getData();
		if (uriContact != null) {
			Cursor cursor = managedQuery(uriContact, null, null, null, null);
			LefuLogger.info("cursor------"+cursor);
			if (cursor.moveToFirst()) {
				String hasPhone = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				System.out.println("hasPhone----"+hasPhone);
				if ("1".equals(hasPhone)) {
					String name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String contactId = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					System.out.println("NAME-----"+name +"---id--"+contactId);
					setPhoneNum(name, contactId);
				}else {
					Tools.showToast(this, getString(R.string.get_phonenum_failed));
				}
			}

		}
	}
	private void getRealAmountSuccess(){
		
		
		// N38 goes through reqSwipe instead of starting a screen directly. M35 and LD18 share
		// LDSwipAndPIN, and each started screen gets businessType 61. A device type with no branch
		// does nothing once the dialog has closed.
		if (AppContext.getCurrDevizeType()==DevizeType.N38) {
			reqSwipe();
		} else if (AppContext.getCurrDevizeType()==DevizeType.M35||AppContext.getCurrDevizeType()==DevizeType.LD18) {
			Intent intent = new Intent(MobileRechargeScreen.this,LDSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		} else if (AppContext.getCurrDevizeType()==DevizeType.C821) {
			Intent intent = new Intent(MobileRechargeScreen.this,STSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType()==DevizeType.ME30) {
			Intent intent = new Intent(MobileRechargeScreen.this,NLSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType()==DevizeType.TY) {
			Intent intent = new Intent(MobileRechargeScreen.this,TYSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType()==DevizeType.MF) {
			Intent intent = new Intent(MobileRechargeScreen.this,MFSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType()==DevizeType.Qpos) {
			Intent intent = new Intent(MobileRechargeScreen.this,QPSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType()==DevizeType.IC) {
			Intent intent = new Intent(MobileRechargeScreen.this,ICSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType()==DevizeType.DL) {
			Intent intent = new Intent(MobileRechargeScreen.this,DLSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType()==DevizeType.M188) {
			Intent intent = new Intent(MobileRechargeScreen.this,BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 61);
			startActivity(intent);
		}
	
	}

	/**
	 * 设置手机号
	 */
	private void setPhoneNum(String name, String cid) {
		// Queries every phone row of the chosen contact. Exactly one row fills the field directly
		// if Tools.isMobileNo accepts it. Any other count, zero included, goes to the selection
		// dialog.
		ContentResolver contentResolver = getContentResolver();
		Cursor phones = contentResolver.query(
				Phone.CONTENT_URI, null,
				Phone.CONTACT_ID + "=?", new String[] { cid }, null);
		if (phones.getCount() == 1) {
			phones.moveToNext();
			String strPhoneNumber = phones.getString(phones
					.getColumnIndex(Phone.NUMBER));
			if (Tools.isMobileNo(strPhoneNumber)) {
				phonenoInputEt.setText(strPhoneNumber);
			}else {
				Tools.showToast(this, getString(R.string.wrong_number));
			}
		} else {
			final String[] list = new String[phones.getCount()];
			while (phones.moveToNext()) {
				String strPhoneNumber = phones
						.getString(phones
								.getColumnIndex(Phone.NUMBER));
				// The cursor starts before the first row, so the positions after each moveToNext
				// run from 0 to count-1 and list[i] holds row i.
				list[phones.getPosition()] = strPhoneNumber;
				LefuLogger.info("phone number list:"+list[phones.getPosition()]);
			}
			showContactDialog(name, list);
		}
		// The cursor is closed after both branches. The dialog only keeps the String array, not
		// the cursor.
		phones.close();
	}

	/**
	 * 多手机号对话框
	 */
	private void showContactDialog(String name,  final String[] list) {
		// Shows the contact's numbers with none preselected (-1). Tapping any entry dismisses the
		// dialog. Only a number that passes isMobileNo is written to the field; any other shows
		// the wrong-number toast.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(name);
		builder.setSingleChoiceItems(list, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (Tools.isMobileNo(list[item])) {
							phonenoInputEt.setText(list[item]);
							dialog.dismiss();
						} else {
							Tools.showToast(MobileRechargeScreen.this,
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
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			Intent openMbHistory = new Intent(this, MRHistory.class);
			startActivity(openMbHistory);
			break;
		// Code 980 marks the contact picker so onActivityResult can tell its result apart from the
		// device search result (200).
		case R.id.contact_ib:
			Intent contactPhoneintent = new Intent(
					Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPhoneintent,
					980);
			break;
		case R.id.next_bt:
			execChargeCheck();
			break;
		}
	}
	
	/**
	 * For N38 it checks only AppContext.posExist and otherwise asks the user to connect. Most
	 * other types test the link with Tools.checkBtLink and, if it is down, open the matching
	 * search screen with request code 200, also passed as the REQUEST_CODE extra. M188 uses
	 * AppContext.btBbposConnectState instead. Types not listed do nothing.
	 */
	private void execChargeCheck() {
		if (AppContext.getCurrDevizeType()==DevizeType.N38) {
			if (AppContext.posExist) {
				execCharge();
			} else {
				Tools.showToast(this, getString(R.string.connect_device_tips));
			}
		} else if (AppContext.getCurrDevizeType()==DevizeType.M35||AppContext.getCurrDevizeType()==DevizeType.LD18){
			// Both M35 and LD18 are checked against the M35 link and share the Landi search
			// screen.
			if (!Tools.checkBtLink(DevizeType.M35)) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
		} else if (AppContext.getCurrDevizeType()==DevizeType.C821){
			if (!Tools.checkBtLink(DevizeType.C821)) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchDralero.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}
		else if (AppContext.getCurrDevizeType()==DevizeType.ME30){
			if (!Tools.checkBtLink(DevizeType.ME30)) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}else if (AppContext.getCurrDevizeType()==DevizeType.TY){
			if (!Tools.checkBtLink(DevizeType.TY)) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchTy.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}else if (AppContext.getCurrDevizeType()==DevizeType.MF){
			if (!Tools.checkBtLink(DevizeType.MF)) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchMF.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}else if (AppContext.getCurrDevizeType()==DevizeType.Qpos){
			if (!Tools.checkBtLink(DevizeType.Qpos)) {
				Intent intent = new Intent(MobileRechargeScreen.this,QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}else if (AppContext.getCurrDevizeType()==DevizeType.IC){
			if (!Tools.checkBtLink(DevizeType.IC)) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchIC.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}else if (AppContext.getCurrDevizeType()==DevizeType.DL){
			if (!Tools.checkBtLink(DevizeType.DL)) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchDL.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}else if (AppContext.getCurrDevizeType()==DevizeType.M188){
			if (!AppContext.btBbposConnectState) {
				Intent intent = new Intent(MobileRechargeScreen.this,BtSearchBTbbpos.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				execCharge();
			}
			
		}
	}

	/**
	 * 发起充值交易
	 */
	private void execCharge() {
		// The checks run in order: device init, network, then input. Each failure shows a toast
		// and stops before any request is sent.
		if (!AppContext.isInitSuccess()) {
			Tools.toastDeviceNotInit(this);
			return;
		}
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}
		String phonenumber = phonenoInputEt.getText().toString();
		if (TextUtils.isEmpty(phonenumber)) {
			Tools.showToast(this, getString(R.string.please_input_number));
		} else if (!Tools.isMobileNo(phonenumber)) {
			Tools.showToast(this, getString(R.string.wrong_number));
		}else {
			// The +86 prefix is removed only after validation. For example, "+8613800000000" is
			// stored as "13800000000".
			if (phonenumber.startsWith("+86")) {
				phonenumber = phonenumber.substring(3);
			}
			AppContext.phonenumber = phonenumber;
			// The amount is the spinner text before 元. For an item "50元" this gives "50", and
			// rcgAmountForShow becomes "50.00".
			final String czAmountText = spinner.getSelectedItem().toString();
			String amount = czAmountText.substring(0,czAmountText.indexOf("元"));
			AppContext.rcgAmountForShow = String.format("%.2f",
					Float.parseFloat(amount));
			
			getRecAmount(amount);
				
			}
	} 
	/**
	 * Shows the progress dialog, which the handler closes on any outcome. It sends number and
	 * amount joined by a pipe, for example "13800000000|50".
	 */
	private void getRecAmount(String amount){
		Tools.showDialog(this);
		rechargeQuery(AppContext.phonenumber + "|" + amount);
	}

	/**
	 * These are the message codes shared by the HTTP callbacks and the handler switch. Each value
	 * must be distinct, or a message reaches the wrong branch.
	 */
	private static final int GET_REAL_AMOUNT_SUCCESS = 98;
	private static final int GET_REAL_AMOUNT_FAILED = -98;
	// 8583 mac
	private final static int MAC_ERROR_MSG8583 = -700;
	// phone mac
	private final static int MAC_ERROR_PHONE = -600;
	// 超时
	private final static int TIME_OUT = -200;
	
	/**
	 * Posts the text as the msg parameter and parses the JSON reply into RechargeInfo through the
	 * generic callback. The callbacks never touch views; they only post codes and text to the
	 * handler.
	 */
	public void rechargeQuery(String phone) {
		if (TextUtils.isEmpty(phone)) {
			Tools.showToast(this, "获取数据失败");
			return;
		}
		String url = "https://v.recharge.example/customerapp/recharge/check";
		
		LefuLogger.info("银行卡号相关业务----" + phone +"----URL----"+url);
		
		OkHttpUtils.post().url(url).addParams("msg", phone).build().
			execute(new GenericsCallback<RechargeInfo>(new JsonGenericsSerializator()) {
			@Override
			public void onError(Call call, Exception e, int id) {
				// Only a TimeOutException becomes the timeout toast. Any other error shows the
				// generic server error.
				if (e instanceof TimeOutException) {
					sendMsgToHandler(TIME_OUT);
				}else {
					sendMsgToHandler(GET_REAL_AMOUNT_FAILED,getString(R.string.error_final_server));
				}
				
			}

			@Override
			public void onResponse(RechargeInfo response, int id) {
				// Any errCode or errMsg counts as a failure before success is looked at. errMsg is
				// shown when present, and otherwise the fixed system-error text is shown.
				if (!TextUtils.isEmpty(response.errCode) || !TextUtils.isEmpty(response.errMsg)) {
					String msg = "";
					if (!TextUtils.isEmpty(response.errMsg)) {
						msg = response.errMsg;
					} else {
						msg = "系统异常!";
					}
					sendMsgToHandler(GET_REAL_AMOUNT_FAILED,msg);
				} else {
					// On "true", externalId and realCharge are saved. A realCharge of "49.8", for
					// example, becomes amountForShow "49.80", and AppContext.amount is derived
					// from it by Tools.formatAmount. These values are set before the success
					// message, because reqSwipe reads amountForShow.
					if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
						AppContext.rechargeId = response.externalId;
						AppContext.amountForShow = String.format("%.2f",
								Float.parseFloat(response.realCharge));
						AppContext.amount = Tools
								.formatAmount(AppContext.amountForShow);
						sendMsgToHandler(GET_REAL_AMOUNT_SUCCESS);
					} else if(!TextUtils.isEmpty(response.success) && response.success.equals("F4")){
						sendMsgToHandler(GET_REAL_AMOUNT_FAILED,getString(R.string.rcg_err_F4));
					} else if(!TextUtils.isEmpty(response.success) && response.success.equals("CS")){
						sendMsgToHandler(GET_REAL_AMOUNT_FAILED,getString(R.string.rcg_err_CS));
					} else {
						String msg = "";
						if (!TextUtils.isEmpty(response.reason)) {
							msg = response.reason;
						} else {
							msg = "";
						}
						sendMsgToHandler(GET_REAL_AMOUNT_FAILED,msg);
					}
				}						
			}		
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// For N38 only, the check dialog is enabled while the screen is resumed. onPause disables
		// it, so the two calls stay paired.
		if (AppContext.getCurrDevizeType()==DevizeType.N38) {
			AppContext.isEnableCheckDialog(true, this);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (AppContext.getCurrDevizeType()==DevizeType.N38) {
			AppContext.isEnableCheckDialog(false, this);
		}
		super.onPause();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LefuLogger.info("通讯录信息--------"+requestCode +"-----结果码----"+resultCode+"--------data所有数据---------"+data);
		// The field is cleared before the result is checked, so a cancelled pick leaves it empty
		// and shows the failure toast. RESULT_OK without data returns quietly.
		if (requestCode == 980) {
			phonenoInputEt.setText("");
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					return;
				}
				getResultData(data);
				
			} else {
				Tools.showToast(this, getString(R.string.get_phonenum_failed));
			}
		}
		// A device search screen that returns RESULT_OK resumes the charge. Any other result
		// leaves the user on this screen.
		if (requestCode==200&&resultCode==Activity.RESULT_OK) {
			execCharge();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	/**
	 * Wraps a code and a text in a Message. handleMessage reads obj only for
	 * GET_REAL_AMOUNT_FAILED.
	 */
	private void sendMsgToHandler(int type,String msg) {
		android.os.Message message = new android.os.Message();
		message.what = type;
		message.obj = msg;
		handler.sendMessage(message);
	}
	
	/**
	 * Sends no text. It is used for codes whose toast text comes from resources, or that need
	 * none.
	 */
	private void sendMsgToHandler(int type) {
		handler.sendEmptyMessage(type);
	}
	
}
